package com.melleria.plugin.native_handler.utils

import android.media.audiofx.AcousticEchoCanceler

/** Android's acoustic echo canceller, on one audio session at a time. */
object AecEffect {
    private var canceler: AcousticEchoCanceler? = null

    @JvmStatic
    fun isAvailable(): Boolean = AcousticEchoCanceler.isAvailable()

    @JvmStatic
    fun initVoiceEnhance(audioSessionId: Int) {
        releaseVoiceEnhance()
        canceler = (AcousticEchoCanceler.create(audioSessionId)
            ?: throw IllegalStateException("No echo canceller for session $audioSessionId"))
            .apply { enabled = true }
    }

    @JvmStatic
    fun releaseVoiceEnhance() {
        canceler?.release()
        canceler = null
    }
}
