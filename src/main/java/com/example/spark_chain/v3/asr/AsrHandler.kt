/*
 * Connects Flutter-side speech recognition calls to ASR engine objects, keeping one engine per
 * caller-chosen instance id. Every host call posts its work to workerHandler, so the three maps
 * change in call order on that handler. The engine callbacks are the exception: they write
 * runningStates directly, without posting to the worker. The expected sequence is initialize,
 * start, repeated write, then commit or stop, and finally dispose. Results and errors always
 * return to Flutter through flutterApi, posted on mainHandler.
 */
package com.example.spark_chain.v3.asr

import android.content.Context
import android.os.Handler
import com.example.spark_chain.v3.core.AsrConfig
import com.example.spark_chain.v3.core.AsrFlutterApi
import com.example.spark_chain.v3.core.AsrHostApi
import com.example.spark_chain.v3.core.AsrResult
import com.example.spark_chain.v3.core.AudioData
import com.example.spark_chain.v3.core.FlutterError
import com.iflytek.sparkchain.core.asr.ASR
import com.iflytek.sparkchain.core.asr.AsrCallbacks
import com.iflytek.sparkchain.core.asr.AudioAttributes
import com.pelvolin.voice.Engine
import io.flutter.plugin.common.BinaryMessenger
import java.util.concurrent.ConcurrentHashMap

/**
 * ASR语音识别管理器
 */
class AsrHandler(
    private val context: Context,
    private val workerHandler: Handler,
    private val mainHandler: Handler,
    binaryMessenger: BinaryMessenger
) : AsrHostApi {
    
    /**
     * Holds only engines whose start returned 0. A failed start leaves the id with no engine, so
     * write and commit report it as not running.
     */
    private val asrInstances = ConcurrentHashMap<String, ASR>()
    /**
     * A key here means the id was initialized. The value is true only from a successful start
     * until stop, end of speech or an engine error.
     */
    private val runningStates = ConcurrentHashMap<String, Boolean>()
    /**
     * The encoding chosen at start, kept per id so write knows whether to encode each chunk before
     * passing it on.
     */
    private val audioFormats = ConcurrentHashMap<String, String>()
    /**
     * Every reply callback ignores send failures, because the isFailure branches are empty.
     */
    private val flutterApi = AsrFlutterApi(binaryMessenger)
    
    companion object {
        private const val TAG = "AsrHandler"
        
        // 默认配置
        private const val DEFAULT_DOMAIN = "iat"
        private const val DEFAULT_ACCENT = "mandarin"
        // Sample rate, channel count and bit depth are fixed for every start; only the encoding
        // comes from config. At 16000 Hz, mono, 16 bit, one second of raw audio is 16000 × 1 × 2 =
        // 32000 bytes.
        private const val DEFAULT_SAMPLE_RATE = 16000
        private const val DEFAULT_CHANNELS = 1
        private const val DEFAULT_BIT_DEPTH = 16
        private const val DEFAULT_AUE = "raw"
        // Passed to dwa on every start.
        private const val DWA_WPGS = "wpgs"
    }

    // 清理资源方法
    fun cleanup() {
        // Iterating keys of a ConcurrentHashMap does not throw if entries change meanwhile.
        // dispose only posts its work to the worker thread, so the clear calls are posted after it
        // and run once each instance has been stopped.
        for (instanceId in asrInstances.keys) {
            // A failure inside dispose's posted block is reported through onError, not caught
            // here.
            try {
                dispose(instanceId)
            } catch (e: Exception) {

            }
        }

        // The loop covers only ids with an engine. This clear also drops ids that were initialized
        // but never started.
        workerHandler.post {
            asrInstances.clear()
            runningStates.clear()
            audioFormats.clear()
        }
    }

    /**
     * Creates no engine; it only registers the id. Calling it on a running id resets the flag to
     * false, so write and commit reject audio until the next start.
     */
    override fun initialize(instanceId: String) {
        workerHandler.post {
            try {

                // 标记实例为已初始化（但未创建引擎）
                runningStates[instanceId] = false

            } catch (e: Exception) {

                // 发送错误结果回主线程
                mainHandler.post {
                    flutterApi.onError(instanceId, "ASR初始化失败: ${e.message}") { result ->
                        if (result.isFailure) {
                        }
                    }
                }
            }
        }
    }


    override fun start(instanceId: String, config: AsrConfig) {
        workerHandler.post {
            try {

                // 检查实例是否已初始化
                if (!runningStates.containsKey(instanceId)) {
                    mainHandler.post {
                        flutterApi.onError(instanceId, "实例未初始化") { result ->
                            if (result.isFailure) {
                            }
                        }
                    }
                    // Leaves only the posted lambda; start then reports nothing further for this
                    // call.
                    return@post
                }

                // An engine still held for this id is stopped and detached before it is replaced.
                asrInstances.remove(instanceId)?.apply { stop(true); registerCallbacks(null) }

                // 创建ASR实例
                val asrInstance = ASR(config.language, DEFAULT_DOMAIN, config.accent)
                
                // 注册回调
                asrInstance.registerCallbacks(createAsrCallbacks(instanceId))
                
                // 设置口音
                asrInstance.accent(config.accent)
                
                // 设置静音检测时间
                asrInstance.vadEos(config.eos.toInt())

                // 设置动态修正
                asrInstance.dwa(DWA_WPGS)

                // 设置音频格式
                val audioAttributes = AudioAttributes()
                audioAttributes.setSampleRate(DEFAULT_SAMPLE_RATE)
                // The same string is stored in audioFormats on success, so write matches it
                // exactly against opus-wb.
                audioAttributes.setEncoding(config.audioFormat)
                audioAttributes.setChannels(DEFAULT_CHANNELS)
                audioAttributes.setBitdepth(DEFAULT_BIT_DEPTH)

                // 启动识别
                val startResult = asrInstance.start(audioAttributes)
                // On a nonzero code the new engine is not stored. Any earlier engine was already
                // removed above, so this id has none until start succeeds.
                if (startResult == 0) {
                    // 存储实例和状态
                    asrInstances[instanceId] = asrInstance
                    runningStates[instanceId] = true
                    audioFormats[instanceId] = config.audioFormat
                } else {
                    // 发送错误结果回主线程
                    mainHandler.post {
                        flutterApi.onError(instanceId, "ASR启动失败，错误码: $startResult") { result ->
                            if (result.isFailure) {
                            }
                        }
                    }
                }

            } catch (e: FlutterError) {

                // 发送错误结果回主线程
                mainHandler.post {
                    // FlutterError is caught first, so its message reaches Flutter without the
                    // generic prefix.
                    flutterApi.onError(instanceId, e.message ?: "未知错误") { result ->
                        if (result.isFailure) {
                        }
                    }
                }
            } catch (e: Exception) {

                // 发送错误结果回主线程
                mainHandler.post {
                    flutterApi.onError(instanceId, "ASR开始失败: ${e.message}") { result ->
                        if (result.isFailure) {
                        }
                    }
                }
            }
        }
    }

    /**
     * When the id is not running this does nothing and sends no error, unlike write and commit.
     * The engine stays in the map until dispose or the next start.
     */
    override fun stop(instanceId: String) {
        workerHandler.post {
            try {

                val instance = asrInstances[instanceId]
                if (instance != null && runningStates[instanceId] == true) {
                    // The true argument contrasts with commit's stop(false), which waits for final
                    // results.
                    instance.stop(true)
                    runningStates[instanceId] = false

                }

            } catch (e: Exception) {

                mainHandler.post {
                    flutterApi.onError(instanceId, "ASR停止失败: ${e.message}") { result ->
                        if (result.isFailure) {
                        }
                    }
                }
            }
        }
    }

    override fun write(instanceId: String, audioData: AudioData) {
        workerHandler.post {
            try {
                val instance = asrInstances[instanceId]
                if (instance != null && runningStates[instanceId] == true) {
                    // 根据音频格式处理音频数据
                    val audioFormat = audioFormats[instanceId] ?: "raw"
                    if ("opus-wb" == audioFormat) {
                        // 如果是opus-wb格式，进行编码
                        val encodedOpusFrame = Engine.encode(audioData.data)
                        instance.write(encodedOpusFrame)
                    } else {
                        // 直接写入原始音频数据
                        instance.write(audioData.data)
                    }
                } else {
                    // Sent once per rejected chunk, so a stream of writes after end of speech
                    // produces one error per chunk.
                    mainHandler.post {
                        flutterApi.onError(instanceId, "ASR实例未运行") { result ->
                            if (result.isFailure) {
                            }
                        }
                    }
                }

            } catch (e: Exception) {

                mainHandler.post {
                    flutterApi.onError(instanceId, "音频数据写入失败: ${e.message}") { result ->
                        if (result.isFailure) {
                        }
                    }
                }
            }
        }
    }

    override fun commit(instanceId: String) {
        workerHandler.post {
            try {
                val instance = asrInstances[instanceId]
                // The running flag stays true after this call. It only becomes false when the
                // engine signals end of speech or an error.
                if (instance != null && runningStates[instanceId] == true) {
                    instance.stop(false) // 结束录音，等待识别结果
                } else {
                    mainHandler.post {
                        flutterApi.onError(instanceId, "ASR实例未运行") { result ->
                            if (result.isFailure) {
                            }
                        }
                    }
                }

            } catch (e: Exception) {

                mainHandler.post {
                    flutterApi.onError(instanceId, "ASR提交失败: ${e.message}") { result ->
                        if (result.isFailure) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes the map entries even when no engine exists, so it also releases ids that were only
     * initialized.
     */
    override fun dispose(instanceId: String) {
        workerHandler.post {
            try {

                val instance = asrInstances[instanceId]
                if (instance != null) {
                    // 停止识别
                    instance.stop(true)
                    
                    // Detaches this handler's callbacks, so events the engine raises after
                    // stopping no longer post results for this id.
                    instance.registerCallbacks(null)

                }
                
                // 清理资源
                asrInstances.remove(instanceId)
                runningStates.remove(instanceId)
                audioFormats.remove(instanceId)
                
            } catch (e: Exception) {

                mainHandler.post {
                    flutterApi.onError(instanceId, "ASR实例销毁失败: ${e.message}") { result ->
                        if (result.isFailure) {
                        }
                    }
                }
            }
        }
    }

    /**
     * 创建ASR回调
     * @return ASR回调对象
     */
    private fun createAsrCallbacks(instanceId: String): AsrCallbacks {
        return object : AsrCallbacks {
            override fun onResult(result: ASR.ASRResult, obj: Any?) {
                try {

                    val isLast = (result.status == 2) // status 为 2 表示识别最后一块结果

                    // 获取识别结果文本
                    var text = result.getBestMatchText() ?: ""
                    // status is forwarded unchanged as a Long. A null best match becomes an empty
                    // string, so Flutter always receives non-null text.
                    val asrResult = AsrResult(
                        instanceId = instanceId,
                        status = result.status.toLong(),
                        text = text,
                        isLast = isLast,
                        errorMessage = null
                    )
                    // 发送结果回主线程
                    mainHandler.post {
                        flutterApi.onResult(asrResult) { sendResult ->
                            if (sendResult.isFailure) {
                            }
                        }
                    }


                } catch (e: Exception) {

                }
            }

            /**
             * Start of speech is not forwarded to Flutter.
             */
            override fun onBeginOfSpeech() {

            }

            /**
             * After the engine detects the end of speech, write and commit reject further calls
             * until start runs again.
             */
            override fun onEndOfSpeech() {
                runningStates[instanceId] = false
            }

            override fun onError(error: ASR.ASRError, obj: Any?) {
                try {

                    // 标记为非运行状态
                    runningStates[instanceId] = false
                    
                    // Engine errors go through onResult rather than onError, with status 0, empty
                    // text and isLast true. The Flutter result stream therefore ends with an error
                    // entry.
                    val asrError = AsrResult(
                        instanceId = instanceId,
                        status = 0,
                        text = "",
                        isLast = true,
                        errorMessage = "ASR错误: code=${error.code}, msg=${error.errMsg}"
                    )
                    
                    // 发送错误结果回主线程
                    mainHandler.post {
                        flutterApi.onResult(asrError) { result ->
                            if (result.isFailure) {
                            }
                        }
                    }
                    
                } catch (e: Exception) {
                }
            }
        }
    }
}
