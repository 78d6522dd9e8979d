/*
 * Connects Flutter's real-time speech recognition calls to SDK RTASR objects, with one object per
 * instance id. Each host API call is posted to workerHandler, so SDK work runs on that thread in
 * the order the calls arrived. Results and errors are posted to mainHandler and delivered through
 * flutterApi.onResult. activeInstances is the shared state: initialize must run before start,
 * write or commit, or those calls report RTASR_NOT_INITIALIZED. Every failure, whether thrown here
 * or reported by the SDK, reaches Flutter as an RtAsrResult with status -1, isFinished true and a
 * filled errorMessage.
 */
package com.example.spark_chain.v3.rtasr

import android.content.Context
import android.os.Handler
import android.text.TextUtils
import com.example.spark_chain.v3.core.AudioData
import com.example.spark_chain.v3.core.RtAsrConfig
import com.example.spark_chain.v3.core.RtAsrFlutterApi
import com.example.spark_chain.v3.core.RtAsrHostApi
import com.example.spark_chain.v3.core.RtAsrResult
import com.iflytek.sparkchain.core.rtasr.RTASR
import com.iflytek.sparkchain.core.rtasr.RTASRCallbacks
import io.flutter.plugin.common.BinaryMessenger
import java.util.concurrent.ConcurrentHashMap

/**
 * Flutter实时语音识别处理器
 * 实现Flutter层RtAsr接口的Android原生端
 * 负责处理Flutter发送的实时语音识别请求，调用科大讯飞SDK
 */
class RtAsrHandler(
    private val context: Context,
    private val workerHandler: Handler, // 专用工作线程，处理耗时操作
    private val mainHandler: Handler, // UI线程Handler，用于向Flutter发送回调
    binaryMessenger: BinaryMessenger
) : RtAsrHostApi {
    
    companion object {
        private const val TAG = "RtAsrHandler"
        /**
         * Passed unchanged to every RTASR constructor, so all instances share this one app id.
         */
        private const val APP_ID = "YOUR_RTASR_APP_ID"
    }

    // Flutter回调接口，用于向Flutter发送结果
    private val flutterApi = RtAsrFlutterApi(binaryMessenger)

    // 活跃的实例集合，使用线程安全的ConcurrentHashMap
    private val activeInstances = ConcurrentHashMap<String, RTASR>()

    // ==================== RtAsrHostApi 实现 - 所有耗时操作卸载到workerHandler ====================
    
    /**
     * 初始化实例 - 创建新的实时语音识别实例
     * 通过workerHandler异步处理，避免阻塞主线程
     */
    override fun initialize(instanceId: String) {
        // initialize returns before the instance exists, so an immediate start relies on both
        // tasks sharing workerHandler's queue order.
        workerHandler.post {
            initializeInstance(instanceId)
        }
    }

    /**
     * 开始实时语音识别 - 通过workerHandler异步处理，避免阻塞主线程
     */
    override fun start(instanceId: String, config: RtAsrConfig) {
        workerHandler.post {
            startInstance(instanceId, config)
        }
    }

    /**
     * 停止实时语音识别 - 通过workerHandler异步处理，避免阻塞主线程
     */
    override fun stop(instanceId: String) {
        workerHandler.post {
            stopInstance(instanceId)
        }
    }

    /**
     * 写入音频数据 - 通过workerHandler异步处理，避免阻塞主线程
     */
    override fun write(instanceId: String, audioData: AudioData) {
        workerHandler.post {
            writeAudio(instanceId, audioData)
        }
    }

    /**
     * 提交音频数据 - 通过workerHandler异步处理，避免阻塞主线程
     */
    override fun commit(instanceId: String) {
        workerHandler.post {
            commitInstance(instanceId)
        }
    }

    /**
     * 销毁实例 - 通过workerHandler异步处理，避免阻塞主线程
     */
    override fun dispose(instanceId: String) {
        workerHandler.post {
            disposeInstance(instanceId)
        }
    }

    // ==================== 具体实现方法 - 都在workerHandler线程执行 ====================

    /**
     * 初始化实时语音识别实例 - 在工作线程执行
     */
    private fun initializeInstance(instanceId: String) {
        // A second initialize with the same id replaces the map entry, and the earlier RTASR
        // object is neither stopped nor unregistered.
        try {
            // 创建RTASR实例
            val rtasr = RTASR(APP_ID)
            
            // 注册回调
            rtasr.registerCallbacks(createRtAsrCallbacks(instanceId))

            // 保存到活跃实例集合
            activeInstances[instanceId] = rtasr

        } catch (e: Exception) {
            sendErrorToFlutter(instanceId, "实时ASR初始化失败: ${e.message}")
        }
    }

    /**
     * 开始实时语音识别 - 在工作线程执行
     */
    private fun startInstance(instanceId: String, config: RtAsrConfig) {
        try {
            // The lookup happens at run time on the worker thread, so a start queued after a
            // dispose finds nothing and reports RTASR_NOT_INITIALIZED.
            val rtasr = activeInstances[instanceId]
            if (rtasr == null) {
                sendErrorToFlutter(instanceId, "实例未初始化", -1, "RTASR_NOT_INITIALIZED")
                return
            }

            // 在重新设置前，先停止正在运行的实例
            rtasr.stop()

            // 配置翻译
            if (!TextUtils.isEmpty(config.toLanguage)) {
                // Translation settings are applied only when toLanguage is non-empty, and are not
                // cleared otherwise, so a restart on the same instance keeps whatever was set
                // before.
                rtasr.transType("normal")
                rtasr.transStrategy(2)
                rtasr.targetLang(config.toLanguage)
            }

            // 设置源语言
            rtasr.lang(config.fromLanguage)
            // The value 2 is sent as given, along with transStrategy(2) above.
            rtasr.vadMdn(2)

            // 启动识别
            val result = rtasr.start(instanceId) // 使用instanceId作为usrTag
            // A nonzero return is forwarded as the error code with empty details, while the
            // instance stays in the map.
            if (result != 0) {
                sendErrorToFlutter(instanceId, "RTASR start failed", result, "")
            }

        } catch (e: Exception) {
            // Exceptions use the default code -1 and empty details, unlike stop, commit and
            // dispose, which pass their own detail codes.
            sendErrorToFlutter(instanceId, "实时ASR开始失败: ${e.message}")
        }
    }

    /**
     * 停止实时语音识别 - 在工作线程执行
     */
    private fun stopInstance(instanceId: String) { 
        try {
            val rtasr = activeInstances[instanceId]
            // An unknown id is ignored without any error, unlike write and commit.
            rtasr?.stop()

        } catch (e: Exception) {
            sendErrorToFlutter(instanceId, "实时ASR停止失败: ${e.message}", -1, "RTASR_STOP_ERROR")
        }
    }

    /**
     * 写入音频数据 - 在工作线程执行
     */
    private fun writeAudio(instanceId: String, data: AudioData) {
        try {
            val rtasr = activeInstances[instanceId]
            if (rtasr == null) {
                sendErrorToFlutter(instanceId, "实例未初始化", -1, "RTASR_NOT_INITIALIZED")
                return
            }

            // 创建数据副本以确保线程安全 - 必须克隆数组内容
            val dataCopy = data.data.clone()
            // The clone gives the SDK its own array, so later changes to data.data by the caller
            // cannot affect audio already queued.
            val ret = rtasr.write(dataCopy)

            // A nonzero return is reported per chunk, so a failing stream can produce one error
            // result for each write.
            if (ret != 0) {
                sendErrorToFlutter(instanceId, "rtasr write error", ret, "")
            }

        } catch (e: Exception) {
            sendErrorToFlutter(instanceId, "音频数据写入失败: ${e.message}")
        }
    }

    /**
     * 提交音频数据 - 在工作线程执行
     */
    private fun commitInstance(instanceId: String) {
        try {
            val rtasr = activeInstances[instanceId]
            if (rtasr == null) {
                sendErrorToFlutter(instanceId, "实例未初始化", -1, "RTASR_NOT_INITIALIZED")
                return
            }

            // 提交实际上就是停止识别，让SDK处理剩余音频
            rtasr.stop()

        } catch (e: Exception) {
            // commit only calls stop, so it behaves the same as stop except that it reports an
            // error when the id is unknown.
            sendErrorToFlutter(instanceId, "实时ASR提交失败: ${e.message}", -1, "RTASR_COMMIT_ERROR")
        }
    }

    /**
     * 销毁实例 - 在工作线程执行
     */
    private fun disposeInstance(instanceId: String) {
        try {
            // The entry is removed before stop, so tasks queued later find no instance even if
            // stop throws.
            val rtasr = activeInstances.remove(instanceId)
            if (rtasr != null) {
                // 先停止识别
                rtasr.stop()
                
                // 清除回调引用，避免内存泄漏
                rtasr.registerCallbacks(null)
            }

        } catch (e: Exception) {
            sendErrorToFlutter(instanceId, "实时ASR实例销毁失败: ${e.message}", -1, "RTASR_DISPOSE_ERROR")
        }
    }

    // ==================== RTASRCallbacks 实现 ====================

    /**
     * 创建RTASR回调实例
     */
    private fun createRtAsrCallbacks(instanceId: String): RTASRCallbacks {
        return object : RTASRCallbacks {

            /**
             * instanceId is captured from the closure, so usrTag, which start set to the same id,
             * is not read.
             */
            override fun onResult(result: RTASR.RtAsrResult, usrTag: Any?) {
                try {
                    val data = result.data
                    val status = result.status
                    // Assumes transResult is non-null, and any exception here is swallowed by the
                    // catch below, so that result is dropped.
                    val dst = result.transResult.dst

                    // Only status 3 marks the result finished, and every other status value is
                    // passed through as a Long.
                    val resultObj = RtAsrResult(
                        instanceId = instanceId,
                        status = status.toLong(),
                        data = data ?: "",
                        transData = dst ?: "", // 翻译结果
                        isFinished = status == 3,
                        errorMessage = null
                    )

                    // 向Flutter发送结果
                    mainHandler.post {
                        // The empty lambda ignores the reply, so Flutter-side delivery failures
                        // are not seen here.
                        flutterApi.onResult(resultObj) { }
                    }
                } catch (e: Exception) {
                    // 回调处理异常被忽略
                }
            }

            /**
             * SDK errors are sent as ordinary results rather than through sendErrorToFlutter, so
             * the text includes sid instead of details.
             */
            override fun onError(error: RTASR.RtAsrError, usrTag: Any?) {
                try {
                    val code = error.code
                    val msg = error.errMsg ?: "Unknown error"
                    val sid = error.sid

                    val errorMsg = "RtASR错误: code=$code, msg=$msg, sid=$sid"

                    val result = RtAsrResult(
                        instanceId = instanceId,
                        status = -1L, // 错误状态
                        data = "",
                        transData = "", // 翻译结果
                        isFinished = true,
                        errorMessage = errorMsg
                    )

                    // 向Flutter发送错误
                    mainHandler.post {
                        flutterApi.onResult(result) { }
                    }
                } catch (e: Exception) {
                    // 回调处理异常被忽略
                }
            }

            /**
             * Speech begin and end events are received but not forwarded to Flutter.
             */
            override fun onBeginOfSpeech() {
            }

            override fun onEndOfSpeech() {
            }
        }
    }

    /**
     * 在主线程向Flutter发送错误结果
     */
    private fun sendErrorToFlutter(instanceId: String, errmsg: String, code: Int = -1, details: String = "") {
        // For example, write returning 10 gives code=10, msg=rtasr write error and empty details.
        val errorMsg = "RtASR错误: code=$code, msg=$errmsg, details=$details"
        val result = RtAsrResult(
            instanceId = instanceId,
            status = -1,
            data = "",
            transData = "",
            isFinished = true,
            errorMessage = errorMsg
        )
        // This posts to mainHandler from whichever thread failed, since the Flutter channel is
        // called only from the UI thread.
        mainHandler.post {
            flutterApi.onResult(result) { }
        }
    }

    // ==================== 清理方法 ====================

    /**
     * 清理方法
     */
    fun cleanup() {
        // This runs on the caller's thread, not on workerHandler. Each instance is stopped and its
        // callbacks removed, as dispose does; tasks that are still queued then find no instance.
        activeInstances.values.forEach { it.stop(); it.registerCallbacks(null) }
        // clear runs after every entry is stopped, and an instance added concurrently by a worker
        // task could be removed without being stopped.
        activeInstances.clear()
    }
}
