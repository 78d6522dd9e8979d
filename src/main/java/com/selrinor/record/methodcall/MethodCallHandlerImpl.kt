/*
 * Serves the recording method channel: "hasPermission" goes to PermissionManager, "start" builds a
 * WavRecorder, and "stop" or dispose ends it, with "stop" answering the file path. The recorder
 * field is the handler's only state, and isRecording answers whether it is set. WavRecorder opens
 * the file, writes a 44-byte header with a zero data size and starts a thread that appends
 * microphone PCM. Its stop joins that thread and rewrites the header with the final size. A start
 * with valid arguments ends any running recording before opening another.
 */
package com.selrinor.record.methodcall

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder

import com.selrinor.record.permission.PermissionManager

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

// messenger and context are taken as RecordManager hands them; the recorder needs neither.
class MethodCallHandlerImpl(
  private val permissionManager: PermissionManager,
  messenger: BinaryMessenger,
  context: Context
) : MethodChannel.MethodCallHandler {
  /**
   * Set only after a WavRecorder was built without throwing, and cleared again by stopRecording.
   */
  private var recorder: WavRecorder? = null

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "hasPermission" -> permissionManager.hasPermission { granted -> result.success(granted) }
      "start" -> start(call, result)
      "stop" -> result.success(stopRecording())
      "isRecording" -> result.success(recorder != null)
      else -> result.notImplemented()
    }
  }

  /**
   * Releases the microphone and completes the WAV header of a recording left running; the path it
   * answers is dropped here.
   */
  fun dispose() {
    stopRecording()
  }

  private fun start(call: MethodCall, result: MethodChannel.Result) {
    val path = call.argument<String>("path")
    val sampleRate = call.argument<Int>("sampleRate")
    val numChannels = call.argument<Int>("numChannels")

    // A missing argument is answered with an error and leaves any running recording untouched.
    if (path == null || sampleRate == null || numChannels == null) {
      result.error("InvalidArguments", "path, sampleRate and numChannels are required.", null)
      return
    }

    // A recording still running is ended first.
    stopRecording()
    try {
      // When the constructor throws, recorder stays null because stopRecording cleared it above,
      // so isRecording then answers false.
      recorder = WavRecorder(path, sampleRate, numChannels)
      result.success(null)
    } catch (e: Exception) {
      result.error("AudioRecordError", e.toString(), null)
    }
  }

  /** Ends the recording and answers its path, or null when nothing was recording. */
  private fun stopRecording(): String? {
    val current = recorder ?: return null
    // Cleared before stop so the handler counts as idle even if stop throws, and a repeated stop
    // answers null.
    recorder = null
    current.stop()
    return current.path
  }

  /** Records the microphone as 16-bit PCM into a WAV file; the header is completed on stop. */
  private class WavRecorder(val path: String, private val sampleRate: Int, numChannels: Int) {
    // Any count other than 2 is recorded as mono.
    private val channels = if (numChannels == 2) 2 else 1
    /**
     * Opened while the fields are set up, before init runs, so the catch in init always has an
     * open file to close.
     */
    private val file = RandomAccessFile(path, "rw")
    private val audioRecord: AudioRecord
    private val thread: Thread
    @Volatile private var running = true
    /**
     * Written only by the record thread; stop reads it after join, which makes the final count
     * visible to the calling thread.
     */
    private var dataSize = 0L

    init {
      try {
        val channelConfig =
          if (channels == 2) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO
        val bufferSize =
          AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT)
        // getMinBufferSize answers a negative error code for a rate or channel setting the device
        // does not support.
        if (bufferSize <= 0) {
          throw IllegalArgumentException("Invalid buffer size.")
        }
        audioRecord = AudioRecord(
          MediaRecorder.AudioSource.MIC,
          sampleRate,
          channelConfig,
          AudioFormat.ENCODING_PCM_16BIT,
          bufferSize
        )
        if (audioRecord.state != AudioRecord.STATE_INITIALIZED) {
          audioRecord.release()
          throw IllegalStateException("AudioRecord initialization failed.")
        }
        // Truncates an older file at the same path, then reserves the 44 header bytes that the
        // audio follows.
        file.setLength(0)
        file.write(header())
        audioRecord.startRecording()
        // The thread starts last, once the file, the header and a started AudioRecord are ready
        // for readLoop.
        thread = Thread({ readLoop(bufferSize) }, "RecordThread").apply { start() }
      } catch (e: Exception) {
        // Closes the file on any failure and rethrows, so start answers AudioRecordError with the
        // exception's text.
        file.close()
        throw e
      }
    }

    private fun readLoop(bufferSize: Int) {
      val buffer = ByteArray(bufferSize)
      try {
        // running is checked between reads, so stop takes effect once the current blocking read
        // returns.
        while (running) {
          val read = audioRecord.read(buffer, 0, buffer.size)
          // A negative count is an AudioRecord error code; the loop ends and the bytes written so
          // far stay in the file.
          if (read < 0) {
            break
          }
          file.write(buffer, 0, read)
          dataSize += read
        }
      } catch (e: IOException) {
        e.printStackTrace()
      }
    }

    fun stop() {
      // The thread is joined before the seek, since its writes use the same file pointer that
      // rewriting the header moves to 0.
      running = false
      try {
        thread.join()
      } catch (e: InterruptedException) {
        Thread.currentThread().interrupt()
      }
      audioRecord.stop()
      audioRecord.release()
      file.seek(0)
      file.write(header())
      file.close()
    }

    /**
     * At 16000 Hz mono, byteRate is 16000 × 1 × 2 = 32000 and the block size is 2. After one
     * second dataSize is 32000, so the RIFF size field is 36 + 32000 = 32036.
     */
    private fun header(): ByteArray {
      val byteRate = sampleRate * channels * 2
      return ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray())
        putInt((36 + dataSize).toInt())
        put("WAVE".toByteArray())
        put("fmt ".toByteArray())
        // This is the size of the fmt chunk body that follows, which is 16 bytes for PCM.
        putInt(16)
        putShort(1) // PCM
        putShort(channels.toShort())
        putInt(sampleRate)
        putInt(byteRate)
        putShort((channels * 2).toShort())
        putShort(16)
        put("data".toByteArray())
        putInt(dataSize.toInt())
      }.array()
    }
  }
}
