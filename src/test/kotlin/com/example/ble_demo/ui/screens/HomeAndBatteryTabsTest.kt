package com.example.ble_demo.ui.screens

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import android.util.Base64
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.example.ble_demo.BluetoothViewModel
import com.example.ble_demo.SolarControllerViewModel
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.ble.ConnectionState
import com.example.ble_demo.ble.KeyRecordCache
import com.example.ble_demo.ble.KeyRecordCurve
import com.example.ble_demo.ble.KeyRecordInfo
import com.example.ble_demo.data.DeviceRepository
import com.example.ble_demo.stubs.SolarControllerStandIn
import com.example.ble_demo.ui.components.HomeTab
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The home and battery tabs against the controller stand-in (stubs/), fed by the two view models
 * joined as SolarControllerApp joins them and hands them to the tabs.
 */
@RunWith(RobolectricTestRunner::class)
class HomeAndBatteryTabsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val compose = createAndroidComposeRule<ComponentActivity>()

    // The tabs are hosted in a bare ComponentActivity, which the app's manifest does not declare:
    // it is registered with the package manager before the compose rule starts it.
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }.around(compose)

    private val scope = CoroutineScope(Dispatchers.Main)
    private lateinit var bluetooth: BluetoothViewModel
    private lateinit var solar: SolarControllerViewModel

    @After
    fun tearDown() = scope.cancel()

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)

    private fun connect() {
        bluetooth = BluetoothViewModel(app)
        solar = SolarControllerViewModel(app)
        bluetooth.bluetoothManager.solarViewModel = solar
        scope.launch { bluetooth.solarData.collect { solar.syncDataFromBluetooth(it) } }
        scope.launch { bluetooth.filteredDevices.collect {} }
        bluetooth.startScan()
        idle(100)
        bluetooth.connectToDevice(bluetooth.filteredDevices.value.targetDevices.single())
        idle(10_000)
        assertEquals(ConnectionState.CONNECTED, bluetooth.connectionState.value)
    }

    @Test
    fun homeTabShowsTheControllersReadingsAndRefreshAsksAgain() {
        val device = SolarControllerStandIn.install()
        // The home tab shows the battery voltage compensated for the line (BCV).
        mapOf("BCV" to "13.37V", "SV" to "18.52V", "BP" to "12.3W", "CN3767" to "CHARGING")
            .forEach { (key, value) -> device.controller.setReading(key, value) }
        connect()
        val repository = DeviceRepository(bluetooth.bluetoothManager)
        compose.setContent {
            val capacity by solar.capacityMeterData.collectAsState()
            val data by bluetooth.solarData.collectAsState()
            val state by bluetooth.connectionState.collectAsState()
            val battery by solar.homeDisplayBatteryVoltage.collectAsState()
            val solarVoltage by solar.homeDisplaySolarVoltage.collectAsState()
            val address by bluetooth.connectedDeviceAddress.collectAsState()
            HomeTab(capacity, data, state, "en", battery, solarVoltage, address, {}, {
                bluetooth.refreshData()
                repository.queryEnergy()
            })
        }
        compose.onNodeWithText("13.37 V").assertExists()
        compose.onNodeWithText("18.52 V").assertExists()
        compose.onNodeWithText("12.3 W").assertExists()
        compose.onNodeWithText("Charging").assertExists()
        val before = device.received.size
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Refresh"))
        compose.onNodeWithText("Refresh").performClick()
        idle(1_000)
        val asked = device.received.drop(before)
        assertTrue(asked.toString(), asked.containsAll(listOf("\$QUERY,REALTIME", "\$QUERY,ENERGY")))
    }

    @Test
    fun batteryTabAsksForTheRecordStatusAndShowsTheClientsAnswer() {
        val device = SolarControllerStandIn.install()
        connect()
        compose.setContent {
            val data by bluetooth.solarData.collectAsState()
            val state by bluetooth.connectionState.collectAsState()
            val address by bluetooth.connectedDeviceAddress.collectAsState()
            BatteryTab(data, state == ConnectionState.CONNECTED, address, 13f, "en", { bluetooth.sendCommand(it) }) { command, callback ->
                bluetooth.sendKeyRecordCommand(command, callback)
            }
        }
        idle(1_000)
        compose.waitForIdle()
        assertTrue(device.received.toString(), "\$KEYREC,STATUS" in device.received)
        // The client checks the reply's version under a key the code leaves blank, so it reports
        // the device as unsupported and the card says so.
        compose.onNodeWithText("Error: UNSUPPORTED").assertExists()
    }

    @Test
    fun cachedRecordsOfTheLastDeviceShowOfflineWithTheirGrade() {
        // A device-analysed start-up from 12.6 V down to 9.0 V: a 3.6 V drop grades "Fair".
        val curve = KeyRecordCurve(
            KeyRecordInfo(4, 1_700_000_000L, 300, 30, 6000, 1, 4, 12600, 1000, 600, 800, 9000),
            List(30) { 12600 }, List(30) { 0 }, List(30) { 12600 }, List(30) { 10 },
        )
        app.getSharedPreferences("key_record_cache_v1", Context.MODE_PRIVATE).edit()
            .putString("last_device", "AA:BB")
            .putString("AA:BB", Base64.encodeToString(KeyRecordCache.encode(listOf(curve)), Base64.NO_WRAP))
            .commit()
        val sent = mutableListOf<String>()
        compose.setContent {
            BatteryTab(BluetoothSolarData(), false, null, Float.NaN, "en", {}) { command, _ -> sent += command }
        }
        compose.onNodeWithText("Offline · 0 points").assertExists()
        compose.onNodeWithText("#4").assertExists()
        compose.onNodeWithText("Fair").assertExists()
        compose.onNodeWithText("Start-up voltage curve").assertExists()
        assertTrue(sent.isEmpty())
    }
}
