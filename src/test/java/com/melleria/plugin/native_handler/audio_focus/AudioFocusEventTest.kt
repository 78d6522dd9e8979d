/*
 * Checks that AudioFocusEvent maps known media key codes to an event and a name, and gives null
 * for a key it does not list.
 */
package com.melleria.plugin.native_handler.audio_focus

import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AudioFocusEventTest {
    @Test
    fun listedKeyCodesMapToTheirEventsAndOthersToNull() {
        assertEquals(AudioFocusEvent.SKIP_TO_NEXT, AudioFocusEvent.getAudioFocusEvent(KeyEvent.KEYCODE_MEDIA_NEXT))
        assertEquals("pause", AudioFocusEvent.getAudioFocusEventName(KeyEvent.KEYCODE_MEDIA_PAUSE))
        // KEYCODE_MEDIA_PLAY_PAUSE is the unlisted case, and both lookups must return null for it.
        assertNull(AudioFocusEvent.getAudioFocusEvent(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
        assertNull(AudioFocusEvent.getAudioFocusEventName(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
    }
}
