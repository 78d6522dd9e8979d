/*
 * Maps Android media key codes to the button names passed to the media-button listener, covering
 * play, pause, next and previous.
 */
package com.melleria.plugin.native_handler.audio_focus

import android.view.KeyEvent

enum class AudioFocusEvent(
    val keycodeMedia: Int,
    val btnName: String,
) {
    PLAY(KeyEvent.KEYCODE_MEDIA_PLAY, "play"),
    PAUSE(KeyEvent.KEYCODE_MEDIA_PAUSE, "pause"),
    SKIP_TO_NEXT(KeyEvent.KEYCODE_MEDIA_NEXT, "skipToNext"),
    SKIP_TO_PREVIOUS(KeyEvent.KEYCODE_MEDIA_PREVIOUS, "skipToPrevious"),

    ;

    companion object {
        /**
         * Linear scan over the four entries; any other key code, such as KEYCODE_MEDIA_STOP,
         * yields null.
         */
        fun getAudioFocusEvent(keycodeMedia : Int): AudioFocusEvent? {
            for (i in values()) {
                if (i.keycodeMedia == keycodeMedia) {
                    return i
                }
            }
            return null
        }

        fun getAudioFocusEventName(keycodeMedia : Int): String? {
            return getAudioFocusEvent(keycodeMedia)?.btnName
        }
    }
}
