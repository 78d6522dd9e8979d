/*
 * Bridges a Flutter method channel named "bluetooth_manager" to the RCSP Bluetooth SDK
 * (RCSPController, JL_BluetoothManager) and to an OTAManager. Calls from Dart arrive in
 * onMethodCall and are dispatched by method name. Many of them reply with 0 or -1, and some reply
 * with maps or lists. SDK events travel the other way through channel.invokeMethod, each as a map
 * that carries the device's name and address: bond and connection changes, discoveries,
 * translation mode, audio and errors, and OTA progress. "init" must run before any call that
 * touches btManager, btOp, rcspEventHandleTask or otaManager; before it, those calls throw and the
 * outer catch replies -1. Translation calls also need "initTranslate" to have created
 * translationOp, and decoded audio goes to the device last stored in bluetoothdevide.
 */
package com.pelvolin.bluetoothmanager.plugin

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.jieli.bluetooth.bean.BleScanMessage
import com.jieli.bluetooth.bean.BluetoothOption
import com.jieli.bluetooth.bean.base.BaseError
import com.jieli.bluetooth.bean.base.CommandBase
import com.jieli.bluetooth.bean.base.VoiceMode
import com.jieli.bluetooth.bean.command.custom.CustomCmd
import com.jieli.bluetooth.bean.device.DeviceInfo
import com.jieli.bluetooth.bean.device.alarm.AuditionParam
import com.jieli.bluetooth.bean.device.eq.EqInfo
import com.jieli.bluetooth.bean.history.HistoryBluetoothDevice
import com.jieli.bluetooth.bean.response.ADVInfoResponse
import com.jieli.bluetooth.bean.translation.AudioData
import com.jieli.bluetooth.bean.translation.TranslationMode
import com.jieli.bluetooth.impl.JL_BluetoothManager
import com.jieli.bluetooth.impl.rcsp.RCSPController
import com.jieli.bluetooth.impl.rcsp.RcspOpImpl
import com.jieli.bluetooth.impl.rcsp.translation.TranslationImpl
import com.jieli.bluetooth.interfaces.IActionCallback
import com.jieli.bluetooth.interfaces.OnReconnectHistoryRecordListener
import com.jieli.bluetooth.interfaces.bluetooth.BluetoothCallbackImpl
import com.jieli.bluetooth.interfaces.bluetooth.IBluetoothOperation
import com.jieli.bluetooth.interfaces.bluetooth.RcspCommandCallback
import com.jieli.bluetooth.interfaces.rcsp.callback.BTRcspEventCallback
import com.jieli.bluetooth.interfaces.rcsp.callback.OnRcspActionCallback
import com.jieli.bluetooth.interfaces.rcsp.translation.TranslationCallback
import com.jieli.bluetooth.utils.BluetoothUtil
import com.jieli.bluetooth.utils.CommandBuilder
import com.jieli.bluetooth.utils.JL_Log
import com.jieli.jl_bt_ota.interfaces.BtEventCallback
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback
import com.pelvolin.bluetooth.manager.AITranslationImpl
import com.pelvolin.bluetooth.manager.HistoryDevice
import com.pelvolin.bluetooth.manager.OTAManager
import com.pelvolin.bluetooth.manager.RcspEventHandleTask
import com.pelvolin.bluetooth.manager.ScanDevice
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** BluetoothManagerPlugin */
class BluetoothManager : FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * Created in onAttachedToEngine. Every send* helper and the RcspEventHandleTask built in
     * "init" push their events through this channel.
     */
    private lateinit var channel: MethodChannel

    val tag: String = "BluetoothManagerPlugin"
    private var scanTime = 0

    /**
     * bt manager impl
     */
    private lateinit var btManager: JL_BluetoothManager

    /**
     * bt operation
     */
    private lateinit var btOp: IBluetoothOperation

    /**
     * translation operation
     */
    private var translationOp: TranslationImpl? = null
    /**
     * One decoder instance is shared for the plugin's lifetime. "sendTranslateData" writes encoded
     * audio into it, "initTranslate" attaches the listener that receives the decoded output, and
     * the same instance is passed to TranslationImpl.
     */
    private val mAITranslationImpl = AITranslationImpl()
    private lateinit var rcspEventHandleTask: RcspEventHandleTask
    private lateinit var mContext: Context
    /**
     * Bound to the main looper, so the decoded-audio listener can post its channel calls onto the
     * main thread instead of calling from whatever thread produced the data.
     */
    lateinit var handler: Handler
    /**
     * Holds the device of the latest connection event or received translation audio. The
     * decoded-audio listener reads it to address each onTranslateData event.
     */
    lateinit var bluetoothdevide: BluetoothDevice
    private val EA = 234
    private val EB = 236

    /**
     * Registered with btManager in "init" and removed again in onDetachedFromEngine and onCleared.
     * It turns SDK bond, connection and discovery events into channel events, and it may start an
     * automatic connection.
     */
    private val btCallback = object : BluetoothCallbackImpl() {
        override fun onAdapterStatus(bEnabled: Boolean, bHasBle: Boolean) {

        }

        override fun onBondStatus(device: BluetoothDevice?, status: Int) {
            device?.run {
                // 配对中的状态不上报
                if (status != BluetoothDevice.BOND_BONDING) {
                    sendBondState(this, status)
                }
            }
        }

        // Stores the device before reporting it, so later translation events address this device.
        // Only status 1 is treated as connected; that status also triggers an ADV info request and
        // a device info lookup.
        override fun onConnection(device: BluetoothDevice?, status: Int) {
            super.onConnection(device, status)
            // Events without a device are dropped, so Flutter never receives an onConnection with
            // empty fields from this path.
            device ?: return
            bluetoothdevide = device

            sendConnectState(device, status)

            if (status == 1) {
                rcspEventHandleTask.getAdvInfo(device)

                getDeviceInfo(device)
            }
        }

        @SuppressLint("MissingPermission")
        override fun onDiscovery(device: BluetoothDevice?, bleScanMessage: BleScanMessage?) {
            // Discovery handling has three steps. Nulls, any discovery made during a reconnect,
            // and devices with no name are dropped. Every remaining device is reported to Flutter.
            // A remembered device may then be connected automatically.
            if (device == null || bleScanMessage == null) {
                return
            }
            if (btManager.isReconnecting) return
            if (device.name.isNullOrEmpty()) {
                return
            }

            // The ScanDevice is built only to carry the connection code, which is 0, 1 or 3 as
            // worked out by getDeviceConnection, into the auto-connect test below.
            val scanDevice = ScanDevice(device, bleScanMessage)
            scanDevice.connection = getDeviceConnection(device)
            sendDiscoveryDevices(device, bleScanMessage)

            // All four conditions must hold. For example, a history device seen while another
            // device is in use is reported to Flutter but not connected, and so is one whose code
            // is 3 because it is the device now connecting.
            if (isHistoryDevice(device) //如果发现了历史设备 就自动去连接
                && getUsingDevice() == null //如果没有当前选中设备
                && !btOp.isConnecting
                && scanDevice.connection == 0
            ) { //并且设备状态为未连接
                connectScanDevice(scanDevice.device.address)

            }
        }

        override fun onDiscoveryStatus(bBle: Boolean, bStart: Boolean) {

        }
    }

    /**
     * Compares through btManager.isMatchDevice, unlike getHistoryDevice, which needs the exact
     * address string. Returns false when no records exist or when none of them match.
     */
    private fun isHistoryDevice(device: BluetoothDevice): Boolean {
        val historyDevices = btManager.historyBluetoothDeviceList
        //历史设备列表为空，表示没有历史记录可以连接
        if (historyDevices.isNullOrEmpty()) return false
        for (dev in historyDevices) {
            if (btManager.isMatchDevice(dev.address, device.address)) {
                return true
            }
        }
        return false
    }

    /**
     * 通过设备地址获取对应的历史设备
     */
    fun getHistoryDevice(address: String?): HistoryBluetoothDevice? {
        // Case-sensitive exact match on the address string. Records with a null or empty address
        // are skipped, and a null argument matches no remaining record, so it returns null.
        for (dev in btManager.historyBluetoothDeviceList) {
            if (dev.address.isNullOrEmpty()) continue
            if (dev.address == address) {
                return dev
            }
        }
        return null
    }


    /**
     * Fetches historical device records and returns them as a list of `HistoryDevice` objects.
     *
     * If the Bluetooth is not enabled, an empty list is returned.
     *
     * If `loadConnectionStatus` is true, sets the connection status of each
     * device by calling [getDeviceConnection].
     *
     * @param loadConnectionStatus whether to fetch and set connection status for each device
     * @return a list of historical device records
     */
    fun getHistoryList(loadConnectionStatus: Boolean = true): List<HistoryDevice> {
        val list: MutableList<HistoryDevice> = ArrayList()
        //判断蓝牙是否开启
        if (!BluetoothUtil.isBluetoothEnable()) {
            return list
        }
        btManager.historyBluetoothDeviceList.forEach { bluetoothDevice ->
            val scanDevice = HistoryDevice(bluetoothDevice)
            // Passing false skips one connection lookup per record; "removeHistoryDevice" only
            // needs the stored name and address.
            if (loadConnectionStatus) {
                scanDevice.connection = getDeviceConnection(scanDevice.device)
            }
            list.add(scanDevice)
        }

        return list
    }


    /**
     * Sends "onBondStatus" with a map {device: {name, address}, bond_status}. As in every send*
     * helper below, an exception thrown while sending is printed and not rethrown.
     */
    private fun sendBondState(device: BluetoothDevice, status: Int) {
        try {
            val deviceMap = HashMap<String, Any?>()
            deviceMap["name"] = device.name
            deviceMap["address"] = device.address

            val dataMap = HashMap<String, Any?>()
            dataMap["device"] = deviceMap
            dataMap["bond_status"] = status

            channel.invokeMethod("onBondStatus", dataMap)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A null device is sent with empty name and address strings. For example, status 1 gives
     * connected true and connect_status 1, while any other status gives connected false with the
     * raw status.
     */
    private fun sendConnectState(device: BluetoothDevice?, status: Int) {
        try {
            val deviceMap = HashMap<String, Any?>()
            deviceMap["name"] = device?.name ?: ""
            deviceMap["address"] = device?.address ?: ""
            deviceMap["connected"] = status == 1

            val dataMap = HashMap<String, Any?>().apply {
                put("device", deviceMap)
                put("connect_status", status)
            }
            println("connect_status=====>$status")
            channel.invokeMethod("onConnection", dataMap)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The discovery map is flat, with no nested "device" entry. "connected" is read from btManager
     * at send time, and rssi falls back to 0 when no scan message is given.
     */
    private fun sendDiscoveryDevices(device: BluetoothDevice, bleScanMessage: BleScanMessage?) {
        try {
            val deviceMap = HashMap<String, Any?>()
            deviceMap["name"] = device.name
            deviceMap["address"] = device.address
            deviceMap["connected"] = isConnected(device)
            deviceMap["rssi"] = bleScanMessage?.rssi ?: 0

            channel.invokeMethod("discoveryDevices", deviceMap)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * 判断设备是否处于连接状态
     */

    fun isConnected(device: BluetoothDevice): Boolean {
        return btManager.isConnectedBtDevice(device)
    }

    /**
     * 判断是否已连接BLE
     */
    fun isBleConnected(device: BluetoothDevice): Boolean {
        return btOp.isConnectedBLEDevice(device)
    }

    /**
     * 判断是否已连接SPP
     */
    fun isSppConnected(device: BluetoothDevice): Boolean {
        return btOp.isConnectedSppDevice(device)
    }


    /**
     * Resolves the address and asks btManager to connect. The reply is 0 whether or not the
     * address resolves; the connection outcome reaches Flutter later through onConnection.
     */
    @SuppressLint("MissingPermission")
    fun connectScanDevice(address: String): Int {
        val device = BluetoothUtil.getRemoteDevice(address)
        if (device != null) {
            btManager.connect(device, 1)
        }
        return 0
    }

    /**
     * 断开设备连接
     */
    fun disconnectDevice(mac: String) {
        // An address that BluetoothUtil cannot resolve to a device leaves everything unchanged.
        val device = BluetoothUtil.getRemoteDevice(mac)
        if (null == device) {
            return
        }
        btManager.disconnect(device)
    }

    /**
     * Maps a device to a code: 1 when btManager reports it connected, 3 when it equals btOp's
     * connecting device, and 0 in every other case, including null. A device that is both
     * connected and connecting gets 1, because that check comes first.
     */
    fun getDeviceConnection(device: BluetoothDevice?): Int {
        if (null == device) return 0
        if (isConnected(device)) return 1
        if (BluetoothUtil.deviceEquals(device, btOp.connectingDevice)) {
            return 3
        }
        return 0
    }

    /**
     * 获取连接的设备
     */
    fun getUsingDevice(): BluetoothDevice? {
        return btManager.connectedDevice
    }

    /**
     * 获取设备信息
     */
    fun getDeviceInfo(device: BluetoothDevice?): DeviceInfo? {
        if (device == null) {
            return null
        }
        // The cast requires btManager to be an RcspOpImpl; any other type throws
        // ClassCastException. A null device returns null without touching the SDK.
        return (btManager as RcspOpImpl).getDeviceInfo(device)
    }

    /**
     * 判断是否正在扫描或者正在回连
     */

    fun isScanning(): Boolean {
        // True while either a scan or a history reconnect is running.
        return btOp.isScanning || btManager.isReconnecting
    }

    /**
     * Sends "onOTAStatus" with {device, function, arg}. function names the IUpgradeCallback method
     * that fired, and a null device gives an empty device map.
     */
    private fun sendOTAStatus(
        device: BluetoothDevice?,
        function: String,
        arg: Map<String, Any?>,
    ) {
        try {
            val deviceMap = HashMap<String, Any?>()
            if (device != null) {
                deviceMap["name"] = device.name
            }
            if (device != null) {
                deviceMap["address"] = device.address
            }

            val dataMap = HashMap<String, Any?>().apply {
                put("device", deviceMap)
                put("function", function)
                put("arg", arg)
            }

            channel.invokeMethod("onOTAStatus", dataMap)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sends "onTranslateError" with the SDK code. A null message becomes an empty string and a
     * null device gives an empty device map.
     */
    private fun sendTranslateError(device: BluetoothDevice?, code: Int, message: String?) {
        try {
            val deviceMap = HashMap<String, Any?>()
            if (device != null) {
                deviceMap["name"] = device.name
            }
            if (device != null) {
                deviceMap["address"] = device.address
            }

            val dataMap = HashMap<String, Any?>().apply {
                put("device", deviceMap)
                put("code", code)
                put("message", message ?: "")
            }

            channel.invokeMethod("onTranslateError", dataMap)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Copies the four TranslationMode fields into "onTranslateMode" so Dart can follow what mode,
     * audio type, sample rate and channel the device is in.
     */
    private fun sendTranslateMode(device: BluetoothDevice, mode: TranslationMode) {
        try {
            val deviceMap = HashMap<String, Any?>()
            deviceMap["name"] = device.name
            deviceMap["address"] = device.address

            val dataMap = HashMap<String, Any?>().apply {
                put("device", deviceMap)
                put("mode", mode.mode)
                put("audioType", mode.audioType)
                put("sampleRate", mode.sampleRate)
                put("channel", mode.channel)
            }

            channel.invokeMethod("onTranslateMode", dataMap)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Called from the decoded-audio listener through the main-thread handler. The bytes are sent
     * as a List of numbers, not a typed byte buffer, and dataSource may be null.
     */
    fun sendTranslateData(
        device: BluetoothDevice,
        audioData: ByteArray,
        dataSource: Int? = null
    ) {
        try {
            val deviceMap = HashMap<String, Any?>()
            deviceMap["name"] = device.name
            deviceMap["address"] = device.address

            val dataMap = HashMap<String, Any?>().apply {
                put("device", deviceMap)
                put("audioData", audioData.toList())
                put("dataSource", dataSource)
            }

            channel.invokeMethod("onTranslateData", dataMap)

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Fields missing from the JSON fall back to defaults: mode 0, dynamic false, and empty value
     * and freqs arrays. Input that is not valid JSON is caught and gives null, which is then
     * passed on as the EqInfo.
     */
    private fun parseEqInfo(json: String?): EqInfo? {
        return try {
            // 解析 JSON
            val jsonObj = JSONObject(json)

            // 获取字段
            val mode = jsonObj.optInt("mode", 0)
            val dynamic = jsonObj.optBoolean("dynamic", false)
            val count = jsonObj.optInt("count", 10)

            // 解析 `value` 字段，转换为 byte[]
            val jsonArray = jsonObj.optJSONArray("value")
            val valueArray = parseJsonArrayToByteArray(jsonArray)

            // 解析 `freqs` 字段，转换为 int[]
            val freqArray = jsonObj.optJSONArray("freqs")
            val freqs = parseJsonArrayToIntArray(freqArray)

            // 创建并返回 EqInfo 对象
            EqInfo(mode, valueArray, freqs).apply {
                // 可以根据需要设置动态 EQ 标志
                isDynamic = dynamic
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null // 解析错误时返回 null
        }
    }

    /**
     * Each element keeps only its low 8 bits: 200 becomes -56, 256 becomes 0, and a non-numeric
     * element becomes 0. A null array gives an empty array.
     */
    private fun parseJsonArrayToByteArray(jsonArray: JSONArray?): ByteArray {
        if (jsonArray == null) return byteArrayOf()
        val byteArray = ByteArray(jsonArray.length())
        for (i in 0 until jsonArray.length()) {
            byteArray[i] = jsonArray.optInt(i, 0).toByte()
        }
        return byteArray
    }

    /**
     * Non-numeric elements become 0 through optInt, and a null array gives an empty array.
     */
    private fun parseJsonArrayToIntArray(jsonArray: JSONArray?): IntArray {
        if (jsonArray == null) return intArrayOf()
        val intArray = IntArray(jsonArray.length())
        for (i in 0 until jsonArray.length()) {
            intArray[i] = jsonArray.optInt(i, 0)
        }
        return intArray
    }

    /**
     * Each map must hold Int or null under keyNum, action and function; a value of any other type
     * throws ClassCastException in the cast.
     */
    private fun parseKeySettingsList(keySettingsList: List<Map<String, Any?>>): List<ADVInfoResponse.KeySettings> {
        val list = arrayListOf<ADVInfoResponse.KeySettings>()
        keySettingsList.forEach {
            val keySetting = ADVInfoResponse.KeySettings()
            keySetting.keyNum = it["keyNum"] as Int?
            keySetting.action = it["action"] as Int?
            keySetting.function = it["function"] as Int?
            list.add(keySetting)
        }
        return list
    }

    /**
     * Removes the bluetooth event listener and stops any running scan; btManager must already be
     * initialised.
     */
    fun onCleared() {
        btManager.removeEventListener(btCallback)
        stopScan()
    }


    /**
     * Creates the channel on each attachment and stores the application context. The handler is
     * created only once, so later attachments reuse the same main-thread handler.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel =
                MethodChannel(flutterPluginBinding.binaryMessenger, "bluetooth_manager")
        channel.setMethodCallHandler(this)

        this.mContext = flutterPluginBinding.applicationContext
        if (!::handler.isInitialized) {
            handler = Handler(Looper.getMainLooper())
        }
    }

    /**
     * Every branch must reply through result exactly once per call, except where a callback
     * replies later. Exceptions thrown synchronously in any branch are caught at the bottom and
     * answered with -1.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "init" -> {
                    //强制开启SDK的日志打印
                    JL_Log.configureLog(this.mContext, true, true)
                    // Logging is switched on both for the RCSP SDK and for the separate OTA
                    // library's JL_Log, including log files, before the early return below, so
                    // even a repeated init refreshes it.
                    com.jieli.jl_bt_ota.util.JL_Log.setLog(true)
                    com.jieli.jl_bt_ota.util.JL_Log.setIsSaveLogFile(mContext, true)
                    // A repeated init of this plugin returns here, after the logging setup, so the
                    // SDK listeners below are not registered twice.
                    if (::btManager.isInitialized) {
                        result.success(0)
                        return
                    }

                    // Starts from the SDK defaults and changes only two flags. RCSPController is
                    // initialised with these options only once per process, so a later init cannot
                    // change them.
                    val option = BluetoothOption.createDefaultOption()
                    option.isUseMultiDevice = true //设置支持同时连接多台设备
                    option.isSkipNoNameDev = false //设置不过滤蓝牙设备名为空的设备

                    //初始化RCSPController
                    if (!RCSPController.isInit()) RCSPController.init(this.mContext, option) //初始化SDK

                    //初始化蓝牙相关
                    btManager = RCSPController.getInstance().bluetoothManager //蓝牙管理实例
                    // From here on, btCallback receives events. rcspEventHandleTask is assigned a
                    // few lines later, and btCallback's connection handler reads it.
                    btManager.addEventListener(btCallback) //蓝牙事件监听
                    btOp = btManager.bluetoothOperation //蓝牙操作实例

                    // The task gets the channel so it can report RCSP events, such as ADV info, to
                    // Flutter directly.
                    rcspEventHandleTask =
                            RcspEventHandleTask(channel, RCSPController.getInstance())
                    RCSPController.getInstance().addBTRcspEventCallback(rcspEventHandleTask)

                    // 初始化OTAManager对象
                    otaManager =
                            OTAManager(this.mContext)
                    //注册连接监听
                    otaManager?.registerBluetoothCallback(object : BtEventCallback() {
                        override fun onConnection(device: BluetoothDevice?, status: Int) {
                            super.onConnection(device, status)
                        }

                        override fun onError(error: com.jieli.jl_bt_ota.model.base.BaseError?) {
                            super.onError(error)
                        }

                    })
                    // Replies 0 as soon as listeners are registered; no device work is done here.
                    result.success(0)
                }
                "getPlatformVersion" -> {
                    print("One")
                    result.success("Android ${Build.VERSION.RELEASE}")
                }
                "sendCustomCmd" -> {
                    // Expects a map argument. customCmdByte takes precedence over customCmdText
                    // whenever it is a number, byte array or list.
                    val args: Map<String, Any?> = call.arguments()
                    val cmdBytes = args["customCmdByte"]
                    val cmdText = args["customCmdText"]
                    // A number becomes a one-byte payload and a byte list is sent as it is.
                    // Otherwise the text is encoded as UTF-8, and missing text gives an empty
                    // payload.
                    val cmdPayload = when (cmdBytes) {
                        is Number -> byteArrayOf(cmdBytes.toByte())
                        is ByteArray -> cmdBytes
                        is List<*> -> ByteArray(cmdBytes.size) { (cmdBytes[it] as Number).toByte() }
                        else -> null
                    }
                    val customCmd = if (cmdPayload != null) {
                        // The built command is cast to CustomCmd; the result of buildCustomCmd
                        // must be of that type.
                        CommandBuilder.buildCustomCmd(cmdPayload) as CustomCmd
                    } else {
                        val bytes: ByteArray =
                                (cmdText as? String ?: "").toByteArray()
                        CommandBuilder.buildCustomCmd(bytes) as CustomCmd
                    }

                    // Sent to the SDK's in-use device. The reply waits for the device: a response
                    // status other than 0, or an error, gives -1.
                    RCSPController.getInstance().sendRcspCommand(
                        RCSPController.getInstance().usingDevice, customCmd,
                        object : RcspCommandCallback {
                            override fun onCommandResponse(
                                device: BluetoothDevice?,
                                command: CommandBase<*, *>,
                            ) {
                                if (command.status != 0) {
                                    result.success(-1)
                                } else {
                                    result.success(0)
                                }
                            }

                            override fun onErrCode(device: BluetoothDevice?, error: BaseError?) {
                                result.success(-1)
                            }

                        })
                }
                "setLog" -> {
                    // A missing or null "log" argument turns SDK logging and log files off.
                    val log = call.argument<Boolean>("log") ?: false
                    JL_Log.configureLog(
                        this.mContext, log,
                        log
                    )
                    result.success(0)
                }
                "startScan" -> {
                    // The SDK's scan return value is passed to Flutter unchanged; the duration
                    // defaults to 10000 when "time" is absent.
                    val time = call.argument<Int>("time") ?: 10000
                    result.success(btManager.scan(time))
                }
                "connectDevice" -> {
                    // A missing address gives -1. Otherwise the reply is connectScanDevice's
                    // constant 0.
                    val address = call.argument<String>("address")
                    if (address == null) {
                        result.success(-1)
                        return
                    }
                    result.success(connectScanDevice(address))
                }
                "disconnectDevice" -> {
                    // A device matches only if both its name and its address equal the arguments.
                    // Nameless devices are skipped, so they can never be disconnected through this
                    // call. With no match the reply is -1.
                    btManager.connectedDeviceList.forEach { bluetoothDevice ->
                        if (bluetoothDevice.name.isNullOrEmpty()) return@forEach
                        if (bluetoothDevice.name.isNotEmpty()) {
                            //判断当前连接的设备是否是传入进来的设备，不是的话可以直接return，啥都不需要做
                            if ((bluetoothDevice.name.equals(call.argument<Any>("name")) && bluetoothDevice.address.equals(call.argument<Any>(
                                    "address"
                                )))
                            ) {
                                btManager.disconnect(bluetoothDevice)
                                result.success(0)
                                return
                            }

                        }
                    }
                    result.success(-1)

                }
                "stopPlayAlarmBell" -> {
                    // Acts on the in-use device and replies only when the SDK calls back: 0 on
                    // success, -1 on error.
                    RCSPController.getInstance().stopPlayAlarmBell(
                        RCSPController.getInstance().usingDevice,
                        object : OnRcspActionCallback<Boolean> {
                            override fun onError(p0: BluetoothDevice?, p1: BaseError?) {
                                result.success(-1)
                            }

                            override fun onSuccess(p0: BluetoothDevice?, p1: Boolean?) {
                                result.success(0)
                            }
                        })

                }
                "getAdvInfo" -> {
                    // Replies 0 once the request is issued. The ADV data itself reaches Flutter
                    // through rcspEventHandleTask.
                    rcspEventHandleTask.getAdvInfo(
                        RCSPController.getInstance().usingDevice
                    )
                    result.success(0)
                }
                "getVoiceMode" -> {
                    // The voice mode arrives as a device event, not through the action callback. A
                    // one-shot event listener is therefore registered first; it replies with the
                    // mode map and then removes itself.
                    val rcspOp =
                            RCSPController.getInstance()
                    //添加监听
                    val voiceModeCallback = object : BTRcspEventCallback() {
                        override fun onCurrentVoiceMode(
                            device: BluetoothDevice?,
                            voiceMode: VoiceMode,
                        ) {
                            result.success(
                                mapOf(
                                    "mode" to voiceMode.mode,
                                    "leftMax" to voiceMode.leftMax,
                                    "leftCurVal" to voiceMode.leftCurVal,
                                    "rightMax" to voiceMode.rightMax,
                                    "rightCurVal" to voiceMode.rightCurVal
                                )
                            )
                            rcspOp.removeBTRcspEventCallback(this)
                        }
                    }
                    rcspOp.addBTRcspEventCallback(voiceModeCallback)

                    // 读取当前的设备音量调节模式。
                    rcspOp.getCurrentVoiceMode(
                        rcspOp.usingDevice, object : OnRcspActionCallback<Boolean> {
                            // Nothing is replied here; the value comes later through
                            // onCurrentVoiceMode on the listener registered above.
                            override fun onSuccess(device: BluetoothDevice?, isModify: Boolean?) {
                            }

                            // A failed read sends no voice mode: the listener goes and Flutter
                            // gets -1.
                            override fun onError(device: BluetoothDevice?, error: BaseError?) {
                                rcspOp.removeBTRcspEventCallback(voiceModeCallback)
                                result.success(-1)
                            }
                        })
                }
                "setVoiceMode" -> {
                    val rcspOp =
                            RCSPController.getInstance()
                    // The arguments must be a map. Each field that is missing or not an Int
                    // becomes 0, so an empty map sends a mode with every field 0.
                    val args = call.arguments as Map<String, Any?>
                    val voiceMode = VoiceMode().apply {
                        mode = args["mode"] as? Int ?: 0
                        leftMax = args["leftMax"] as? Int ?: 0
                        leftCurVal = args["leftCurVal"] as? Int ?: 0
                        rightMax = args["rightMax"] as? Int ?: 0
                        rightCurVal = args["rightCurVal"] as? Int ?: 0
                    }

                    rcspOp.setCurrentVoiceMode(
                        rcspOp.usingDevice,
                        voiceMode,
                        object : OnRcspActionCallback<Boolean> {
                            override fun onSuccess(device: BluetoothDevice?, isModify: Boolean?) {
                                result.success(0)
                            }

                            override fun onError(device: BluetoothDevice?, error: BaseError?) {
                                result.success(-1)
                            }

                        })

                }
                "auditionAlarmBell" -> {
                    // Plays the first default alarm bell on the in-use device. Replies 0 right
                    // away, even while a bell-list read is still pending and even when the device
                    // is not connected.
                    try {
                        val device = RCSPController.getInstance().usingDevice
                        if (RCSPController.getInstance().isDeviceConnected(device)) {
                            val deviceInfo = RCSPController.getInstance().deviceInfo
                            // When the bell list has not been loaded yet, it is read first and the
                            // audition starts from the read callback. A failed read does nothing
                            // further.
                            if (deviceInfo.alarmDefaultBells == null) {
                                RCSPController.getInstance().readAlarmDefaultBellList(
                                    device,
                                    object : OnRcspActionCallback<Boolean> {
                                        override fun onSuccess(p0: BluetoothDevice?, p1: Boolean?) {
                                            val deviceInfo =
                                                RCSPController.getInstance().deviceInfo
                                            val deviceAlarmBellList =
                                                deviceInfo.alarmDefaultBells
                                            // type and dev are both set to 0 in this call; cluster
                                            // and name come from the first entry of the default
                                            // bell list.
                                            val auditionParam = AuditionParam()
                                            auditionParam.type =
                                                0.toByte()
                                            auditionParam.dev =
                                                0.toByte()
                                            auditionParam.cluster =
                                                deviceAlarmBellList[0].index
                                            auditionParam.name =
                                                deviceAlarmBellList[0].name
                                            RCSPController.getInstance().auditionAlarmBell(
                                                device,
                                                auditionParam,
                                                null
                                            )
                                        }

                                        override fun onError(p0: BluetoothDevice?, p1: BaseError?) {

                                        }

                                    })
                            } else {
                                // The list is already cached here. An empty list throws at index
                                // 0, and the surrounding catch turns that into -1.
                                val deviceAlarmBellList = deviceInfo.alarmDefaultBells
                                val auditionParam = AuditionParam()
                                auditionParam.type =
                                    0.toByte()
                                auditionParam.dev =
                                    0.toByte()
                                auditionParam.cluster =
                                    deviceAlarmBellList[0].index
                                auditionParam.name =
                                    deviceAlarmBellList[0].name
                                RCSPController.getInstance().auditionAlarmBell(
                                    device,
                                    auditionParam,
                                    null
                                )
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        result.success(-1)
                        return
                    }
                    result.success(0)
                }
                "reconnect" -> {
                    // The lambda's return type is Void?, so it returns null after replying.
                    val address = call.argument<String>("address")
                    reconnectHistory(address) { code ->
                        result.success(code)
                        null
                    }
                }
                "removeHistoryDevice" -> {
                    // Every history record whose name and address both equal the arguments is
                    // removed. The reply is 0 right away, with no wait for the removal result and
                    // whether or not anything matched.
                    val name = call.argument<String>("name")
                    val address = call.argument<String>("address")
                    getHistoryList(false).forEach {
                        val dev = it.history

                        if (dev.name.equals(name) && dev.address.equals(address)) {
                            btManager.removeHistoryDevice(dev, object : IActionCallback<HistoryBluetoothDevice>{
                                override fun onError(p0: BaseError?) {
                                }

                                override fun onSuccess(p0: HistoryBluetoothDevice?) {
                                }

                            })
                        }
                    }
                    result.success(0)
                }
                "clearHistoryDeviceRecord" -> {
                    // Replies 0 once the SDK call returns; no callback is involved.
                    btManager.clearHistoryDeviceRecord()
                    result.success(0)
                }
                "stopScan" -> {
                    // 停止扫描
                    val ret = btManager.stopScan()

                    // The SDK's return code from stopScan is passed to Flutter unchanged.
                    result.success(ret)

                }
                "getDeviceInfo" -> {

                    // Reads the controller's cached DeviceInfo, with no request to the device, and
                    // flattens selected fields into a map.
                    val deviceInfo = RCSPController.getInstance().deviceInfo

                    // 将 DeviceInfo 转换为 Map
                    val deviceMap = HashMap<String, Any>()

                    // 添加字段
                    deviceMap["versionName"] = deviceInfo.versionName
                    deviceMap["versionCode"] = deviceInfo.versionCode
                    deviceMap["protocolVersion"] = deviceInfo.protocolVersion
                    // Colons are stripped and letters lower-cased; for example "AA:BB:CC:DD:EE:FF"
                    // is sent as "aabbccddeeff".
                    deviceMap["edrAddr"] = deviceInfo.edrAddr.replace(":", "").lowercase()
                    deviceMap["bleAddr"] = deviceInfo.bleAddr.replace(":", "").lowercase()
                    deviceMap["edrStatus"] = deviceInfo.edrStatus
                    deviceMap["name"] = deviceInfo.name
                    deviceMap["license"] = deviceInfo.license
                    deviceMap["volume"] = deviceInfo.volume
                    deviceMap["maxVol"] = deviceInfo.maxVol
                    deviceMap["quantity"] = deviceInfo.quantity
                    deviceMap["sdkType"] = deviceInfo.sdkType

                    // 返回 Map 给 Flutter
                    result.success(deviceMap)

                }

                "getConnectedDevice" -> {
                    // The in-use device is listed first, then each device of btManager's connected
                    // list in its order.
                    val lis = arrayListOf<HashMap<String, Any>>()

                    lis += HashMap<String, Any>().apply {
                        put("name", RCSPController.getInstance().usingDevice.name)
                        put("address", RCSPController.getInstance().usingDevice.address)
                    }

                    btManager.connectedDeviceList.forEach {
                        lis += HashMap<String, Any>().apply {
                            put("name", it.name)
                            put("address", it.address)
                        }
                    }
                    result.success(lis)
                }
                "getUsingDevice" -> {
                    // If the SDK returns no in-use device, reading its name throws and the outer
                    // catch replies -1.
                    val usingDeviceMap = HashMap<String, Any>()
                    usingDeviceMap["name"] = RCSPController.getInstance().usingDevice.name
                    usingDeviceMap["address"] = RCSPController.getInstance().usingDevice.address
                    result.success(usingDeviceMap)
                }

                "sendTranslateData" -> {
                    // Audio is accepted only after "initTranslate" has created an initialised
                    // TranslationImpl; before that the reply is -1.
                    if (translationOp?.isInit != true) {
                        result.success(-1)
                        return
                    }

                    val dataArray = call.argument<ByteArray>("audio")
                    // A missing audioType throws on the non-null assertion and the outer catch
                    // replies -1. audioType 4 routes the data with its dataSource to the JLAV2
                    // writer, and any other value goes to the Opus writer.
                    val audioType = call.argument<Int>("audioType")!!
                    val dataSource = call.argument<Int>("dataSource")
                    if (dataArray != null) {
                        if (audioType == 4) {
                            //AI翻译JLAV2.0
                            mAITranslationImpl.writeJLAV2Data(dataSource, dataArray)
                        } else {
                            mAITranslationImpl.writeOpusData(dataArray)
                        }

                        result.success(0)
                    } else {

                        result.success(-1)
                    }


                }
                "initTranslate" -> {
                    // A second call after a successful init replies 0 and does not replace
                    // translationOp or its listener.
                    if (translationOp?.isInit == true) {
                        result.success(0)
                        return
                    }
                    // The listener is attached before TranslationImpl is built, so decoded output
                    // produced during construction already has somewhere to go.
                    mAITranslationImpl.setOnDecodeStreamCallbackListener(object :
                        AITranslationImpl.OnDecodeStreamCallbackListener {
                        override fun onDecodedDataReceived(data: ByteArray, dataSource: Int?) {
                            // 切到主线程把解码数据发给 Flutter
                            handler.post {
                                sendTranslateData(bluetoothdevide, data, dataSource)
                            }
                        }
                    })

                    val rcspOp =
                        RCSPController.getInstance().rcspOp
                    // The reply is deferred to the constructor's callback: 0 on success, -1 on
                    // error.
                    translationOp =
                        TranslationImpl(
                            rcspOp,
                            mAITranslationImpl,
                            object : OnRcspActionCallback<Boolean> {
                                override fun onSuccess(device: BluetoothDevice?, message: Boolean?) {
                                    this@BluetoothManager.let {
                                        // Any exception thrown while replying, for example if this
                                        // result has already been answered, is swallowed so the
                                        // SDK callback does not propagate it.
                                        try {
                                            result.success(
                                                0
                                            )
                                        } catch (e: Exception) {
                                        }

                                    }
                                }

                                override fun onError(device: BluetoothDevice?, error: BaseError?) {
                                    this@BluetoothManager.let {
                                        try {
                                            result.success(-1)
                                        } catch (e: Exception) {
                                        }

                                    }
                                }
                            })


                }
                "enterTranslateMode" -> {
                    // Requires an initialised translationOp; otherwise the reply is -1.
                    if (translationOp?.isInit != true) {
                        result.success(-1)
                        return
                    }
                    // Taken together, the condition holds only when translationOp and its current
                    // mode are present and the mode is not 0. In that case the current mode is
                    // exited first and the new one entered from the exit callback; otherwise the
                    // mode is entered directly.
                    if (translationOp != null && translationOp?.translationMode?.mode != null && (translationOp == null || translationOp?.translationMode == null || translationOp?.translationMode?.mode != 0)) {
                        //当前处于翻译模式时，先退出再以新参数进入
                        translationOp?.let {
                            it.exitMode(object : OnRcspActionCallback<Int> {
                                override fun onSuccess(device: BluetoothDevice?, result1: Int?) {
                                    translationOp?.let {

                                        it.enterMode(
                                            TranslationMode(
                                                call.argument<Int>("mode") ?: 2,
                                                call.argument<Int>("audioType") ?: 2,
                                                1,
                                                16000
                                            ).setRecordingStrategy(
                                                call.argument<Int>("strategy") ?: 0
                                            ), translationCallback
                                        )
                                    }

                                }

                                // The new mode is not entered: Flutter hears of it as a
                                // translation error.
                                override fun onError(device: BluetoothDevice?, error: BaseError?) {
                                    sendTranslateError(device, -1, "exit failed")
                                }
                            })

                        }

                    } else {
                        translationOp?.let {
                            it.enterMode(
                                TranslationMode(
                                    call.argument<Int>("mode") ?: 2,
                                    call.argument<Int>("audioType") ?: 2,
                                    1,
                                    16000
                                ).setRecordingStrategy(call.argument<Int>("strategy") ?: 0),
                                translationCallback
                            )

                        }

                    }

                    // Replies 0 as soon as the enter or exit request is issued. The device's
                    // actual mode change comes back through translationCallback as onTranslateMode
                    // or onTranslateError.
                    result.success(0)
                }

                "exitTranslateMode" -> {

                    if (translationOp?.isInit != true) {
                        result.success(-1)
                        return
                    }

                    // feed is cleared before exiting and set again in either exit callback.
                    feed = false
                    JL_Log.e(tag, "exitTranslateMode${translationOp?.translationMode?.mode}")
                    // Since translationOp is known to be initialised here, exitMode is called
                    // unless the current mode is 0. For example, mode 2 is exited, while mode 0
                    // skips straight to the reply.
                    if (translationOp == null || translationOp?.translationMode == null || translationOp?.translationMode?.mode != 0) {
                        //退出
                        translationOp?.let {
                            it.exitMode(object : OnRcspActionCallback<Int> {
                                override fun onError(device: BluetoothDevice?, error: BaseError?) {
                                    JL_Log.e(tag, "exitTranslateMode退出失败")
                                    error?.let {
                                        try {
                                            if (!feed) feed = true
                                        } catch (e: Exception) {
                                        }
                                        JL_Log.e(tag, "exitTranslateMode退出失败不为空")
                                    } ?: run {
                                        JL_Log.e(tag, "exitTranslateMode退出失败空")
                                    }

                                }

                                override fun onSuccess(device: BluetoothDevice?, result1: Int?) {
                                    try {
                                        if (!feed) feed = true

                                    } catch (e: Exception) {
                                    }
                                }
                            })
                        }

                    }
                    JL_Log.e(tag, "exitTranslateMode退出走到了外面")
                    // Replies 0 whether or not exitMode was called and before its callback runs.
                    result.success(0)
                }
                "setWorkMode" -> {
                    // The argument must be a bare Int, not a map. Only 1 or 2 on a connected
                    // in-use device is sent, as a one-byte value through modifyDeviceSettingsInfo;
                    // every other case replies -1.
                    val rcspOp = RCSPController.getInstance()
                    val device = rcspOp.usingDevice
                    val requestMode = call.arguments as? Int // 获取 Flutter 传递过来的参数
                    requestMode?.let { mode ->
                        // 检查参数是否为 1 或 2，且设备已连接
                        if ((mode == 1 || mode == 2) && device != null && rcspOp.isDeviceConnected(
                                device
                            )
                        ) {
                            // 发送命令到 SDK，使用 OnRcspActionCallback 回调
                            rcspOp.modifyDeviceSettingsInfo(
                                device,
                                5,
                                byteArrayOf(mode.toByte()),
                                object : OnRcspActionCallback<Int> {
                                    override fun onSuccess(device: BluetoothDevice?, data: Int?) {
                                        // The SDK's returned Int is replied as it is; a null value
                                        // becomes -1.
                                        result.success(data ?: -1)
                                    }

                                    override fun onError(
                                        device: BluetoothDevice?,
                                        error: BaseError?
                                    ) {
                                        result.success(-1)
                                    }
                                }
                            )
                        } else {
                            result.success(-1)
                        }
                    } ?: result.success(-1)
                }

                "configureEqInfo" -> {

                    // The arguments' string form is handed to parseEqInfo. If it does not parse, a
                    // null EqInfo is passed to configEqInfo.
                    val json = call.arguments.toString()

                    val eqInfo: EqInfo? = parseEqInfo(json)

                    RCSPController.getInstance()
                        .configEqInfo(
                            RCSPController.getInstance().usingDevice,
                            eqInfo,
                            object : OnRcspActionCallback<Boolean> {
                                override fun onError(p0: BluetoothDevice?, p1: BaseError?) {
                                }

                                override fun onSuccess(p0: BluetoothDevice?, p1: Boolean?) {
                                }

                            })
                    // Replies 0 without waiting; both SDK callbacks are empty, so success or
                    // failure is not reported.
                    result.success(0)

                }
                "getEqInfo" -> {
                    // Uses btManager.connectedDevice rather than the controller's in-use device.
                    // Replies 0 at once, and any EQ data has to reach Flutter through another
                    // path, such as the RCSP event task.
                    RCSPController.getInstance().getEqInfo(
                        btManager.connectedDevice,
                        object : OnRcspActionCallback<Boolean> {
                            override fun onError(p0: BluetoothDevice?, p1: BaseError?) {
                            }

                            override fun onSuccess(p0: BluetoothDevice?, p1: Boolean?) {
                            }

                        })
                    result.success(0)
                }
                "switchConnectedDevice" -> {
                    // Uses the same name-and-address match as "disconnectDevice" and makes the
                    // matched device the current one. Nameless devices are skipped, and no match
                    // replies -1.
                    for (bluetoothDevice in btManager.connectedDeviceList) {
                        if (bluetoothDevice.name.isNullOrEmpty()) continue
                        if (bluetoothDevice.name.isNotEmpty()) {
                            //判断当前连接的设备是否是传入进来的设备，不是的话需要切换设置
                            if ((bluetoothDevice.name.equals(call.argument<Any>("name")) && bluetoothDevice.address.equals(call.argument<Any>(
                                    "address"
                                )))
                            ) {
                                btManager.switchConnectedDevice(bluetoothDevice)
                                result.success(0)
                                return
                            }
                        }
                    }
                    result.success(-1)
                }
                "getHistoryDevice" -> {
                    // Returns an empty list when Bluetooth is off. "connected" is true only for
                    // code 1, so a device still connecting (code 3) is reported as false.
                    val lis = arrayListOf<HashMap<String, Any>>()

                    getHistoryList().forEach {
                        val historyDevice = it.history
                        lis += HashMap<String, Any>().apply {
                            put("name", historyDevice.name)
                            put("address", historyDevice.address)
                            put(
                                "connected",
                                (1 == it.connection)
                            )
                        }
                    }

                    result.success(lis)
                }
                "configureKeySetting" -> {
                    try {
                        // The arguments must be a list of maps. Any exception while parsing or
                        // sending is swallowed, and the reply stays 0.
                        val conf: List<Map<String, Any?>> = call.arguments()
                        val keySettingList = parseKeySettingsList(conf)
                        RCSPController.getInstance()
                            .configKeySettings(
                                RCSPController.getInstance().usingDevice,
                                keySettingList,
                                object : OnRcspActionCallback<Int> {
                                    override fun onError(p0: BluetoothDevice?, p1: BaseError?) {
                                    }

                                    override fun onSuccess(p0: BluetoothDevice?, p1: Int?) {
                                    }
                                })

                    } catch (e: Exception) {
                    }
                    result.success(0)
                }

                "startOTA" -> {
                    // An OTA needs an OTAManager that reports a connected device; otherwise the
                    // reply is -1.
                    if (otaManager == null || otaManager?.isConnectedDevice() != true) {
                        result.success(-1)
                        return
                    }
                    val otaFile = call.argument<String>("otaFile")
                    // A missing otaFile throws on the non-null assertion and the outer catch
                    // replies -1.
                    val file = File(otaFile!!)
                    // The firmware path is set on the manager's options before startOTA, which
                    // reads the upgrade file from there.
                    otaManager?.bluetoothOption?.firmwareFilePath = otaFile
                    //开始升级
                    otaManager?.startOTA(object : IUpgradeCallback {
                        override fun onCancelOTA() {
                            sendOTAStatus(
                                RCSPController.getInstance().usingDevice,
                                "onCancelOTA",
                                HashMap()
                            )
                        }

                        override fun onError(error: com.jieli.jl_bt_ota.model.base.BaseError?) {
                            val info = HashMap<String, Any?>()
                            info["ota_error_msg"] = error?.message ?: ""
                            info["ota_error_code"] = error?.code ?: 0
                            sendOTAStatus(
                                RCSPController.getInstance().usingDevice,
                                "onError",
                                info
                            )
                        }

                        override fun onNeedReconnect(address: String?, needAuth: Boolean) {
                            val info = HashMap<String, Any?>()
                            info["ota_recoonect_type"] = address ?: ""
                            info["ota_reconnect"] = needAuth
                            sendOTAStatus(
                                RCSPController.getInstance().usingDevice,
                                "onNeedReconnect",
                                info
                            )
                        }

                        override fun onProgress(type: Int, progress: Float) {
                            val info = HashMap<String, Any?>()
                            // The int key carries the progress type and the float key the progress
                            // value.
                            info["ota_progress_int"] = type
                            info["ota_progress_float"] = progress
                            sendOTAStatus(
                                RCSPController.getInstance().usingDevice,
                                "onProgress",
                                info
                            )
                        }

                        override fun onStartOTA() {
                            sendOTAStatus(
                                RCSPController.getInstance().usingDevice,
                                "onStartOTA",
                                HashMap()
                            )
                        }

                        override fun onStopOTA() {
                            sendOTAStatus(
                                RCSPController.getInstance().usingDevice,
                                "onStopOTA",
                                HashMap()
                            )
                        }

                    })
                    // Replies 0 once the upgrade has been started; its progress and outcome arrive
                    // only as onOTAStatus events.
                    result.success(0)

                }

                else -> {
                    print("Unknown number")
                    // Any unknown method name is answered as not implemented rather than with -1.
                    result.notImplemented()
                }

            }
        } catch (e: Exception) {
            // Catches only exceptions thrown synchronously in a branch; exceptions inside SDK
            // callbacks that run later do not reach this catch.
            e.printStackTrace()
            result.success(-1)
        }

    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The channel handler is cleared and the listeners added in init, which hold this
        // channel, are removed. The SDK stays initialised; the next engine's plugin adds its own.
        channel.setMethodCallHandler(null)
        if (::rcspEventHandleTask.isInitialized) {
            btManager.removeEventListener(btCallback)
            RCSPController.getInstance().removeBTRcspEventCallback(rcspEventHandleTask)
        }
    }

    /**
     * Uses a fixed duration of 10000 and returns true only when the SDK's scan returns 0.
     */
    fun startScan(): Boolean {
        scanTime++
        return (btManager.scan(10000) == 0)
    }

    /**
     * Returns the SDK's stop code unchanged.
     */
    fun stopScan(): Int {
        return btManager.stopScan()
    }

    /**
     * 重连历史设备的方法
     *
     * @param address 表示历史设备的地址
     * @param onResult 表示处理重连结果的回调函数
     */
    fun reconnectHistory(address: String?, onResult: ((Int) -> Void?)?) {
        // The history record is looked up by exact address. With a record and a resolvable
        // address, scanning stops first and the reconnect runs with timeout 40000; the listener
        // reports 0 on success and -1 on failure. With no matching record the result is -1 right
        // away.
        getHistoryDevice(address)?.let {
            if (BluetoothUtil.getRemoteDevice(address) != null) {
                stopScan()
                btOp.reconnectHistoryBluetoothDevice(
                    it,
                    40000, object : OnReconnectHistoryRecordListener {
                        override fun onSuccess(history: HistoryBluetoothDevice?) {
                            onResult?.invoke(0)
                        }

                        override fun onFailed(history: HistoryBluetoothDevice?, error: BaseError?) {
                            onResult?.invoke(-1)
                        }
                    }
                )
            }
            return
        }
        onResult?.invoke(-1)
    }


    /**
     * Created in "init"; "startOTA" refuses to run while it is null or reports no connected
     * device.
     */
    private var otaManager: OTAManager? = null

    private var traslateInit = -1

    /**
     * Passed to every enterMode call. It records the audio's device for addressing decoded data
     * and forwards mode changes and errors to Flutter.
     */
    private val translationCallback: TranslationCallback =
        object : TranslationCallback() {
            override fun onReceiveAudioData(device: BluetoothDevice, audioData: AudioData) {
                // Only the device is recorded here; the audio bytes reach Flutter through the
                // decoder listener set in "initTranslate".
                bluetoothdevide = device
            }

            override fun onModeChange(device: BluetoothDevice, mode: TranslationMode) {
                JL_Log.d(tag, "onModeChange by Device", "device : $device, $mode")
                sendTranslateMode(device, mode)
            }

            override fun onError(device: BluetoothDevice?, code: Int, message: String?) {
                sendTranslateError(device, code, message)
            }
        }

    /**
     * Cleared when "exitTranslateMode" starts and set once either exit callback returns.
     */
    private var feed = false
}
