/*
 * Checks SolarDataMapper, the RealtimeDataManager statistics and StatsValidityUiState.
 * mapToControllerData merges a BluetoothSolarData frame into the previous SolarControllerData,
 * choosing the battery profile, system voltage and config state from the frame's flags.
 * addDataPoint feeds a statistics flow that clearData resets.
 */
package com.example.ble_demo.data

import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.model.BatteryConfig
import com.example.ble_demo.model.BatteryConfigState
import com.example.ble_demo.model.BatteryData
import com.example.ble_demo.model.BatteryType
import com.example.ble_demo.model.BatteryVoltageClass
import com.example.ble_demo.model.BatteryVoltageMode
import com.example.ble_demo.model.SolarControllerData
import com.example.ble_demo.model.SolarPanelData
import com.example.ble_demo.model.StatsValidityUiState
import com.example.ble_demo.model.SystemVoltage
import com.example.ble_demo.model.TemperatureData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataMappingTest {
    private val gel = BatteryConfig(batteryType = BatteryType.GEL)
    /**
     * Fixed mode at V24 with only a V12 profile stored, revision 7, and the meta, config and
     * setup-flag received markers set.
     */
    private val frame = BluetoothSolarData(
        batteryMetaReceived = true, batteryConfigReceived = true, batteryConfigRevision = 7L,
        batterySetupFlagReceived = true, batteryVoltageMode = BatteryVoltageMode.FIXED,
        batteryActiveVoltageClass = BatteryVoltageClass.V24, batteryFixedVoltageClass = BatteryVoltageClass.V24,
        batteryProfiles = mapOf(BatteryVoltageClass.V12 to gel),
    )

    @Test
    fun aNewConfigIsTakenFromTheFrameAndItsStateFollowsTheFlags() {
        val mapped = SolarDataMapper.mapToControllerData(frame, SolarControllerData()).battery
        // the active class has no profile, so the lowest stored one is used
        assertEquals(BatteryType.GEL, mapped.type)
        // The system voltage follows the fixed V24 class even though the profile came from V12.
        assertEquals(SystemVoltage.V24, mapped.config.systemVoltage)
        assertEquals(SystemVoltage.V24, mapped.activeSystemVoltage)
        assertEquals(BatteryConfigState.READY, mapped.configState)
        val unverified = frame.copy(batteryConfigCommittedUnverified = true)
        assertEquals(BatteryConfigState.COMMITTED_UNVERIFIED, SolarDataMapper.mapToControllerData(unverified, SolarControllerData()).battery.configState)
        // batterySetupRequired outranks the unverified commit.
        assertEquals(BatteryConfigState.SETUP_REQUIRED, SolarDataMapper.mapToControllerData(unverified.copy(batterySetupRequired = true), SolarControllerData()).battery.configState)
        // same revision and class while READY: local edits are kept
        val edited = SolarControllerData(battery = mapped.copy(config = gel.copy(maxChargeCurrent = 9f)))
        assertEquals(9f, SolarDataMapper.mapToControllerData(frame, edited).battery.config.maxChargeCurrent, 0f)
    }

    @Test
    fun realtimeStatisticsCoverConnectedPointsOnly() {
        val manager = RealtimeDataManager()
        // Each point is built from the connection flag, battery voltage, panel power and internal
        // temperature, in that order.
        fun add(connected: Boolean, power: Float, volts: Float, temp: Float) = manager.addDataPoint(
            SolarControllerData(connected, BatteryData(voltage = volts), SolarPanelData(power = power), TemperatureData(internalTemp = temp))
        )
        // This disconnected point carries the highest power, voltage and temperature, and none of
        // them appears in the expected values below.
        add(false, 50f, 14f, 40f)
        add(true, 10f, 12.5f, 20f)
        add(true, 30f, 13.5f, 30f)
        val stats = manager.statistics.value
        assertEquals(2, stats.totalDataPoints)
        // (10 + 30) / 2 = 20 W from the two connected points; uptime is 100 because the
        // disconnected point is left out of that ratio as well.
        assertEquals(20f, stats.avgSolarPower, 1e-4f)
        assertEquals(12.5f, stats.minBatteryVoltage, 1e-4f)
        assertEquals(30f, stats.maxTemperature, 1e-4f)
        assertEquals(100f, stats.connectionUptime, 1e-4f)
        manager.clearData()
        // clearData returns the statistics to their default value.
        assertEquals(RealtimeStatistics(), manager.statistics.value)
    }

    @Test
    fun statsAreBlockedWhileTheDeviceTimeIsUnsynced() {
        assertTrue(StatsValidityUiState().isTimeValidForStats())
        val blocked = StatsValidityUiState().copy(isAvailable = false, isTimeBlocked = true)
        // Blocking on unsynced time makes the state invalid for statistics and marks history as
        // blocked.
        assertFalse(blocked.isTimeValidForStats())
        assertTrue(blocked.historyBlockedByUnsyncedTime)
    }
}
