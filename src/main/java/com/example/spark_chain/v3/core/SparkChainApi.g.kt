// Pigeon-style API of the v3 plugin: data classes, host APIs and Flutter APIs.
@file:Suppress("UNCHECKED_CAST", "ArrayInDataClass")

package com.example.spark_chain.v3.core

import android.util.Log
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.common.StandardMessageCodec

private fun wrapResult(result: Any?): List<Any?> {
  return listOf(result)
}

private fun wrapError(exception: Throwable): List<Any?> {
  return if (exception is FlutterError) {
    listOf(exception.code, exception.message, exception.details)
  } else {
    listOf(
      exception.javaClass.simpleName,
      exception.toString(),
      "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)
    )
  }
}

private fun createConnectionError(channelName: String): FlutterError {
  return FlutterError("channel-error", "Unable to establish connection on channel: '$channelName'.", "")
}

/** Pigeon's int travels as Integer when it fits 32 bits. */
private fun toLong(value: Any?): Long {
  return if (value is Int) value.toLong() else value as Long
}

/**
 * Error class for passing custom error details to Flutter via a thrown PlatformException.
 * @property code The error code.
 * @property message The error message.
 * @property details The error details. Must be a datatype supported by the api codec.
 */
class FlutterError(
  val code: String,
  override val message: String? = null,
  val details: Any? = null
) : Throwable()

/** Generated class from Pigeon that represents data sent in messages. */
data class AudioData(
  val data: ByteArray
) {
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): AudioData {
      val data = pigeonVar_list[0] as ByteArray
      return AudioData(data)
    }
  }
}

/** Generated class from Pigeon that represents data sent in messages. */
data class AsrConfig(
  val language: String,
  val accent: String,
  val eos: Long,
  val audioFormat: String
) {
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): AsrConfig {
      val language = pigeonVar_list[0] as String
      val accent = pigeonVar_list[1] as String
      val eos = toLong(pigeonVar_list[2])
      val audioFormat = pigeonVar_list[3] as String
      return AsrConfig(language, accent, eos, audioFormat)
    }
  }
}

/** Generated class from Pigeon that represents data sent in messages. */
data class AsrResult(
  val instanceId: String,
  val status: Long,
  val text: String,
  val isLast: Boolean,
  val errorMessage: String? = null
) {
  fun toList(): List<Any?> {
    return listOf(instanceId, status, text, isLast, errorMessage)
  }
}

/** Generated class from Pigeon that represents data sent in messages. */
data class RtAsrConfig(
  val fromLanguage: String,
  val toLanguage: String? = null
) {
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): RtAsrConfig {
      val fromLanguage = pigeonVar_list[0] as String
      val toLanguage = pigeonVar_list[1] as String?
      return RtAsrConfig(fromLanguage, toLanguage)
    }
  }
}

/** Generated class from Pigeon that represents data sent in messages. */
data class RtAsrResult(
  val instanceId: String,
  val status: Long,
  val data: String,
  val transData: String,
  val isFinished: Boolean,
  val errorMessage: String? = null
) {
  fun toList(): List<Any?> {
    return listOf(instanceId, status, data, transData, isFinished, errorMessage)
  }
}

/** Generated class from Pigeon that represents data sent in messages. */
data class TtsConfig(
  val text: String,
  val voice: String,
  val audioFormat: String,
  val speed: Double,
  val pitch: Double,
  val volume: Double,
  val enableDecode: Boolean,
  val tag: String
) {
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): TtsConfig {
      val text = pigeonVar_list[0] as String
      val voice = pigeonVar_list[1] as String
      val audioFormat = pigeonVar_list[2] as String
      val speed = pigeonVar_list[3] as Double
      val pitch = pigeonVar_list[4] as Double
      val volume = pigeonVar_list[5] as Double
      val enableDecode = pigeonVar_list[6] as Boolean
      val tag = pigeonVar_list[7] as String
      return TtsConfig(text, voice, audioFormat, speed, pitch, volume, enableDecode, tag)
    }
  }
}

/** Generated class from Pigeon that represents data sent in messages. */
data class TtsResult(
  val instanceId: String,
  val status: Long,
  val audioData: ByteArray,
  val isEnd: Boolean
) {
  fun toList(): List<Any?> {
    return listOf(instanceId, status, audioData, isEnd)
  }
}

/** Generated class from Pigeon that represents data sent in messages. */
data class TranslateConfig(
  val text: String,
  val fromLanguage: String,
  val toLanguage: String,
  val userInfo: String? = null
) {
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): TranslateConfig {
      val text = pigeonVar_list[0] as String
      val fromLanguage = pigeonVar_list[1] as String
      val toLanguage = pigeonVar_list[2] as String
      val userInfo = pigeonVar_list[3] as String?
      return TranslateConfig(text, fromLanguage, toLanguage, userInfo)
    }
  }
}

/** Generated class from Pigeon that represents data sent in messages. */
data class TranslateResult(
  val instanceId: String,
  val status: Int,
  val result: String? = null,
  val errorMessage: String? = null
) {
  fun toList(): List<Any?> {
    return listOf(instanceId, status, result, errorMessage)
  }
}

/** The messenger carries values as objects, so a data class goes as its list of fields. */
private open class SparkChainPigeonCodec : StandardMessageCodec() {
  override fun encodeMessage(message: Any?): Any? {
    return when (message) {
      is AsrResult -> message.toList()
      is RtAsrResult -> message.toList()
      is TtsResult -> message.toList()
      is TranslateResult -> message.toList()
      is List<*> -> message.map { encodeMessage(it) }
      else -> message
    }
  }
}

/** Registers one method's message channel (none when api is null); each call answers [null] or the error. */
private fun setUpChannel(
  binaryMessenger: BinaryMessenger,
  name: String,
  codec: MessageCodec<Any?>,
  api: Any?,
  call: (List<Any?>) -> Unit
) {
  val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.spark_chain.$name", codec)
  if (api != null) {
    channel.setMessageHandler { message, reply ->
      val args = message as List<Any?>
      val wrapped: List<Any?> = try {
        call(args)
        wrapResult(null)
      } catch (exception: Throwable) {
        wrapError(exception)
      }
      reply.reply(wrapped)
    }
  } else {
    channel.setMessageHandler(null)
  }
}

/** Sends one Flutter API message and hands its reply to the callback. */
private fun sendToFlutter(
  binaryMessenger: BinaryMessenger,
  name: String,
  codec: MessageCodec<Any?>,
  args: List<Any?>,
  callback: (Result<Unit>) -> Unit
) {
  val channelName = "dev.flutter.pigeon.spark_chain.$name"
  val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
  channel.send(args) {
    if (it is List<*>) {
      if (it.size > 1) {
        callback(Result.failure(FlutterError(it[0] as String, it[1] as String?, it[2])))
      } else {
        callback(Result.success(Unit))
      }
    } else {
      callback(Result.failure(createConnectionError(channelName)))
    }
  }
}

/** Generated interface from Pigeon that represents a handler of messages from Flutter. */
interface AsrHostApi {
  fun initialize(instanceId: String)
  fun start(instanceId: String, config: AsrConfig)
  fun stop(instanceId: String)
  fun write(instanceId: String, audioData: AudioData)
  fun commit(instanceId: String)
  fun dispose(instanceId: String)

  companion object {
    /** The codec used by AsrHostApi. */
    val codec: MessageCodec<Any?> by lazy { SparkChainPigeonCodec() }

    /** Sets up an instance of `AsrHostApi` to handle messages through the `binaryMessenger`. */
    @JvmStatic
    fun setUp(binaryMessenger: BinaryMessenger, api: AsrHostApi?) {
      setUpChannel(binaryMessenger, "AsrHostApi.initialize", codec, api) { args -> api?.initialize(args[0] as String) }
      setUpChannel(binaryMessenger, "AsrHostApi.start", codec, api) { args -> api?.start(args[0] as String, AsrConfig.fromList(args[1] as List<Any?>)) }
      setUpChannel(binaryMessenger, "AsrHostApi.stop", codec, api) { args -> api?.stop(args[0] as String) }
      setUpChannel(binaryMessenger, "AsrHostApi.write", codec, api) { args -> api?.write(args[0] as String, AudioData.fromList(args[1] as List<Any?>)) }
      setUpChannel(binaryMessenger, "AsrHostApi.commit", codec, api) { args -> api?.commit(args[0] as String) }
      setUpChannel(binaryMessenger, "AsrHostApi.dispose", codec, api) { args -> api?.dispose(args[0] as String) }
    }
  }
}

/** Generated interface from Pigeon that represents a handler of messages from Flutter. */
interface RtAsrHostApi {
  fun initialize(instanceId: String)
  fun start(instanceId: String, config: RtAsrConfig)
  fun stop(instanceId: String)
  fun write(instanceId: String, audioData: AudioData)
  fun commit(instanceId: String)
  fun dispose(instanceId: String)

  companion object {
    /** The codec used by RtAsrHostApi. */
    val codec: MessageCodec<Any?> by lazy { SparkChainPigeonCodec() }

    /** Sets up an instance of `RtAsrHostApi` to handle messages through the `binaryMessenger`. */
    @JvmStatic
    fun setUp(binaryMessenger: BinaryMessenger, api: RtAsrHostApi?) {
      setUpChannel(binaryMessenger, "RtAsrHostApi.initialize", codec, api) { args -> api?.initialize(args[0] as String) }
      setUpChannel(binaryMessenger, "RtAsrHostApi.start", codec, api) { args -> api?.start(args[0] as String, RtAsrConfig.fromList(args[1] as List<Any?>)) }
      setUpChannel(binaryMessenger, "RtAsrHostApi.stop", codec, api) { args -> api?.stop(args[0] as String) }
      setUpChannel(binaryMessenger, "RtAsrHostApi.write", codec, api) { args -> api?.write(args[0] as String, AudioData.fromList(args[1] as List<Any?>)) }
      setUpChannel(binaryMessenger, "RtAsrHostApi.commit", codec, api) { args -> api?.commit(args[0] as String) }
      setUpChannel(binaryMessenger, "RtAsrHostApi.dispose", codec, api) { args -> api?.dispose(args[0] as String) }
    }
  }
}

/** Generated interface from Pigeon that represents a handler of messages from Flutter. */
interface TtsHostApi {
  fun initialize(instanceId: String)
  fun start(instanceId: String, config: TtsConfig)
  fun stop(instanceId: String)
  fun dispose(instanceId: String)

  companion object {
    /** The codec used by TtsHostApi. */
    val codec: MessageCodec<Any?> by lazy { SparkChainPigeonCodec() }

    /** Sets up an instance of `TtsHostApi` to handle messages through the `binaryMessenger`. */
    @JvmStatic
    fun setUp(binaryMessenger: BinaryMessenger, api: TtsHostApi?) {
      setUpChannel(binaryMessenger, "TtsHostApi.initialize", codec, api) { args -> api?.initialize(args[0] as String) }
      setUpChannel(binaryMessenger, "TtsHostApi.start", codec, api) { args -> api?.start(args[0] as String, TtsConfig.fromList(args[1] as List<Any?>)) }
      setUpChannel(binaryMessenger, "TtsHostApi.stop", codec, api) { args -> api?.stop(args[0] as String) }
      setUpChannel(binaryMessenger, "TtsHostApi.dispose", codec, api) { args -> api?.dispose(args[0] as String) }
    }
  }
}

/** Generated interface from Pigeon that represents a handler of messages from Flutter. */
interface TranslateHostApi {
  fun initialize(instanceId: String)
  fun translate(instanceId: String, config: TranslateConfig)
  fun dispose(instanceId: String)

  companion object {
    /** The codec used by TranslateHostApi. */
    val codec: MessageCodec<Any?> by lazy { SparkChainPigeonCodec() }

    /** Sets up an instance of `TranslateHostApi` to handle messages through the `binaryMessenger`. */
    @JvmStatic
    fun setUp(binaryMessenger: BinaryMessenger, api: TranslateHostApi?) {
      setUpChannel(binaryMessenger, "TranslateHostApi.initialize", codec, api) { args -> api?.initialize(args[0] as String) }
      setUpChannel(binaryMessenger, "TranslateHostApi.translate", codec, api) { args -> api?.translate(args[0] as String, TranslateConfig.fromList(args[1] as List<Any?>)) }
      setUpChannel(binaryMessenger, "TranslateHostApi.dispose", codec, api) { args -> api?.dispose(args[0] as String) }
    }
  }
}

/** Generated class from Pigeon that represents Flutter messages that can be called from Kotlin. */
class AsrFlutterApi(private val binaryMessenger: BinaryMessenger) {
  companion object {
    /** The codec used by AsrFlutterApi. */
    val codec: MessageCodec<Any?> by lazy { SparkChainPigeonCodec() }
  }

  fun onResult(resultArg: AsrResult, callback: (Result<Unit>) -> Unit) {
    sendToFlutter(binaryMessenger, "AsrFlutterApi.onResult", codec, listOf(resultArg), callback)
  }

  fun onError(instanceIdArg: String, errorArg: String, callback: (Result<Unit>) -> Unit) {
    sendToFlutter(binaryMessenger, "AsrFlutterApi.onError", codec, listOf(instanceIdArg, errorArg), callback)
  }
}

/** Generated class from Pigeon that represents Flutter messages that can be called from Kotlin. */
class RtAsrFlutterApi(private val binaryMessenger: BinaryMessenger) {
  companion object {
    /** The codec used by RtAsrFlutterApi. */
    val codec: MessageCodec<Any?> by lazy { SparkChainPigeonCodec() }
  }

  fun onResult(resultArg: RtAsrResult, callback: (Result<Unit>) -> Unit) {
    sendToFlutter(binaryMessenger, "RtAsrFlutterApi.onResult", codec, listOf(resultArg), callback)
  }
}

/** Generated class from Pigeon that represents Flutter messages that can be called from Kotlin. */
class TtsFlutterApi(private val binaryMessenger: BinaryMessenger) {
  companion object {
    /** The codec used by TtsFlutterApi. */
    val codec: MessageCodec<Any?> by lazy { SparkChainPigeonCodec() }
  }

  fun onResult(resultArg: TtsResult, callback: (Result<Unit>) -> Unit) {
    sendToFlutter(binaryMessenger, "TtsFlutterApi.onResult", codec, listOf(resultArg), callback)
  }

  fun onError(instanceIdArg: String, errorArg: String, callback: (Result<Unit>) -> Unit) {
    sendToFlutter(binaryMessenger, "TtsFlutterApi.onError", codec, listOf(instanceIdArg, errorArg), callback)
  }
}

/** Generated class from Pigeon that represents Flutter messages that can be called from Kotlin. */
class TranslateFlutterApi(private val binaryMessenger: BinaryMessenger) {
  companion object {
    /** The codec used by TranslateFlutterApi. */
    val codec: MessageCodec<Any?> by lazy { SparkChainPigeonCodec() }
  }

  fun onResult(resultArg: TranslateResult, callback: (Result<Unit>) -> Unit) {
    sendToFlutter(binaryMessenger, "TranslateFlutterApi.onResult", codec, listOf(resultArg), callback)
  }

  fun onError(instanceIdArg: String, errorArg: String, callback: (Result<Unit>) -> Unit) {
    sendToFlutter(binaryMessenger, "TranslateFlutterApi.onError", codec, listOf(instanceIdArg, errorArg), callback)
  }
}
