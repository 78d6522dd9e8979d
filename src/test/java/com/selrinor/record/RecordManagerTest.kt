/*
 * Robolectric tests of RecordManager, which answers two method channels: rec for microphone
 * recording into WAV files and pcm for PCM playback. A fresh plugin is attached before each test,
 * and afterwards the engine is destroyed and the ShadowAudioRecord source is cleared so it does
 * not carry over into later tests. The error helper waits for a reply, asserts that it is an error
 * and returns its code.
 */
package com.selrinor.record

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.AudioTrack
import com.telvotor.audioassistant.DartSide
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class RecordManagerTest {
  private val rec = "com.selrinor.record/messages"
  private val pcm = "flutter_pcm_sound/methods"
  private lateinit var dart: DartSide

  @Before
  fun setUp() {
    dart = DartSide.attach(RecordManager())
  }

  @After
  fun tearDown() {
    dart.engine.destroy()
    ShadowAudioRecord.clearSource()
  }

  private fun error(channel: String, method: String, args: Any?): String? {
    val reply = dart.call(channel, method, args).await(dart)
    assertEquals("error", reply.kind)
    return reply.code
  }

  @Test
  fun hasPermissionAsksForTheMicrophoneAndAnswersTheResult() {
    // Denied is tried first, then granted; each call raises a new RECORD_AUDIO request.
    for (grant in intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED)) {
      val reply = dart.call(rec, "hasPermission", null)
      val asked = shadowOf(dart.activity).lastRequestedPermission
      assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions)
      // The reply stays open until the permission result is delivered.
      assertNull(reply.kind)
      dart.engine.plugins.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(grant))
      assertEquals(grant == PackageManager.PERMISSION_GRANTED, reply.await(dart).value)
    }
    // Once the app holds the permission, the call answers true at once.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    assertEquals(true, dart.success(rec, "hasPermission", null))
  }

  @Test
  fun recordsWhatTheMicrophoneGivesIntoAWavFile() {
    // stop while not recording returns null.
    assertNull(dart.success(rec, "stop", null))
    assertEquals("notImplemented", dart.call(rec, "pause", null).await(dart).kind)
    val mic = ByteArray(6000) { (it * 7).toByte() }
    val given = AtomicInteger()
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
      override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
        // The source hands out the 6000 bytes in order and returns 0 once they are used up; the 2
        // ms sleep keeps the reader from spinning.
        val n = minOf(size, mic.size - given.get())
        if (n == 0) Thread.sleep(2) else System.arraycopy(mic, given.getAndAdd(n), data, offset, n)
        return n
      }
    })
    val path = File(RuntimeEnvironment.getApplication().cacheDir, "rec.wav").path
    dart.success(rec, "start", mapOf("path" to path, "sampleRate" to 16000, "numChannels" to 1))
    assertEquals(true, dart.success(rec, "isRecording", null))
    // Stopping only after every byte was handed out makes the file hold all of mic.
    assertTrue(dart.waitUntil({ given.get() == mic.size }, 10_000))
    assertEquals(path, dart.success(rec, "stop", null))
    assertEquals(false, dart.success(rec, "isRecording", null))

    val wav = File(path).readBytes()
    val head = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
    assertEquals("RIFF", String(wav, 0, 4))
    // The RIFF size is 36 header bytes plus the data: 36 + 6000 = 6036.
    assertEquals(36 + mic.size, head.getInt(4))
    assertEquals("WAVEfmt ", String(wav, 8, 8))
    // Format 1 at offset 22 is integer PCM; offset 24 holds the sample rate, 34 the bits per
    // sample and 40 the data length.
    assertEquals(1, head.getShort(22).toInt())
    assertEquals(16000, head.getInt(24))
    assertEquals(16, head.getShort(34).toInt())
    assertEquals(mic.size, head.getInt(40))
    // The data follows the 44-byte header exactly as the microphone gave it.
    assertArrayEquals(mic, wav.copyOfRange(44, wav.size))
  }

  @Test
  fun pcmSoundPlaysFedSamplesAndAsksForMore() {
    // feed before setup fails with code "Setup"; after setup but before startplay it fails with
    // "play".
    assertEquals("Setup", error(pcm, "feed", mapOf("buffer" to ByteArray(4))))
    assertEquals(true, dart.success(pcm, "setup", mapOf("sample_rate" to 16000, "num_channels" to 1)))
    assertEquals("play", error(pcm, "feed", mapOf("buffer" to ByteArray(4))))

    val played = ByteArrayOutputStream()
    // The listener collects every byte written to an AudioTrack; played is locked because the
    // waiting test thread reads it too.
    val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _: AudioTrack, data: ByteArray, _ ->
      synchronized(played) { played.write(data) }
    }
    ShadowAudioTrack.addAudioDataListener(listener)
    val samples = ByteArray(1000) { it.toByte() }
    // With a threshold of 100, OnFeedSamples is sent once 100 frames or fewer remain.
    dart.success(pcm, "setFeedThreshold", mapOf("feed_threshold" to 100))
    dart.success(pcm, "startplay", null)
    dart.success(pcm, "feed", mapOf("buffer" to samples))
    val feed = dart.awaitEvent(pcm, "OnFeedSamples", 10_000).arguments as Map<*, *>
    assertTrue((feed["remaining_frames"] as Long) <= 100)
    assertTrue(dart.waitUntil({ synchronized(played) { played.size() } == samples.size }, 10_000))
    assertArrayEquals(samples, played.toByteArray())
    ShadowAudioTrack.removeAudioDataListener(listener)

    assertEquals(true, dart.success(pcm, "release", null))
    // After release, feed fails as it does before setup.
    assertEquals("Setup", error(pcm, "feed", mapOf("buffer" to samples)))
  }

  @Test
  fun sourceSwitchesTheSpeakerphone() {
    val audio = RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // Source 3 turns the speakerphone on in communication mode, and source 2 turns it off in
    // normal mode.
    dart.success(pcm, "source", mapOf("source" to 3))
    assertTrue(audio.isSpeakerphoneOn)
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
    dart.success(pcm, "source", mapOf("source" to 2))
    assertEquals(false, audio.isSpeakerphoneOn)
    assertEquals(AudioManager.MODE_NORMAL, audio.mode)
  }
}
