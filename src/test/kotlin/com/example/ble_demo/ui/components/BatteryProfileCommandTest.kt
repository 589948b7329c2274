/*
 * Checks battery profile building, validation and the $CFG,BAT_PROFILE frame.
 * BatteryWriteProfilePolicy.buildAutoProfiles expands an AUTO draft into one profile per voltage
 * class. validateBatteryConfig guards what may be written. generateBatteryProfileCommand formats a
 * profile under a revision number and a class.
 */
package com.example.ble_demo.ui.components

import com.example.ble_demo.ble.BatteryWriteProfilePolicy
import com.example.ble_demo.model.BatteryType
import com.example.ble_demo.model.BatteryVoltageClass
import com.example.ble_demo.model.SystemVoltage
import com.example.ble_demo.utils.BatteryConfigPresets
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BatteryProfileCommandTest {
    @Test
    fun autoWriteSendsAValidProfileFrameForEachVoltageClass() {
        // An AUTO write with no stored profiles sends the preset of each class, as BluetoothManager does.
        val draft = BatteryConfigPresets.getPresetConfig(BatteryType.FLOODED, SystemVoltage.AUTO)
        // With an empty map of stored profiles, each class gets its preset, V12 first, then V24.
        val profiles = BatteryWriteProfilePolicy.buildAutoProfiles(draft, emptyMap(), null)
        assertEquals(listOf(BatteryVoltageClass.V12, BatteryVoltageClass.V24), profiles.keys.toList())
        profiles.values.forEach { assertTrue(validateBatteryConfig(it)) }
        // The V24 voltages are twice the V12 ones (14.80 to 29.60, 15.70 to 31.40), while the
        // times, current and other fields stay the same; TX=7 is the revision passed in.
        assertEquals(
            listOf(
                "\$CFG,BAT_PROFILE:TX=7,SV=12,T=FLA,NV=12.00,FV=14.80,FT=240,FR=13.20,FLV=13.80,BS=10.50," +
                    "UV=14.80,OV=15.70,EV=15.60,ET=120,EP=0,TC=0.000,PT=0.50,MC=5.0,IT=0.00",
                "\$CFG,BAT_PROFILE:TX=7,SV=24,T=FLA,NV=24.00,FV=29.60,FT=240,FR=26.40,FLV=27.60,BS=21.00," +
                    "UV=29.60,OV=31.40,EV=31.20,ET=120,EP=0,TC=0.000,PT=0.50,MC=5.0,IT=0.00"
            ),
            profiles.map { (voltageClass, profile) -> generateBatteryProfileCommand(7L, voltageClass, profile) }
        )
    }

    @Test
    fun profilesTheDeviceMustNotReceiveAreRejected() {
        val agm = BatteryConfigPresets.getPresetConfig(BatteryType.AGM, SystemVoltage.V12)
        assertTrue(validateBatteryConfig(agm))
        // Each copy breaks one rule: float voltage equal to fast charge, equalization at 15.0 V, a
        // period of 30, a maximum charge current of 0.2, or a compensation of −0.018.
        assertFalse(validateBatteryConfig(agm.copy(floatChargeVoltage = agm.fastChargeVoltage)))
        assertFalse(validateBatteryConfig(agm.copy(equalizationVoltage = 15.0f)))
        assertFalse(validateBatteryConfig(agm.copy(equalizationPeriod = 30)))
        assertFalse(validateBatteryConfig(agm.copy(maxChargeCurrent = 0.2f)))
        assertFalse(validateBatteryConfig(agm.copy(temperatureCompensation = -0.018f)))
        // Only a flooded battery sends its equalization values.
        assertTrue(generateBatteryProfileCommand(1L, BatteryVoltageClass.V12, agm.copy(equalizationVoltage = 15.0f))
            .contains(",EV=0.00,ET=0,EP=0,"))
    }
}
