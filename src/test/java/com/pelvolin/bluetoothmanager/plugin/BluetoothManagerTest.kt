/*
 * Robolectric tests of the BluetoothManager plugin on the bluetooth_manager method channel. Before
 * each test the RCSPController singleton is cleared, Bluetooth permissions are granted, and the
 * shadow adapter is enabled with two bonded devices, a and b; then a fresh plugin is attached and
 * init is called. Method calls answer 0 on success and -1 when no device is connected or the
 * target is unknown. Their outcomes arrive as events on the same channel, which the tests poll
 * with waitUntil or awaitEvent using the t timeout. Most device calls act on the using device,
 * which switchConnectedDevice changes.
 */
package com.pelvolin.bluetoothmanager.plugin

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import com.jieli.bluetooth.impl.rcsp.RCSPController
import com.pelvolin.voice.Engine
import com.telvotor.audioassistant.DartSide
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BluetoothManagerTest {
    private val ch = "bluetooth_manager"
    /**
     * Timeout in milliseconds for every wait on an event.
     */
    private val t = 10_000L
    private lateinit var dart: DartSide
    /**
     * a and b are the two bonded shadow devices set up in init.
     */
    private lateinit var a: BluetoothDevice
    private lateinit var b: BluetoothDevice

    @Before
    fun init() {
        // The SDK is one per process: each test starts with a new one.
        RCSPController::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val app = RuntimeEnvironment.getApplication()
        // Both the connect and the scan permission are granted, so permission checks do not block
        // any call under test.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        // The addresses differ only in the last byte; the names are what the scan assertions
        // match.
        a = adapter.getRemoteDevice("00:11:22:33:44:0A").also { shadowOf(it).setName("Buds A") }
        b = adapter.getRemoteDevice("00:11:22:33:44:0B").also { shadowOf(it).setName("Buds B") }
        shadowOf(adapter).setBondedDevices(setOf(a, b))
        dart = DartSide.attach(BluetoothManager())
        assertEquals(0, call("init"))
    }

    private fun call(method: String, args: Any? = null) = dart.success(ch, method, args)

    /**
     * The name and address map is the device shape the plugin takes as an argument and returns in
     * replies.
     */
    private fun dev(d: BluetoothDevice) = mapOf("name" to d.name, "address" to d.address)

    private fun map(e: DartSide.Event) = e.arguments as Map<*, *>

    /**
     * Passes once any onConnection event, old or new, has the given status for this device's
     * address.
     */
    private fun awaitConnection(d: BluetoothDevice, status: Int) = assertTrue(dart.waitUntil({
        dart.events(ch, "onConnection").any {
            map(it)["connect_status"] == status && (map(it)["device"] as Map<*, *>)["address"] == d.address
        }
    }, t))

    private fun connect(d: BluetoothDevice) {
        assertEquals(0, call("connectDevice", mapOf("address" to d.address)))
        awaitConnection(d, 1)
    }

    private fun history() = call("getHistoryDevice") as List<*>

    @Test
    fun scanFindsTheDevicesAndConnectDisconnectReportOnConnection() {
        // A second init on the same plugin still returns 0.
        assertEquals(0, call("init"))
        // A new engine in the same process: its plugin is set up though the SDK already is.
        dart.engine.destroy()
        dart = DartSide.attach(BluetoothManager())
        assertEquals(0, call("init"))
        // A 60 s scan window, which stopScan ends early below.
        assertEquals(0, call("startScan", mapOf("time" to 60_000)))
        // Exactly two discovery events, one for each bonded device.
        assertTrue(dart.waitUntil({ dart.events(ch, "discoveryDevices").size == 2 }, t))
        val found = dart.events(ch, "discoveryDevices").map { map(it) }
        assertEquals(setOf("Buds A", "Buds B"), found.map { it["name"] }.toSet())
        assertTrue(found.all { it["connected"] == false && (it["rssi"] as Int) < 0 })
        assertEquals(0, call("stopScan"))

        connect(a)
        // A status 3 event for a is expected after status 1.
        awaitConnection(a, 3)
        assertEquals(0, call("disconnectDevice", dev(a)))
        awaitConnection(a, 0)
        // A second disconnect of the same device fails with -1.
        assertEquals(-1, call("disconnectDevice", dev(a)))
    }

    @Test
    fun historyListsReconnectsRemovesClearsAndAutoConnectsOnScan() {
        connect(a)
        call("disconnectDevice", dev(a))
        awaitConnection(a, 0)
        // A history entry is the device map plus a connected flag.
        assertEquals(listOf(dev(a) + ("connected" to false)), history())
        assertEquals(0, call("reconnect", mapOf("address" to a.address)))
        assertEquals(true, (history()[0] as Map<*, *>)["connected"])
        // This address is neither bonded nor in history.
        assertEquals(-1, call("reconnect", mapOf("address" to "00:11:22:33:44:0C")))

        call("disconnectDevice", dev(a))
        awaitConnection(a, 0)
        // Clearing the events means the status 1 wait matches only the connection that startScan
        // brings about.
        dart.events.clear()
        call("startScan")
        awaitConnection(a, 1)
        call("stopScan")

        assertEquals(0, call("removeHistoryDevice", dev(a)))
        // Removal shows up in history asynchronously, so the test polls for it.
        assertTrue(dart.waitUntil({ history().isEmpty() }, t))
        connect(b)
        assertEquals(1, history().size)
        assertEquals(0, call("clearHistoryDeviceRecord"))
        assertEquals(0, history().size)
    }

    @Test
    fun connectedUsingSwitchDeviceInfoAndAdvInfo() {
        // With no device connected, both queries return -1.
        assertEquals(-1, call("getConnectedDevice"))
        assertEquals(-1, call("getDeviceInfo"))
        connect(a)
        connect(b)
        // Connecting b does not change the using device; it stays a.
        assertEquals(dev(a), call("getUsingDevice"))
        assertEquals(listOf(dev(a), dev(a), dev(b)), call("getConnectedDevice"))
        assertEquals(0, call("switchConnectedDevice", dev(b)))
        assertEquals(dev(b), call("getUsingDevice"))
        // Switching to a device that is not connected fails.
        assertEquals(-1, call("switchConnectedDevice", mapOf("name" to "Buds C", "address" to "00:11:22:33:44:0C")))

        val info = call("getDeviceInfo") as Map<*, *>
        assertEquals("Buds B", info["name"])
        // edrAddr is the address in lower case without colons: 00:11:22:33:44:0B gives
        // 00112233440b.
        assertEquals("00112233440b", info["edrAddr"])

        // Clearing first makes awaitEvent return only the reply to this getAdvInfo call.
        dart.events.clear()
        assertEquals(0, call("getAdvInfo"))
        assertEquals(dev(b), map(dart.awaitEvent(ch, "onAdvInfo", t))["device"])
    }

    @Test
    fun settingsAreWrittenToTheUsingDeviceAndReadBack() {
        // Each setting call returns -1 until a device is connected.
        assertEquals(-1, call("setWorkMode", 1))
        assertEquals(-1, call("stopPlayAlarmBell"))
        assertEquals(-1, call("sendCustomCmd", mapOf("customCmdText" to "hi")))
        assertEquals(-1, call("getVoiceMode"))
        connect(a)

        val voice = mapOf("mode" to 2, "leftMax" to 10, "leftCurVal" to 4, "rightMax" to 10, "rightCurVal" to 6)
        assertEquals(0, call("setVoiceMode", voice))
        assertEquals(voice, call("getVoiceMode"))

        assertEquals(0, call("setWorkMode", 2))
        // Work mode 2 is accepted here but 3 is not.
        assertEquals(-1, call("setWorkMode", 3))
        assertEquals(0, call("configureKeySetting", listOf(mapOf("keyNum" to 1, "action" to 2, "function" to 5))))
        dart.events.clear()
        call("getAdvInfo")
        val adv = map(dart.awaitEvent(ch, "onAdvInfo", t))
        assertEquals(2, adv["workMode"])
        assertEquals(listOf(mapOf("keyNum" to 1, "action" to 2, "function" to 5)), adv["keySettings"])

        // Each device keeps its own EQ; getEqInfo reads the using device's back as onEqInfo.
        assertEquals(0, call("configureEqInfo", """{"mode":6,"value":[3,-2,0,4],"freqs":[31,62,125,250],"dynamic":false}"""))
        connect(b)
        assertEquals(0, call("switchConnectedDevice", dev(b)))
        assertEquals(0, call("configureEqInfo", """{"mode":2,"dynamic":true,"value":[1,200],"freqs":[100,1000]}"""))
        val eqA = mapOf("mode" to 6, "value" to listOf(3, -2, 0, 4), "freqs" to listOf(31, 62, 125, 250), "dynamic" to false)
        // b's gain of 200 reads back as -56, which is 200 − 256, the value as a signed byte.
        val eqB = mapOf("mode" to 2, "value" to listOf(1, -56), "freqs" to listOf(100, 1000), "dynamic" to true)
        // b is checked first, then a, with a switch before each read, so each EQ must come from
        // its own device.
        for ((d, eq) in listOf(b to eqB, a to eqA)) {
            assertEquals(0, call("switchConnectedDevice", dev(d)))
            dart.events.clear()
            assertEquals(0, call("getEqInfo"))
            assertEquals(eq + ("device" to dev(d)), map(dart.awaitEvent(ch, "onEqInfo", t)))
        }

        assertEquals(0, call("sendCustomCmd", mapOf("customCmdText" to "hi")))
        // customCmdByte is accepted as an Int, a ByteArray or a List.
        for (cmd in listOf(7, byteArrayOf(1, 2), listOf(1, 2))) assertEquals(0, call("sendCustomCmd", mapOf("customCmdByte" to cmd)))
        // A map with neither customCmdText nor customCmdByte fails.
        assertEquals(-1, call("sendCustomCmd", mapOf<String, Any>()))
        assertEquals(0, call("auditionAlarmBell"))
        assertEquals(0, call("stopPlayAlarmBell"))
    }

    @Test
    fun translationLoopsOpusBackAsPcm() {
        // 1920 bytes with every even byte zero and every odd byte stepping through -16..15, each
        // value kept for 8 bytes.
        val pcm = ByteArray(1920) { i -> if (i % 2 == 1) ((i / 16) % 32 - 16).toByte() else 0 }
        val send = mapOf("audio" to Engine.encode(pcm), "audioType" to 2)
        // Translation calls return -1 before a device is connected.
        assertEquals(-1, call("sendTranslateData", send))
        assertEquals(-1, call("enterTranslateMode", mapOf("mode" to 1)))
        assertEquals(-1, call("exitTranslateMode"))
        connect(a)
        assertEquals(0, call("initTranslate"))

        assertEquals(0, call("enterTranslateMode", mapOf("mode" to 1, "audioType" to 2)))
        assertEquals(1, map(dart.awaitEvent(ch, "onTranslateMode", t))["mode"])
        assertEquals(0, call("sendTranslateData", send))
        val data = map(dart.awaitEvent(ch, "onTranslateData", t))
        // The looped-back audio has as many entries as the original PCM has bytes, 1920.
        assertEquals(pcm.size, (data["audioData"] as List<*>).size)
        assertEquals(null, data["dataSource"])
        // A dataSource sent with the data is echoed in the next onTranslateData event.
        call("sendTranslateData", send + mapOf("audioType" to 4, "dataSource" to 1))
        assertTrue(dart.waitUntil({ dart.events(ch, "onTranslateData").size == 2 }, t))
        assertEquals(1, map(dart.events(ch, "onTranslateData")[1])["dataSource"])

        dart.events.clear()
        assertEquals(0, call("exitTranslateMode"))
        assertEquals(0, map(dart.awaitEvent(ch, "onTranslateMode", t))["mode"])
        call("sendTranslateData", send)
        // After the translate mode is left, sent data is answered with onTranslateError.
        dart.awaitEvent(ch, "onTranslateError", t)
    }

    @Test
    fun startOtaReportsProgressOrTheMissingFile() {
        // A 10,000-byte firmware file written into the app cache.
        val fw = File(RuntimeEnvironment.getApplication().cacheDir, "fw.ufw").apply { writeBytes(ByteArray(10_000) { it.toByte() }) }
        // OTA returns -1 while no device is connected.
        assertEquals(-1, call("startOTA", mapOf("otaFile" to fw.path)))
        connect(a)
        assertEquals(0, call("startOTA", mapOf("otaFile" to fw.path)))
        // The result of this wait is not asserted; the exact status list below fails if onStopOTA
        // never arrives.
        dart.waitUntil({ dart.events(ch, "onOTAStatus").any { map(it)["function"] == "onStopOTA" } }, t)
        val status = dart.events(ch, "onOTAStatus").map { map(it) }
        assertEquals(listOf("onStartOTA", "onProgress", "onProgress", "onProgress", "onStopOTA"), status.map { it["function"] })
        // status[3] is the third onProgress, which reports 100 percent.
        assertEquals(100f, (status[3]["arg"] as Map<*, *>)["ota_progress_float"])

        dart.events.clear()
        // A missing file is still accepted with 0; the failure comes back as an onError status
        // event.
        assertEquals(0, call("startOTA", mapOf("otaFile" to fw.path + ".missing")))
        assertEquals("onError", map(dart.awaitEvent(ch, "onOTAStatus", t))["function"])
    }
}
