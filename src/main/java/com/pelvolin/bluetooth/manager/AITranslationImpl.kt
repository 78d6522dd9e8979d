package com.pelvolin.bluetooth.manager

import android.bluetooth.BluetoothDevice
import com.jieli.bluetooth.bean.translation.AudioData
import com.jieli.bluetooth.impl.rcsp.translation.TranslationImpl
import com.jieli.bluetooth.interfaces.rcsp.translation.ITranslationHandler
import com.pelvolin.voice.Engine

/**
 * The translation audio handler: audio the earbuds record is decoded from Opus for the listener,
 * and what the app writes goes to the earbuds.
 */
class AITranslationImpl : ITranslationHandler {

    interface OnDecodeStreamCallbackListener {
        fun onDecodedDataReceived(data: ByteArray, dataSource: Int?)
    }

    private var listener: OnDecodeStreamCallbackListener? = null
    private var translation: TranslationImpl? = null

    fun setOnDecodeStreamCallbackListener(listener: OnDecodeStreamCallbackListener?) {
        this.listener = listener
    }

    /** Opus audio (Engine's packets) for the earbuds. */
    fun writeOpusData(data: ByteArray) {
        translation?.writeAudio(AudioData(data, null))
    }

    /** JLAV2 audio: Opus packets of one source (dataSource). */
    fun writeJLAV2Data(dataSource: Int?, data: ByteArray) {
        translation?.writeAudio(AudioData(data, dataSource))
    }

    override fun onInit(translation: TranslationImpl) {
        this.translation = translation
    }

    override fun onReceiveAudio(device: BluetoothDevice, audioData: AudioData) {
        val pcm = try {
            Engine.decode(audioData.data)
        } catch (e: IllegalArgumentException) {
            // A block that is not Opus is dropped.
            return
        }
        listener?.onDecodedDataReceived(pcm, audioData.dataSource)
    }
}
