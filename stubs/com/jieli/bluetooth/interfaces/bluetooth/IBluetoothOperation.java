// Stand-in for the JieLi RCSP SDK (a device, not served): the Bluetooth link operations.
package com.jieli.bluetooth.interfaces.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.bean.history.HistoryBluetoothDevice;
import com.jieli.bluetooth.interfaces.OnReconnectHistoryRecordListener;

public interface IBluetoothOperation {
    boolean isScanning();

    boolean isConnecting();

    BluetoothDevice getConnectingDevice();

    boolean isConnectedBLEDevice(BluetoothDevice device);

    boolean isConnectedSppDevice(BluetoothDevice device);

    void reconnectHistoryBluetoothDevice(HistoryBluetoothDevice history, long timeout,
            OnReconnectHistoryRecordListener listener);
}
