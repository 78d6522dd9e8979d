// Stand-in for the JieLi RCSP SDK (a device, not served): the app's handler of translation audio.
package com.jieli.bluetooth.interfaces.rcsp.translation;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.bean.translation.AudioData;
import com.jieli.bluetooth.impl.rcsp.translation.TranslationImpl;

public interface ITranslationHandler {
    /** The translation is ready: the handler writes the app's audio to the device through it. */
    void onInit(TranslationImpl translation);

    /** Audio the device recorded. */
    void onReceiveAudio(BluetoothDevice device, AudioData audioData);
}
