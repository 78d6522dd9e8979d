// Stand-in for the JieLi RCSP SDK (a device, not served): what a device reports over RCSP.
package com.jieli.bluetooth.interfaces.rcsp.callback;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.bean.base.VoiceMode;
import com.jieli.bluetooth.bean.device.eq.EqInfo;
import com.jieli.bluetooth.bean.response.ADVInfoResponse;

public class BTRcspEventCallback {
    public void onCurrentVoiceMode(BluetoothDevice device, VoiceMode voiceMode) {
    }

    public void onEqChange(BluetoothDevice device, EqInfo eqInfo) {
    }

    public void onDeviceSettingsInfo(BluetoothDevice device, ADVInfoResponse advInfo) {
    }
}
