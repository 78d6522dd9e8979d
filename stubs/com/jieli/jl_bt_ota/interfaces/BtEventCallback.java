// Stand-in for the JieLi OTA SDK (a device, not served): the OTA side's connection and error events.
package com.jieli.jl_bt_ota.interfaces;

import android.bluetooth.BluetoothDevice;

import com.jieli.jl_bt_ota.model.base.BaseError;

public class BtEventCallback {
    public void onConnection(BluetoothDevice device, int status) {
    }

    public void onError(BaseError error) {
    }
}
