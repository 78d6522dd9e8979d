package com.melleria.plugin.native_handler.audio_focus

/** Told of focus changes (hasFocus false on a loss) and, optionally, of headset button presses. */
fun interface OnMediaButtonListener {
    fun onAudioFocusChange(focusState: Int, hasFocus: Boolean): Any?

    fun onMediaButtonEvent(btnName: String) {}
}
