// Stand-in for the JieLi RCSP SDK (a device, not served): the Bluetooth events (adapter, bond, connection, scan); 1 connected, 3 connecting, 0 not.
package com.jieli.bluetooth.interfaces.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.bean.BleScanMessage;

public class BluetoothCallbackImpl {
    public void onAdapterStatus(boolean bEnabled, boolean bHasBle) {
    }

    public void onBondStatus(BluetoothDevice device, int status) {
    }

    public void onConnection(BluetoothDevice device, int status) {
    }

    public void onDiscovery(BluetoothDevice device, BleScanMessage bleScanMessage) {
    }

    public void onDiscoveryStatus(boolean bBle, boolean bStart) {
    }
}
