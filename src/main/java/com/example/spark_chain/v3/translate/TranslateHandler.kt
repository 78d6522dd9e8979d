/*
 * Bridges Flutter translation requests to SparkChain ITS engines, keeping one pair of engines per
 * caller-chosen instance id. Each host call posts its work onto workerHandler, so calls run in the
 * order they were posted, and every reply to Flutter is posted onto mainHandler. initialize must
 * run before translate for an id, or translate reports an error. dispose and cleanup drop entries
 * from the shared activeInstances map and detach the engine callbacks.
 */
package com.example.spark_chain.v3.translate

import android.content.Context
import android.os.Handler
import android.util.Pair
import com.example.spark_chain.v3.core.TranslateConfig
import com.example.spark_chain.v3.core.TranslateFlutterApi
import com.example.spark_chain.v3.core.TranslateHostApi
import com.example.spark_chain.v3.core.TranslateResult
import com.iflytek.sparkchain.core.its.ITS
import com.iflytek.sparkchain.core.its.ITSCallbacks
import com.iflytek.sparkchain.core.its.TransType
import io.flutter.plugin.common.BinaryMessenger
import java.util.concurrent.ConcurrentHashMap

class TranslateHandler(
    private val context: Context,
    private val workerHandler: Handler,
    private val mainHandler: Handler,
    binaryMessenger: BinaryMessenger
) : TranslateHostApi {
    companion object {
        private const val TAG = "TranslateHandler"
    }

    private val flutterApi = TranslateFlutterApi(binaryMessenger)
    /**
     * Each value holds ITRANS at index 0 and NIUTRANS at index 1. The concurrent map lets cleanup
     * iterate and clear it while worker posts also touch it.
     */
    private val activeInstances = ConcurrentHashMap<String, Array<ITS?>>()

    override fun initialize(instanceId: String) {
        workerHandler.post {
            try {
                // If either constructor throws, nothing is stored and the id stays uninitialized.
                val itsArray = arrayOfNulls<ITS>(2)
                itsArray[0] = ITS(TransType.ITRANS).also { it.registerCallbacks(createTranslateCallbacks(instanceId)) }
                itsArray[1] = ITS(TransType.NIUTRANS).also { it.registerCallbacks(createTranslateCallbacks(instanceId)) }
                activeInstances[instanceId] = itsArray
            } catch (e: Exception) {
                mainHandler.post { flutterApi.onError(instanceId, "翻译初始化失败: ${e.message}") {} }
            }
        }
    }

    override fun translate(instanceId: String, config: TranslateConfig) {
        workerHandler.post {
            try {
                val itsArray = activeInstances[instanceId]
                if (itsArray == null) {
                    mainHandler.post { flutterApi.onError(instanceId, "实例未初始化") {} }
                    // Leaves only the posted lambda, so no engine runs for an unknown id.
                    return@post
                }
                // The ITRANS engine serves pairs involving Chinese, the NIUTRANS engine all others
                val its = if (config.fromLanguage == "cn" || config.toLanguage == "cn") itsArray[0]!! else itsArray[1]!!
                its.fromlanguage(config.fromLanguage)
                its.tolanguage(config.toLanguage)
                // The instance id and the user info travel with the request as its user tag.
                val ui = Pair(instanceId, config.userInfo)
                // The reply comes back through the callbacks registered in initialize, which
                // report the instance id they captured, not the one in this tag.
                its.arun(config.text, ui)
            } catch (e: Exception) {
                mainHandler.post { flutterApi.onError(instanceId, "翻译失败: ${e.message}") {} }
            }
        }
    }

    override fun dispose(instanceId: String) {
        workerHandler.post {
            // An unknown or already disposed id does nothing.
            val its = activeInstances.remove(instanceId) ?: return@post
            // Each engine is detached in its own try, so a failure on index 0 still lets index 1
            // be detached.
            try { its[0]?.registerCallbacks(null) } catch (e: Exception) { mainHandler.post { flutterApi.onError(instanceId, "翻译实例销毁失败: ${e.message}") {} } }
            try { its[1]?.registerCallbacks(null) } catch (e: Exception) { mainHandler.post { flutterApi.onError(instanceId, "翻译实例销毁失败: ${e.message}") {} } }
        }
    }

    /**
     * Each engine gets its own callback object bound to instanceId, so both engines report to the
     * same Flutter instance.
     */
    private fun createTranslateCallbacks(instanceId: String) = object : ITSCallbacks {
        override fun onResult(itsResult: ITS.ITSResult, userInfo: Any?) {
            try {
                val dst = itsResult.transResult.dst
                val status = itsResult.status
                val result = TranslateResult(instanceId, status, dst, null)
                mainHandler.post { flutterApi.onResult(result) {} }
            } catch (e: Exception) {
                // Any exception while reading the result, such as a missing transResult, is sent
                // to Flutter as an error instead of being thrown.
                sendErrorToFlutter(instanceId, "处理翻译结果失败: ${e.message}")
            }
        }
        override fun onError(itsError: ITS.ITSError, userInfo: Any?) {
            try {
                val code = itsError.code
                val errMsg = itsError.errMsg
                sendErrorToFlutter(instanceId, "翻译错误: code=$code, msg=$errMsg")
            } catch (e: Exception) {
                sendErrorToFlutter(instanceId, "处理翻译错误失败: ${e.message}")
            }
        }
    }

    private fun sendErrorToFlutter(instanceId: String, error: String) {
        mainHandler.post { flutterApi.onError(instanceId, error) {} }
    }

    /**
     * Runs on the calling thread rather than the worker, and ignores detach failures.
     */
    fun cleanup() {
        for (its in activeInstances.values) {
            if (its != null) {
                // A single try covers both engines, so if index 0 throws, index 1 is not detached.
                try { its[0]?.registerCallbacks(null); its[1]?.registerCallbacks(null) } catch (e: Exception) { }
            }
        }
        activeInstances.clear()
    }
}
