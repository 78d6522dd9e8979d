/*
 * Reads and sets the music stream's volume as a fraction from 0 to 1. Muting remembers the
 * previous fraction so that unmuting can restore it.
 */
package com.pribevik.volume_controller

import android.media.AudioManager

class VolumeController(private val audioManager: AudioManager) {
    private var tempMuteVolume: Double? = null

    /**
     * Re-read from the AudioManager on each access, so changes made outside this class are seen.
     */
    val volume get() = getVolume(audioManager)

    fun isMute(): Boolean {
        return volume == 0.0
    }

    fun setMute(isMute: Boolean, showSystemUI: Boolean) {
        if (isMute) {
            // Already muted: keep the level saved before, not zero.
            if (!isMute()) tempMuteVolume = volume
            setVolume(0.0, showSystemUI)
        } else {
            tempMuteVolume?.let {
                setVolume(it, showSystemUI)
                tempMuteVolume = null
            }
        }
    }


    fun setVolume(volume: Double, showSystemUI: Boolean) {
        val vol = volume.coerceIn(0.0, 1.0)
        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Rounds to the nearest step. With a maximum of 15, a fraction of 0.5 gives 7.5, and rint
        // rounds half to even, giving 8.
        val targetVolume = Math.rint(maxVolume * vol).toInt()
        // Any non-zero level clears the saved mute level, so a later unmute leaves the volume
        // unchanged.
        if (vol != 0.0)
            tempMuteVolume = null
        audioManager.setStreamVolume(
            AudioManager.STREAM_MUSIC,
            targetVolume,
            if (showSystemUI) AudioManager.FLAG_SHOW_UI else 0
        )
    }
}

/** The music stream's volume as a fraction of its maximum. */
fun getVolume(audioManager: AudioManager): Double {
    val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toDouble() / maxVolume
}
