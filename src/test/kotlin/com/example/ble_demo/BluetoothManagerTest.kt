/*
 * Tests BluetoothManager, and the scan filtering of BluetoothViewModel, under Robolectric,
 * advancing the main looper by hand so that timed steps can be checked at exact points: the
 * discovery delay, retries and timeouts, the version query and the factory-reset disconnect. Each
 * test builds a fresh manager. Most first call connect, which sets the shared gatt and notify
 * fields that receive later writes through, so receive only works after connect. Outgoing commands
 * are read back from the manager's ASCII record through sent, and device replies are injected as
 * notifications on the notify characteristic.
 */
package com.example.ble_demo

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.ble_demo.ble.BleConstants
import com.example.ble_demo.ble.BleDevice
import com.example.ble_demo.ble.ConnectionState
import com.example.ble_demo.model.BatteryType
import com.example.ble_demo.model.SystemVoltage
import com.example.ble_demo.utils.BatteryConfigPresets
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Drives BluetoothManager through Robolectric's Bluetooth shadows: the shadow GATT answers MTU,
 * discovery, descriptor and characteristic writes at once, and replies from the device are handed
 * to the manager's GATT callback as notifications.
 */
@RunWith(AndroidJUnit4::class)
class BluetoothManagerTest {
    /**
     * One application context serves every test and every manager or view model built from it.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The adapter comes from the system service, so shadowOf(adapter) in setUp changes the same
     * adapter the manager sees.
     */
    private val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as android.bluetooth.BluetoothManager).adapter
    /**
     * Both fields are lateinit and set only by connect; using them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var gatt: BluetoothGatt
    private lateinit var notify: BluetoothGattCharacteristic

    /**
     * Runs before each test, granting both runtime Bluetooth permissions and turning the shadow
     * adapter on.
     */
    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
    }

    /**
     * idleFor runs every main-looper task due within ms; with the default 0 only tasks already due
     * run, and delayed ones wait until a later call advances the clock far enough.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)

    /**
     * The name is set on the shadow because scan filtering and BleDevice use it, while
     * getRemoteDevice only takes the address.
     */
    private fun device(name: String, address: String): BluetoothDevice =
        adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) }

    /** Commands the manager has written, in order, as its own ASCII record shows them. */
    private fun sent(manager: BluetoothManager) = manager.asciiData.value
        .filter { it.startsWith("→") }.map { it.substringAfter("] ") }

    /**
     * Appends CRLF as the frame terminator, then calls the two-argument callback directly; the
     * final idle lets any work the manager posts from the callback finish before the test asserts.
     */
    private fun receive(manager: BluetoothManager, frame: String) {
        @Suppress("DEPRECATION")
        notify.value = "$frame\r\n".toByteArray()
        @Suppress("DEPRECATION")
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, notify)
        idle()
    }

    /** Connects to a stand-in with service FFFA (write FFFB, notify FFFC + CCCD) up to CONNECTED. */
    private fun connect(manager: BluetoothManager, settle: Boolean = true) {
        // getLastConnectedAddress is later expected to return this address.
        val device = device("BSM-01", "00:11:22:33:44:55")
        manager.connectToDevice(BleDevice("BSM-01", device.address, -50, device))
        // The gatt recorded last on the shadow device is the one this connectToDevice call opened.
        gatt = shadowOf(device).bluetoothGatts.last()
        val service = BluetoothGattService(BleConstants.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(
            BluetoothGattCharacteristic(BleConstants.WRITE_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, 0)
        )
        notify = BluetoothGattCharacteristic(BleConstants.NOTIFY_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        notify.addDescriptor(
            BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE)
        )
        service.addCharacteristic(notify)
        // Discovery can only find the service after it is registered here, and enabling
        // notification on notify only works once it is allowed on the line after.
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt).allowCharacteristicNotification(notify)
        // This connection change starts the manager's setup; with settle false nothing after it
        // has run yet, which the ordering test relies on.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        if (settle) idle(300)
    }

    @Test
    fun scanResultNamedBsmReachesFilteredDevices() {
        val viewModel = BluetoothViewModel(app)
        // The collector gives filteredDevices a subscriber while the scan results arrive and is
        // cancelled at the end of the test.
        val collector = CoroutineScope(Dispatchers.Main).launch { viewModel.filteredDevices.collect {} }
        // The shadow scanner hands the results it holds to each scan that starts.
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        @Suppress("DEPRECATION")
        scanner.addScanResult(ScanResult(device("BSM-7A21", "00:11:22:33:44:66"), null, -60, 0L))
        @Suppress("DEPRECATION")
        scanner.addScanResult(ScanResult(device("Headset", "00:11:22:33:44:77"), null, -40, 0L))
        viewModel.startScan()
        idle()
        val filtered = viewModel.filteredDevices.value
        // Only the BSM-prefixed device lands in targetDevices; the headset goes to otherDevices,
        // despite its stronger -40 RSSI.
        assertEquals(listOf("BSM-7A21"), filtered.targetDevices.map { it.name })
        assertEquals(listOf("Headset"), filtered.otherDevices.map { it.name })
        collector.cancel()
    }

    @Test
    fun connectingWritesOnlyAfterServicesAndNotificationsAreReady() {
        val manager = BluetoothManager(app)
        connect(manager, settle = false)
        assertEquals(ConnectionState.CONNECTING, manager.connectionState.value)
        // No bytes are written before discovery and the CCCD write.
        assertNull(shadowOf(gatt).latestWrittenBytes)
        // Discovery runs 300 ms after the MTU exchange, still CONNECTING; the CCCD write finishes setup.
        idle(300)
        assertEquals(ConnectionState.CONNECTED, manager.connectionState.value)
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).latestWrittenBytes)
        // The CCCD write is not a command, so the ASCII record is still empty at this point.
        assertTrue(sent(manager).isEmpty())
        idle(1000)
        // After another 1000 ms the version query goes out with CRLF appended, unlike the entries
        // sent reads from the record.
        assertEquals("\$GET,VERSION\r\n", String(shadowOf(gatt).latestWrittenBytes))
        assertEquals("00:11:22:33:44:55", manager.getLastConnectedAddress())
    }

    @Test
    fun queueSendsOneCommandAtATimeRetriesAndTimesOut() {
        val manager = BluetoothManager(app)
        // Turning off the time sync on connect keeps the queue holding only this test's commands.
        manager.setAutoSyncTimeOnConnect(false)
        connect(manager)
        val results = mutableListOf<Pair<String?, Boolean>>()
        manager.sendAsciiCommand("\$QUERY,ENERGY") { frame, ok -> results += frame to ok }
        manager.sendAsciiCommand("\$QUERY,DAILY7") { frame, ok -> results += frame to ok }
        idle()
        // DAILY7 waits in the queue until ENERGY completes.
        assertEquals(listOf("\$QUERY,ENERGY"), sent(manager))
        // A reply completes the active command and lets the next one go.
        receive(manager, "\$RSP,ENERGY,OK,TODAY_GENERATION=10,TOTAL_GENERATION=20")
        assertEquals("\$RSP,ENERGY,OK,TODAY_GENERATION=10,TOTAL_GENERATION=20" to true, results.single())
        assertEquals("\$QUERY,DAILY7", sent(manager).last())
        // No reply: one retry after 2500 ms, then failure after another 2500 ms.
        idle(2500)
        // Worked timing: DAILY7 goes out at 0, is resent at 2500 ms, and fails at 5000 ms with
        // (null, false) and no third send.
        assertEquals(2, sent(manager).count { it == "\$QUERY,DAILY7" })
        assertEquals(1, results.size)
        idle(2500)
        assertEquals(null to false, results.last())
        assertEquals(2, sent(manager).count { it == "\$QUERY,DAILY7" })
    }

    @Test
    fun aBatteryWriteFailsTheCommandsItDropsFromTheQueue() {
        val manager = BluetoothManager(app)
        manager.setAutoSyncTimeOnConnect(false)
        connect(manager)
        val results = mutableListOf<Pair<String?, Boolean>>()
        manager.sendAsciiCommand("\$QUERY,ENERGY")
        manager.sendAsciiCommand("\$QUERY,DAILY7") { frame, ok -> results += frame to ok }
        // The battery write drops both queued queries; DAILY7's callback reports (null, false),
        // while ENERGY has no callback to report to.
        manager.writeBatteryConfiguration(BatteryConfigPresets.getPresetConfig(BatteryType.SEALED, SystemVoltage.V12))
        idle()
        assertEquals(listOf<Pair<String?, Boolean>>(null to false), results)
    }

    @Test
    fun aPresetTheConfigurationCannotBuildIsLoggedNotThrown() {
        val manager = BluetoothManager(app)
        // This text opens a dialog instead of being written; each clickOnItem(0) picks the first
        // entry of the dialog shown latest.
        manager.sendCommand("⚙️ 批量配置电池参数")
        idle()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        idle()
        // Entry 0 of the quick presets is LiFePO4 12 V, a type with no preset here.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        idle()
        // The failure appears only as a log line, and the test would fail on any exception thrown
        // instead.
        assertTrue(manager.logMessages.value.last().contains("Unsupported battery type: LIFEPO4"))
    }

    @Test
    fun disconnectWithoutALinkLeavesTheManagerFreeToConnect() {
        val manager = BluetoothManager(app)
        // Disconnecting with no link must still end in DISCONNECTED, so the connect that follows
        // is accepted.
        manager.disconnect()
        idle()
        assertEquals(ConnectionState.DISCONNECTED, manager.connectionState.value)
        connect(manager)
        assertEquals(ConnectionState.CONNECTED, manager.connectionState.value)
    }

    @Test
    fun factoryResetMovesThroughItsStates() {
        val manager = BluetoothManager(app)
        connect(manager)
        manager.factoryReset()
        idle()
        // RUNNING holds until the OK reply arrives.
        assertEquals(FactoryResetState.RUNNING, manager.factoryResetState.value)
        assertEquals("\$CFG,FACTORY_RESET", sent(manager).last())
        receive(manager, "\$RSP,FACTORY_RESET,OK")
        assertEquals(FactoryResetState.SUCCESS_REBOOTING, manager.factoryResetState.value)
        // The acknowledgement follows the OK reply by 200 ms.
        idle(200)
        assertEquals("\$CFG,FACTORY_RESET_ACK", sent(manager).last())
        // The device does not drop the link itself, so the app does after 5 s.
        idle(5000)
        // DISCONNECTING, not DISCONNECTED, because the shadow link has not reported the drop yet.
        assertEquals(ConnectionState.DISCONNECTING, manager.connectionState.value)
    }

    @Test
    fun factoryResetPrecheckErrorFailsAndReleasesTheQueue() {
        val manager = BluetoothManager(app)
        val keys = mutableListOf<String>()
        manager.onUserNotifyMessageKey = { keys += it }
        connect(manager)
        manager.factoryReset()
        idle()
        // A FLASH_BUSY error code maps to the factoryResetPrecheckFlashBusy key passed to
        // onUserNotifyMessageKey.
        receive(manager, "\$ERR,FACTORY_RESET,CODE=FLASH_BUSY")
        assertEquals(FactoryResetState.FAILED, manager.factoryResetState.value)
        assertEquals(listOf("factoryResetPrecheckFlashBusy"), keys)
        manager.sendAsciiCommand("\$QUERY,ENERGY")
        idle()
        // The later query still goes out, so the failed reset no longer holds the queue, and the
        // link stays CONNECTED.
        assertEquals("\$QUERY,ENERGY", sent(manager).last())
        assertEquals(ConnectionState.CONNECTED, manager.connectionState.value)
    }
}
