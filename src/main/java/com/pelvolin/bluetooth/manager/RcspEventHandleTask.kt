package com.pelvolin.bluetooth.manager

import android.bluetooth.BluetoothDevice
import com.jieli.bluetooth.bean.device.eq.EqInfo
import com.jieli.bluetooth.bean.response.ADVInfoResponse
import com.jieli.bluetooth.impl.rcsp.RCSPController
import com.jieli.bluetooth.interfaces.rcsp.callback.BTRcspEventCallback
import io.flutter.plugin.common.MethodChannel

/**
 * The plugin's RCSP event callback: sends the devices' ADV info to Flutter as onAdvInfo, and
 * their EQ as onEqInfo.
 */
class RcspEventHandleTask(
    private val channel: MethodChannel,
    private val controller: RCSPController,
) : BTRcspEventCallback() {

    /** The device as both events carry it: name and address. */
    private fun deviceMap(device: BluetoothDevice) =
        hashMapOf<String, Any?>("name" to device.name, "address" to device.address)

    /** Reads the device's ADV info; it comes back through onDeviceSettingsInfo. */
    fun getAdvInfo(device: BluetoothDevice?) {
        device ?: return
        controller.getDeviceSettingsInfo(device, null)
    }

    override fun onDeviceSettingsInfo(device: BluetoothDevice?, advInfo: ADVInfoResponse?) {
        device ?: return
        advInfo ?: return
        val keySettings = advInfo.keySettingsList.map {
            hashMapOf<String, Any?>(
                "keyNum" to it.keyNum,
                "action" to it.action,
                "function" to it.function
            )
        }
        val dataMap = HashMap<String, Any?>().apply {
            put("device", deviceMap(device))
            put("workMode", advInfo.workModel)
            put("keySettings", keySettings)
        }
        channel.invokeMethod("onAdvInfo", dataMap)
    }

    /** The device's EQ, with the keys of configureEqInfo's JSON. */
    override fun onEqChange(device: BluetoothDevice?, eqInfo: EqInfo?) {
        device ?: return
        eqInfo ?: return
        val dataMap = HashMap<String, Any?>().apply {
            put("device", deviceMap(device))
            put("mode", eqInfo.mode)
            put("value", eqInfo.value.map { it.toInt() })
            put("freqs", eqInfo.freqs.toList())
            put("dynamic", eqInfo.isDynamic)
        }
        channel.invokeMethod("onEqInfo", dataMap)
    }
}
