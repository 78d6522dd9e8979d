/*
 * Tests VolumeController on the music stream of Robolectric's AudioManager: setVolume maps a 0–1
 * fraction onto the stream's steps, volume reads the level back as a fraction of the maximum, and
 * setMute saves the level and restores it on unmute.
 */
package com.pribevik.volume_controller

import android.content.Context
import android.media.AudioManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VolumeControllerTest {
    private lateinit var audioManager: AudioManager
    private lateinit var controller: VolumeController
    /**
     * The music stream's maximum step count, read once in setUp.
     */
    private var max = 0

    @Before
    fun setUp() {
        audioManager = RuntimeEnvironment.getApplication()
            .getSystemService(Context.AUDIO_SERVICE) as AudioManager
        controller = VolumeController(audioManager)
        max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    }

    private fun level() = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)

    @Test
    fun setVolumeTakesTheNearestStepAndVolumeReadsItBack() {
        controller.setVolume(0.5, false)
        // With a maximum of 15, 0.5 gives 7.5, which rint rounds to 8 (half goes to the even
        // step).
        assertEquals(Math.rint(max * 0.5).toInt(), level())
        assertEquals(level().toDouble() / max, controller.volume, 1e-9)
        // A fraction above 1 ends at the maximum step and reads back as exactly 1.0.
        controller.setVolume(1.7, false)
        assertEquals(max, level())
        assertEquals(1.0, controller.volume, 1e-9)
    }

    @Test
    fun muteTwiceKeepsTheLevelAndUnmuteRestoresIt() {
        controller.setVolume(0.4, false)
        val before = level()
        controller.setMute(true, false)
        // The second mute must not replace the saved level with the muted one.
        controller.setMute(true, false)
        assertTrue(controller.isMute())
        controller.setMute(false, false)
        assertFalse(controller.isMute())
        assertEquals(before, level())
    }

    @Test
    fun aNonzeroSetDropsTheSavedLevel() {
        controller.setVolume(0.4, false)
        controller.setMute(true, false)
        // A nonzero set while muted drops the saved level, so unmuting keeps the 0.8 level.
        controller.setVolume(0.8, false)
        val set = level()
        controller.setMute(false, false)
        assertEquals(set, level())
    }
}
