/*
 * Registers two Flutter method channels when attached to an engine: one served by
 * MethodCallHandlerImpl with a PermissionManager, and one served by the nested PcmSoundPlugin,
 * which plays 16-bit PCM bytes sent from Dart through an Android AudioTrack. Activity callbacks
 * pass the current activity to the permission manager and register it for permission results, and
 * engine detach tears both channels down. In PcmSoundPlugin, "setup" builds the track and starts a
 * playback thread, and "feed" splits incoming bytes onto a blocking queue. The thread drains that
 * queue into the track and posts "OnFeedSamples" to the main thread when the queued frames fall to
 * the threshold.
 */
package com.selrinor.record

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import com.selrinor.record.methodcall.MethodCallHandlerImpl
import com.selrinor.record.permission.PermissionManager

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.util.HashMap
import java.util.concurrent.LinkedBlockingQueue

class RecordManager : FlutterPlugin, ActivityAware {
  private var permissionManager: PermissionManager? = null
  private var callHandler: MethodCallHandlerImpl? = null
  private var methodChannel: MethodChannel? = null
  private var pcmSoundPlugin: PcmSoundPlugin?= null
  private var activityBinding: ActivityPluginBinding? = null

  companion object {
    const val MESSAGES_CHANNEL = "com.selrinor.record/messages"
  }

  /**
   * The PermissionManager is created first because the call handler takes it as non-null, and
   * onAttachedToActivity later reuses the same instance.
   */
  private fun startPlugin(binding: FlutterPlugin.FlutterPluginBinding) {
    permissionManager = PermissionManager()

    callHandler = MethodCallHandlerImpl(
      permissionManager!!,
      binding.binaryMessenger,
      binding.applicationContext
    )

    methodChannel = MethodChannel(binding.binaryMessenger, MESSAGES_CHANNEL).apply {
      setMethodCallHandler(callHandler)
    }
    pcmSoundPlugin = PcmSoundPlugin(binding.applicationContext, binding.binaryMessenger)
  }

  private fun stopPlugin() {
    // Detaching the handler first stops new Dart calls from arriving while the handler and player
    // are being disposed.
    methodChannel?.apply { setMethodCallHandler(null) }
    methodChannel = null
    callHandler?.dispose()
    callHandler = null
    pcmSoundPlugin?.cleanup()
    pcmSoundPlugin = null
  }

  /**
   * The binding is stored even if permissionManager is still null, but the listener is only
   * registered when the manager exists.
   */
  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activityBinding = binding
    permissionManager?.apply {
      setActivity(binding.activity)
      activityBinding?.addRequestPermissionsResultListener(this)
    }
  }

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    startPlugin(binding)
  }

  override fun onDetachedFromActivity() {
    // This uses activityBinding, so the binding is cleared only after the listener has been
    // removed.
    permissionManager?.apply {
      setActivity(null)
      activityBinding?.removeRequestPermissionsResultListener(this)
    }
    activityBinding = null
  }

  override fun onDetachedFromActivityForConfigChanges() {
    onDetachedFromActivity()
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    stopPlugin()
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    // Detaching first keeps the permission listener from being registered twice on the same
    // manager.
    onDetachedFromActivity()
    onAttachedToActivity(binding)
  }

  class PcmSoundPlugin(private val applicationContext: Context, messenger: BinaryMessenger) :
          MethodChannel.MethodCallHandler {
    private val CHANNEL_NAME = "flutter_pcm_sound/methods"

    private val mMethodChannel: MethodChannel
    private val mainThreadHandler = Handler(Looper.getMainLooper())

    private var mMinBufferSize = 0
    private var mAudioTrack: AudioTrack? = null;
    /**
     * The queue is shared between the main thread (feed, clear, setup) and the playback thread,
     * and take() blocks the latter until data arrives.
     */
    private val mSamples = LinkedBlockingQueue<ByteBuffer>();
    private var mDidSetup = false;
    /**
     * This flag is set by the playback thread and cleared by each feed, so at most one
     * OnFeedSamples post is pending between feeds.
     */
    @Volatile private var mDidInvokeFeedCallback = false;
    private var mNumChannels = 0
    /**
     * split() uses this as a byte count, so each chunk is at most 200 bytes: 50 stereo frames or
     * 100 mono frames.
     */
    private val MAX_FRAMES_PER_BUFFER = 200
    /**
     * Measured in frames and compared against mRemainingFrames(); setFeedThreshold overwrites it.
     */
    private var mFeedThreshold: Long = 8000
    private var fileOutStream: FileOutputStream? = null
    private var isDebug = false
    private var mLogLevel: LogLevel = LogLevel.VERBOSE

    private var audioManager: AudioManager? = null


    init {
      mMethodChannel = MethodChannel(messenger, CHANNEL_NAME)
      mMethodChannel.setMethodCallHandler(this)
      audioManager = applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
    }

    private fun invokeFeedCallback() {
      val remainingFrames = mRemainingFrames()

      mMethodChannel.invokeMethod(
              "OnFeedSamples",
              HashMap<String, Any>().apply { put("remaining_frames", remainingFrames) }
      )
    }

    private fun mRemainingFrames(): Long {
      // Frames are bytes divided by channels times 2 bytes per sample, e.g. three stereo chunks of
      // 200 bytes give 600 / 4 = 150 frames. mNumChannels must already have been set by setup.
      val mSamplesBytes = mSamples.fold(0L) { acc, byteBuffer -> acc + byteBuffer.remaining() }
      val mSamplesFrames = mSamplesBytes / (mNumChannels * 2);
      return mSamplesFrames;
    }

    private fun split(buffer: ByteArray, maxSize: Int): List<ByteBuffer> {
      val result = mutableListOf<ByteBuffer>()
      var offset = 0

      // ByteBuffer.wrap shares the array and sets position and limit, so remaining() equals the
      // chunk size; 450 bytes with max 200 give chunks of 200, 200 and 50.
      while (offset < buffer.size) {
        val chunkSize = minOf(buffer.size - offset, maxSize)
        result.add(ByteBuffer.wrap(buffer, offset, chunkSize))
        offset += chunkSize
      }

      return result
    }

    private var playbackThread: Thread? = null;
    @Volatile private var mShouldCleanup: Boolean = false;

    @Volatile private var playing = false

    private fun playbackThreadLoop() {
      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO)
      while (!mShouldCleanup) {
        // While paused the thread polls every 10 ms and leaves queued samples in place.
        if (!playing) {
          SystemClock.sleep(10)
        } else {
          try {
            val buffer = mSamples.take();

            val remainingBytes = buffer.remaining()

            // Only the bytes between position and limit are copied, because the buffer is a window
            // into the larger fed array.
            val tempBuffer = ByteArray(remainingBytes)
            buffer.get(tempBuffer)
            // In stream mode a byte-array write blocks until the data is queued in the track,
            // which paces this loop to playback speed.
            mAudioTrack?.write(tempBuffer, 0, tempBuffer.size)
            if (isDebug) {
              try {
                fileOutStream?.write(tempBuffer, 0, tempBuffer.size)
              } catch (e: Exception) {
                e.printStackTrace()
              }
            }

            // Invoke feed callback if remainingFrames is lower than threshold
            if (mRemainingFrames() <= mFeedThreshold && !mDidInvokeFeedCallback) {
              mDidInvokeFeedCallback = true
              // invokeMethod is called on the main looper because channel calls must run on the
              // platform thread, and the flag is set before posting so that later iterations don't
              // post again.
              mainThreadHandler.post { invokeFeedCallback() }
            }
          } catch (e: InterruptedException) {
            // The interrupt status is restored and the loop re-checks mShouldCleanup, which lets
            // cleanup() end the thread.
            Thread.currentThread().interrupt()
            SystemClock.sleep(5)
          }
        }
      }

      // The track is stopped and released on this thread after the loop ends, so cleanup()'s join
      // also waits for the release.
      mAudioTrack?.stop()
      mAudioTrack?.flush()
      mAudioTrack?.release()
      mAudioTrack = null
    }

    fun cleanup() {
      // The flag is set before the interrupt so that the woken thread sees it. With no running
      // thread this does nothing.
      playbackThread?.let { mPlaybackThread ->
        mShouldCleanup = true
        // In case mSamples.take() is waiting
        mPlaybackThread.interrupt()
        try {
          mPlaybackThread.join()
        } catch (e: InterruptedException) {
          Thread.currentThread().interrupt()
        }

        playbackThread = null
        // Clearing mDidSetup makes feed reject data until setup runs again.
        mDidSetup = false
      }
    }

    // This actually handles all of the incoming Flutter Method Channel messages
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
      // Any exception from a branch is reported to Dart as "androidException", with the stack
      // trace as details.
      try {
        when (call.method) {
          "setup" -> {
            val sampleRate = call.argument<Int>("sample_rate")
            val numChannels = call.argument<Int>("num_channels")
            val source = call.argument<String>("source")

            if (sampleRate == null || numChannels == null) {
              result.error("InvalidArguments", "sample_rate and num_channels are required.", null)
              return
            }
            // A repeated setup while a track exists returns true without rebuilding it, but
            // mNumChannels is still overwritten.
            mNumChannels = numChannels

            if (mAudioTrack != null) {
              result.success(true)
              return
            }

            // Any channel count other than 2 is played as mono.
            val channelConfig =
                    if (mNumChannels == 2) AudioFormat.CHANNEL_OUT_STEREO
                    else AudioFormat.CHANNEL_OUT_MONO
            mMinBufferSize =
                    AudioTrack.getMinBufferSize(
                            sampleRate,
                            channelConfig,
                            AudioFormat.ENCODING_PCM_16BIT
                    )

            if (mMinBufferSize == AudioTrack.ERROR || mMinBufferSize == AudioTrack.ERROR_BAD_VALUE) {
              result.error("AudioTrackError", "Invalid buffer size.", null)
              return
            }


            mAudioTrack =
                AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build()
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(sampleRate)
                            .setChannelMask(channelConfig)
                            .build()
                    )
                    .setBufferSizeInBytes(mMinBufferSize)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build()
          
            // The builder can return a track that is not initialized, so its state is checked and
            // the track is released on failure.
            if (mAudioTrack == null || mAudioTrack!!.state !=
                    AudioTrack.STATE_INITIALIZED) {
              result.error("AudioTrackError", "AudioTrack initialization failed.", null)
              mAudioTrack?.release()
              mAudioTrack = null
              return
            }

            // Stale samples and the callback flag are reset before the new playback thread starts
            // reading them.
            mSamples.clear()
            mDidInvokeFeedCallback = false

            // Start and detach new playback thread
            mShouldCleanup = false
            Thread(Runnable { playbackThreadLoop() }, "PCMPlaybackThread").apply {
              priority = Thread.MAX_PRIORITY
              start()
              playbackThread = this
            }

            if (isDebug) {
              try {
                fileOutStream = FileOutputStream(applicationContext.filesDir.absolutePath + "flutter_pcm_" + System.currentTimeMillis() + ".pcm")
              } catch (e: Exception) {
                e.printStackTrace()
              }
            }


            // This is set only after the track and thread exist, which is the precondition that
            // feed checks.
            mDidSetup = true;
            result.success(true)
          }

          "startplay" -> {
            // Setting playing after play() is what lets the playback thread start draining the
            // queue.
            mAudioTrack?.play()
            playing = true
            result.success(true)
          }

          "stopplay" -> {
            mAudioTrack?.stop()
            // Queued samples are kept, so a later startplay resumes from them.
            playing = false
            result.success(true)
          }

          "clear" -> {
            mAudioTrack?.stop()
            playing = false
            // Unlike stopplay, this also drops every queued sample.
            mSamples.clear()
            result.success(true)
          }

          "release" -> {
            cleanup()
            result.success(true)
          }

          "feed" -> {
            // Feed requires both setup and startplay, so data is never queued while the thread is
            // idle.
            if (!mDidSetup) {
              result.error("Setup", "must call setup first", null)
              return
            }
            if (!playing) {
              result.error("play", "must call play first", null)
              return
            }

            val buffer = call.argument<ByteArray>("buffer")

            if (buffer == null || buffer.isEmpty()) {
              result.error("InvalidArguments", "buffer is required and cannot be empty", null)
              return
            }

            val splitBuffers = split(buffer, MAX_FRAMES_PER_BUFFER)
            for (splitBuffer in splitBuffers) {
              mSamples.put(splitBuffer)
            }

            // Resetting the flag lets the playback thread notify Dart again once the new data
            // drains to the threshold.
            mDidInvokeFeedCallback = false
            result.success(true)
          }

          "setFeedThreshold" -> {
            // Any number is accepted and converted to Long, and a missing value falls back to 8000
            // frames.
            val feedThreshold = call.argument<Number>("feed_threshold")?.toLong() ?: 8000L
            mFeedThreshold = feedThreshold
            result.success(true)
          }

          "setLogLevel" -> {
            // The level is acknowledged but not read, and mLogLevel stays unchanged.
            result.success(true)
          }

          "source" -> {
            // Values 2 and 3 are folded into 1 and 0 before the routing checks below.
            var src: Int? = call.argument("source")

            // Map source 2 to 1 and source 3 to 0
            if (src == 2) {
              src = 1
            }
            if (src == 3) {
              src = 0
            }

            // 0 = speakerphone, 1 = speakerphone off, -1 = reset to normal mode
            if (src == 0) {
              val audioManager = audioManager
              if (audioManager != null) {
                audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                audioManager.isSpeakerphoneOn = true
                // If the speakerphone did not turn on, the mode is set again and the call is
                // retried after 100 ms.
                if(!audioManager.isSpeakerphoneOn){
                  audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                  SystemClock.sleep(100)
                  audioManager.isSpeakerphoneOn = true
                }
              }
            } else if (src == 1) {
              val audioManager = audioManager
              if (audioManager != null) {
                audioManager.mode = AudioManager.MODE_NORMAL
                audioManager.isSpeakerphoneOn = false
                if(audioManager.isSpeakerphoneOn){
                  audioManager.mode = AudioManager.MODE_NORMAL
                  SystemClock.sleep(100)
                  audioManager.isSpeakerphoneOn = false
                }
              }
            } else if (src == -1) {
              // -1 resets the mode and speaker without the retry used above.
              val audioManager = audioManager
              if (audioManager != null) {
                audioManager.mode = AudioManager.MODE_NORMAL
                audioManager.isSpeakerphoneOn = false
              }
            }

            // Any other value, including null, leaves routing unchanged and still reports success.
            result.success(true)
          }

          else -> result.notImplemented()
        }
      } catch (e: Exception) {
        result.error(
                "androidException",
                e.toString(),
                e.stackTraceToString()
        )
      }
    }
  }

  /**
   * In the shown code this is used only as the type and default of mLogLevel.
   */
  enum class LogLevel {
    NONE,
    ERROR,
    STANDARD,
    VERBOSE
  }
}
