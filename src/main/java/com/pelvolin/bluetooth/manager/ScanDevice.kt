package com.pelvolin.bluetooth.manager

import android.bluetooth.BluetoothDevice
import com.jieli.bluetooth.bean.BleScanMessage

/** A device found by a scan; connection: 0 not connected, 1 connected, 3 connecting. */
class ScanDevice(val device: BluetoothDevice, val bleScanMessage: BleScanMessage) {
    var connection = 0
}
