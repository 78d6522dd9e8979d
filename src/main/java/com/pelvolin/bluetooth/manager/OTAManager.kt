package com.pelvolin.bluetooth.manager

import android.content.Context
import com.jieli.bluetooth.impl.rcsp.RCSPController
import com.jieli.jl_bt_ota.impl.BluetoothOTAManager

/** The OTA SDK's manager for this app: the device to upgrade is the RCSP using device. */
class OTAManager(context: Context) : BluetoothOTAManager(context) {

    override fun isConnectedDevice(): Boolean {
        val controller = RCSPController.getInstance() ?: return false
        return controller.isDeviceConnected(controller.usingDevice)
    }
}
