package com.example.ble_demo

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import com.example.ble_demo.model.BatteryConfig
import com.example.ble_demo.model.BatteryType
import com.example.ble_demo.model.BatteryVoltageClass
import com.example.ble_demo.model.BatteryWriteOutcome
import com.example.ble_demo.model.SystemVoltage
import java.util.TimeZone
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The Bluetooth jobs end to end, from the product app's activity against the controller stand-in (stubs/). */
class DeviceJobsTest : SolarAppTestBase() {
    private val timeZone = TimeZone.getDefault()

    @After
    fun restoreTimeZone() = TimeZone.setDefault(timeZone)

    @Test
    fun appConnectsAndShowsTheControllersRealtimeValues() {
        val controller = device.standIn.controller
        controller.setReading("BV", "13.37V")
        controller.setReading("BCV", "13.31V")
        quickConnect()
        // The home tab shows the battery voltage compensated for the line loss.
        rule.onNodeWithText("13.31 V").assertIsDisplayed()
        assertEquals(13.37f, solar.controllerData.value.battery.voltage, 0.001f)
        assertEquals(controller.model, solar.controllerData.value.deviceInfo.productModel)
        // The other readings move with the clock, and the app keeps up with them.
        controller.setReading("BV", null)
        controller.setReading("BCV", null)
        idle(120_000)
        val now = controller.readings()
        assertEquals(now.getValue("SOC").removeSuffix("%").toInt(), solar.controllerData.value.battery.level)
        assertEquals(now.getValue("BV").removeSuffix("V").toFloat(), solar.controllerData.value.battery.voltage, 0.05f)
    }

    // No screen of the app writes a battery profile (BatterySettings is called from nowhere), so the
    // write goes through the activity's view model as it offers it.
    @Test
    fun batteryProfileWriteIsVerifiedByReadBack() {
        quickConnect()
        val controller = device.standIn.controller
        val revision = controller.revision
        val config = BatteryConfig(
            batteryType = BatteryType.GEL, systemVoltage = SystemVoltage.V24, nominalVoltage = 24f,
            fastChargeVoltage = 28.2f, floatChargeVoltage = 27.2f, fullChargeVoltage = 28.2f, maxChargeCurrent = 8f
        )
        var outcome: BatteryWriteOutcome? = null
        bluetooth.writeBatteryConfiguration(config) { result, _ -> outcome = result }
        idle(3_000)
        assertEquals(BatteryWriteOutcome.VERIFIED, outcome)
        assertEquals(revision + 1, controller.revision)
        assertEquals("FIXED" to 24, controller.voltageMode to controller.fixedVolts)
        assertEquals("28.20", controller.profiles.getValue(24)["FV"])
        assertEquals(BatteryType.GEL, bluetooth.solarData.value.batteryProfiles[BatteryVoltageClass.V24]?.batteryType)
    }

    @Test
    fun timeSyncOnConnectSetsTheControllersClock() {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+07:00"))
        // The saved setting outlives a test here (the debug page's switch turns it); on is its default.
        rule.runOnUiThread { bluetooth.setAutoSyncTimeOnConnect(true) }
        val controller = device.standIn.controller
        assertTrue(abs(controller.deviceTimeMs() - System.currentTimeMillis()) > 60_000)
        quickConnect()
        // The app sends the time in whole seconds, so the device's clock may trail by up to one.
        assertTrue(abs(controller.deviceTimeMs() - System.currentTimeMillis()) < 2_000)
        assertEquals(420, controller.timezoneMinutes)
        val data = bluetooth.solarData.value
        assertEquals("SYNCED", data.timeSyncStatus)
        assertTrue(abs(data.deviceTime - System.currentTimeMillis()) < 15_000)
    }
}
