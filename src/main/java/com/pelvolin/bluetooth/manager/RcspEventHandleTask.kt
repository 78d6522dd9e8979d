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

    /** Reads the device's ADV info; it comes back through onDeviceSettingsInfo. */
    fun getAdvInfo(device: BluetoothDevice?) {
        device ?: return
        controller.getDeviceSettingsInfo(device, null)
    }

    override fun onDeviceSettingsInfo(device: BluetoothDevice?, advInfo: ADVInfoResponse?) {
        device ?: return
        advInfo ?: return
        val deviceMap = HashMap<String, Any?>()
        deviceMap["name"] = device.name
        deviceMap["address"] = device.address

        val keySettings = advInfo.keySettingsList.map {
            hashMapOf<String, Any?>(
                "keyNum" to it.keyNum,
                "action" to it.action,
                "function" to it.function
            )
        }
        val dataMap = HashMap<String, Any?>().apply {
            put("device", deviceMap)
            put("workMode", advInfo.workModel)
            put("keySettings", keySettings)
        }
        channel.invokeMethod("onAdvInfo", dataMap)
    }

    /** The device's EQ, with the keys of configureEqInfo's JSON. */
    override fun onEqChange(device: BluetoothDevice?, eqInfo: EqInfo?) {
        device ?: return
        eqInfo ?: return
        val deviceMap = HashMap<String, Any?>()
        deviceMap["name"] = device.name
        deviceMap["address"] = device.address

        val dataMap = HashMap<String, Any?>().apply {
            put("device", deviceMap)
            put("mode", eqInfo.mode)
            put("value", eqInfo.value.map { it.toInt() })
            put("freqs", eqInfo.freqs.toList())
            put("dynamic", eqInfo.isDynamic)
        }
        channel.invokeMethod("onEqInfo", dataMap)
    }
}
