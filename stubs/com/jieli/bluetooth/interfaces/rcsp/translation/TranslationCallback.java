// Stand-in for the JieLi RCSP SDK (a device, not served): the events of a translation mode.
package com.jieli.bluetooth.interfaces.rcsp.translation;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.bean.translation.AudioData;
import com.jieli.bluetooth.bean.translation.TranslationMode;

public abstract class TranslationCallback {
    public abstract void onReceiveAudioData(BluetoothDevice device, AudioData audioData);

    public abstract void onModeChange(BluetoothDevice device, TranslationMode mode);

    public abstract void onError(BluetoothDevice device, int code, String message);
}
