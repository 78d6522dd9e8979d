/*
 * Connects Flutter text-to-speech calls to SparkChain OnlineTTS instances, keyed by a
 * caller-chosen instanceId. Each host call (initialize, start, stop, dispose) does its work as a
 * task posted to workerHandler. Every result or error goes back to Flutter through flutterApi,
 * posted on mainHandler. initialize must run for an id before start, or start reports an error.
 * Each start registers new callbacks that forward audio chunks, decoding opus-wb audio with
 * Engine.decode when asked. cleanup stops and drops every instance.
 */
package com.example.spark_chain.v3.tts

import android.content.Context
import android.os.Handler

import com.example.spark_chain.v3.core.TtsConfig
import com.example.spark_chain.v3.core.TtsFlutterApi
import com.example.spark_chain.v3.core.TtsHostApi
import com.example.spark_chain.v3.core.TtsResult
import com.iflytek.sparkchain.core.tts.OnlineTTS
import com.iflytek.sparkchain.core.tts.TTS
import com.iflytek.sparkchain.core.tts.TTSCallbacks

import com.pelvolin.voice.Engine

import io.flutter.plugin.common.BinaryMessenger

import java.util.concurrent.ConcurrentHashMap

class TtsHandler(
    private val context: Context,
    private val workerHandler: Handler,
    private val mainHandler: Handler,
    binaryMessenger: BinaryMessenger
) : TtsHostApi {
    
    companion object {
        private const val TAG = "TtsHandler"
    }
    
    /**
     * Dart-side callback channel; every call on it in this class is made from a mainHandler task.
     */
    private val flutterApi = TtsFlutterApi(binaryMessenger)

    
    // 实例管理 - 使用instanceId作为key
    private val activeInstances = ConcurrentHashMap<String, OnlineTTS>()
    
    // TTS合成时传入的上下文数据类
    data class TtsContextData(
        val instanceId: String,
        val tag: String,         // 自定义标识符
        val enableDecode: Boolean
    )
    
    /**
     * Creates an instance with the default voice; calling it again with the same id replaces the
     * map entry.
     */
    override fun initialize(instanceId: String) {
        workerHandler.post {
            try {
                // 使用instanceId作为key
                val tts = OnlineTTS("xiaoyan") // 默认发音人
                
                // If construction throws, nothing is stored, so a later start for this id reports
                // the not-initialized error.
                activeInstances[instanceId] = tts
                
            } catch (e: Exception) {
                mainHandler.post {
                    // The reply from Dart is ignored, whether it succeeds or fails.
                    flutterApi.onError(instanceId, "TTS初始化失败: ${e.message}") { result ->
                        result.onSuccess {}
                        result.onFailure { }
                    }
                }
            }
        }
    }
    
    /**
     * Sets synthesis parameters on the stored instance, registers callbacks and starts
     * asynchronous synthesis of config.text.
     */
    override fun start(instanceId: String, config: TtsConfig) {
        workerHandler.post {
            try {
                val tts = activeInstances[instanceId]
                if (tts == null) {
                    mainHandler.post {
                        flutterApi.onError(instanceId, "实例未初始化") { result ->
                            result.onSuccess {}
                        result.onFailure { }
                        }
                    }
                    // Leaves only the posted lambda, so no parameters are set and synthesis is not
                    // started.
                    return@post
                }
                
                // 设置参数
                tts.vcn(config.voice)
                tts.aue(config.audioFormat)
                tts.speed(config.speed.toInt())
                tts.pitch(config.pitch.toInt())
                tts.volume(config.volume.toInt())
                // The bgs value is fixed at 0 and does not come from config.
                tts.bgs(0)
                
                // 设置MP3编码质量 - 针对LAME编码器
                if (config.audioFormat == "lame") {
                    // sfl is set only when audioFormat is exactly "lame".
                    tts.sfl(1)
                }
                
                // 注册回调
                tts.registerCallbacks(createTTSCallbacks(instanceId, config))
                
                // 开始合成
                val contextData = TtsContextData(
                    instanceId = instanceId,
                    tag = config.tag,
                    enableDecode = config.enableDecode
                )
                // A nonzero return is reported as an error; audio arrives later through the
                // callbacks registered above. The callbacks read instanceId and config from their
                // closure, not from this context data.
                val ret = tts.aRun(config.text, contextData)
                if (ret != 0) {
                    mainHandler.post {
                        flutterApi.onError(instanceId, "TTS启动失败，错误码: $ret") { result ->
                            result.onSuccess {}
                        result.onFailure { }
                        }
                    }
                }
                
            } catch (e: Exception) {
                mainHandler.post {
                    flutterApi.onError(instanceId, "TTS开始失败: ${e.message}") { result ->
                        result.onSuccess {}
                        result.onFailure { }
                    }
                }
            }
        }
    }
    
    override fun stop(instanceId: String) {
        workerHandler.post {
            try {
                // An unknown id is a no-op.
                activeInstances[instanceId]?.stop()
            } catch (e: Exception) {
                mainHandler.post {
                    flutterApi.onError(instanceId, "TTS停止失败: ${e.message}") { result ->
                        result.onSuccess {}
                        result.onFailure { }
                    }
                }
            }
        }
    }
    
    override fun dispose(instanceId: String) {
        workerHandler.post {
            try {
                // The entry is removed first, then callbacks are detached before stop, so later
                // calls for this id find no instance.
                activeInstances.remove(instanceId)?.apply {
                    registerCallbacks(null)
                    stop()
                }
            } catch (e: Exception) {
                mainHandler.post {
                    flutterApi.onError(instanceId, "TTS实例销毁失败: ${e.message}") { result ->
                        result.onSuccess {}
                        result.onFailure { }
                    }
                }
            }
        }
    }
    
    /**
     * Each call builds a new callback object bound to this instanceId and config.
     */
    private fun createTTSCallbacks(instanceId: String, config: TtsConfig): TTSCallbacks {
        return object : TTSCallbacks {
            override fun onResult(result: TTS.TTSResult, userContext: Any?) {
                try {
                    var audioData = result.data
                    val status = result.status
                    
                    // 只在需要解码时进行解码
                    if (audioData.isNotEmpty() && config.audioFormat == "opus-wb" && config.enableDecode) {
                        audioData = Engine.decode(audioData)
                    }
                    
                    // Only status 2 marks the final chunk; the raw status is also passed on,
                    // widened to Long.
                    val ttsResult = TtsResult(
                        instanceId = instanceId,
                        status = status.toLong(),
                        audioData = audioData,
                        isEnd = status == 2
                    )
                    
                    mainHandler.post {
                        flutterApi.onResult(ttsResult) { result ->
                            result.onSuccess {}
                        result.onFailure { }
                        }
                    }
                    
                } catch (e: Exception) {
                    // Local failures use code -1 and an empty sid to tell them apart from errors
                    // reported by the TTS engine.
                    handleTTSError(instanceId, -1, "结果处理异常: ${e.message}", "")
                }
            }
            
            override fun onError(error: TTS.TTSError, userContext: Any?) {
                try {
                    handleTTSError(instanceId, error.code, error.errMsg, error.sid)
                } catch (e: Exception) {
                    handleTTSError(instanceId, -1, "错误处理异常: ${e.message}", "")
                }
            }
        }
    }
    
    /**
     * For example, code -1 and message "x" with sid "" give "TTS错误: code=-1, msg=x, sid=".
     */
    private fun handleTTSError(instanceId: String, code: Int, message: String?, sid: String?) {
        val errorMsg = "TTS错误: code=$code, msg=$message, sid=$sid"
        mainHandler.post {
            flutterApi.onError(instanceId, errorMsg) { result ->
                result.onSuccess {}
                result.onFailure { }
            }
        }
    }
    
    // 清理所有资源
    fun cleanup() {
        // Runs on the caller's thread, not workerHandler; each instance's exception is swallowed
        // so the rest are still stopped.
        activeInstances.forEach { (key, tts) ->
            try {
                tts.registerCallbacks(null)
                tts.stop()
            } catch (e: Exception) {
            }
        }
        // The map is cleared only after every instance has been detached and stopped.
        activeInstances.clear()
    }
}
