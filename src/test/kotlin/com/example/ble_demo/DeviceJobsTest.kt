package com.example.ble_demo

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.ble_demo.ble.ConnectionState
import com.example.ble_demo.model.BatteryConfig
import com.example.ble_demo.model.BatteryType
import com.example.ble_demo.model.BatteryVoltageClass
import com.example.ble_demo.model.BatteryWriteOutcome
import com.example.ble_demo.model.SystemVoltage
import com.example.ble_demo.stubs.SolarControllerStandIn
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * The Bluetooth jobs end to end against the controller stand-in (stubs/), with the two view models
 * joined as SolarControllerApp joins them.
 */
@RunWith(AndroidJUnit4::class)
class DeviceJobsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val scope = CoroutineScope(Dispatchers.Main)
    private val timeZone = TimeZone.getDefault()
    private lateinit var bluetooth: BluetoothViewModel
    private lateinit var solar: SolarControllerViewModel

    @After
    fun tearDown() {
        scope.cancel()
        TimeZone.setDefault(timeZone)
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)

    /** Scans, connects to the BSM device found and lets the connection's first queries run. */
    private fun connect() {
        bluetooth = BluetoothViewModel(app)
        solar = SolarControllerViewModel(app)
        bluetooth.bluetoothManager.solarViewModel = solar
        scope.launch {
            bluetooth.solarData.collect {
                solar.syncDataFromBluetooth(it)
                solar.syncTimeDataFromBluetooth(it)
            }
        }
        scope.launch { bluetooth.filteredDevices.collect {} }
        bluetooth.startScan()
        idle(100)
        bluetooth.connectToDevice(bluetooth.filteredDevices.value.targetDevices.single())
        idle(10_000)
        assertEquals(ConnectionState.CONNECTED, bluetooth.connectionState.value)
    }

    @Test
    fun appConnectsAndShowsTheControllersRealtimeValues() {
        val device = SolarControllerStandIn.install()
        device.controller.setReading("BV", "13.37V")
        connect()
        val shown = solar.controllerData.value
        assertEquals(13.37f, shown.battery.voltage, 0.001f)
        assertEquals(device.controller.model, shown.deviceInfo.productModel)
        // The other readings move with the clock, and the app keeps up with them.
        device.controller.setReading("BV", null)
        idle(120_000)
        val now = device.controller.readings()
        assertEquals(now.getValue("SOC").removeSuffix("%").toInt(), solar.controllerData.value.battery.level)
        assertEquals(now.getValue("BV").removeSuffix("V").toFloat(), solar.controllerData.value.battery.voltage, 0.05f)
    }

    @Test
    fun batteryProfileWriteIsVerifiedByReadBack() {
        val device = SolarControllerStandIn.install()
        connect()
        val revision = device.controller.revision
        val config = BatteryConfig(
            batteryType = BatteryType.GEL, systemVoltage = SystemVoltage.V24, nominalVoltage = 24f,
            fastChargeVoltage = 28.2f, floatChargeVoltage = 27.2f, fullChargeVoltage = 28.2f, maxChargeCurrent = 8f
        )
        var outcome: BatteryWriteOutcome? = null
        bluetooth.writeBatteryConfiguration(config) { result, _ -> outcome = result }
        idle(3_000)
        assertEquals(BatteryWriteOutcome.VERIFIED, outcome)
        assertEquals(revision + 1, device.controller.revision)
        assertEquals("FIXED" to 24, device.controller.voltageMode to device.controller.fixedVolts)
        assertEquals("28.20", device.controller.profiles.getValue(24)["FV"])
        assertEquals(BatteryType.GEL, bluetooth.solarData.value.batteryProfiles[BatteryVoltageClass.V24]?.batteryType)
    }

    @Test
    fun timeSyncOnConnectSetsTheControllersClock() {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+07:00"))
        val device = SolarControllerStandIn.install()
        assertTrue(abs(device.controller.deviceTimeMs() - System.currentTimeMillis()) > 60_000)
        connect()
        assertTrue(abs(device.controller.deviceTimeMs() - System.currentTimeMillis()) < 1_000)
        assertEquals(420, device.controller.timezoneMinutes)
        val data = bluetooth.solarData.value
        assertEquals("SYNCED", data.timeSyncStatus)
        assertTrue(abs(data.deviceTime - System.currentTimeMillis()) < 15_000)
    }
}
