package com.pelvolin.bluetooth.manager

import android.bluetooth.BluetoothDevice
import com.jieli.bluetooth.bean.history.HistoryBluetoothDevice
import com.jieli.bluetooth.utils.BluetoothUtil

/** A device from the SDK's history; connection: 0 not connected, 1 connected, 3 connecting. */
class HistoryDevice(val history: HistoryBluetoothDevice) {
    val device: BluetoothDevice? = BluetoothUtil.getRemoteDevice(history.address)
    var connection = 0
}
