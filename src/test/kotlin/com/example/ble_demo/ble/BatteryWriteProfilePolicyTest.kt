/*
 * Checks three functions of BatteryWriteProfilePolicy on BatteryConfig values built from the
 * defaults and from BatteryConfigPresets. validationError's current-limit checks are tested along
 * with which error wins when several apply. buildAutoProfiles is tested on when it keeps a stored
 * profile for the other voltage class and when it rebuilds that class from presets.
 * activeAutoProfileForReadback is tested on when it swaps read-back values for the preset's.
 */
package com.example.ble_demo.ble

import com.example.ble_demo.ble.BatteryWriteProfilePolicy.ValidationError
import com.example.ble_demo.model.BatteryConfig
import com.example.ble_demo.model.BatteryType
import com.example.ble_demo.model.BatteryVoltageClass.V12
import com.example.ble_demo.model.BatteryVoltageClass.V24
import com.example.ble_demo.model.SystemVoltage
import com.example.ble_demo.utils.BatteryConfigPresets
import com.example.ble_demo.utils.FloatVoltageStrategy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class BatteryWriteProfilePolicyTest {
    @Test
    fun currentLimitsAreCheckedInOrder() {
        // The default config passes, and a maxChargeCurrent of 0 passes too, so zero is not caught
        // by the max-current range check.
        val ok = BatteryConfig()
        assertNull(BatteryWriteProfilePolicy.validationError(ok))
        assertNull(BatteryWriteProfilePolicy.validationError(ok.copy(maxChargeCurrent = 0f)))
        assertEquals(ValidationError.PRECHARGE_RANGE, BatteryWriteProfilePolicy.validationError(ok.copy(prechargeCurrentLimit = Float.NaN)))
        // Both values here look suspect, yet PRECHARGE_RANGE is reported, so the precharge range
        // is checked before the max range, and the precharge-above-max comparison (2 A over 1.5 A)
        // comes last.
        assertEquals(ValidationError.PRECHARGE_RANGE, BatteryWriteProfilePolicy.validationError(ok.copy(prechargeCurrentLimit = 0.2f, maxChargeCurrent = 99f)))
        assertEquals(ValidationError.MAX_CURRENT_RANGE, BatteryWriteProfilePolicy.validationError(ok.copy(maxChargeCurrent = 0.2f)))
        assertEquals(ValidationError.PRECHARGE_EXCEEDS_MAX, BatteryWriteProfilePolicy.validationError(ok.copy(prechargeCurrentLimit = 2f, maxChargeCurrent = 1.5f)))
    }

    @Test
    fun autoWriteKeepsTheOtherStoredClassOnlyForTheSameType() {
        val draft = BatteryConfig(floatChargeVoltage = 13.6f, maxChargeCurrent = 12f, prechargeCurrent = 1f, prechargeCurrentLimit = 1f)
        val stored24 = BatteryConfigPresets.getPresetConfig(BatteryType.SEALED, SystemVoltage.V24).copy(overVoltageProtection = 31f, prechargeCurrentLimit = 2f)
        // The stored 24 V profile is kept whole (its 31 V over-voltage and 2 A precharge limit
        // survive). The draft only gets systemVoltage V12, and both outputs have prechargeCurrent
        // forced to 0.
        val kept = BatteryWriteProfilePolicy.buildAutoProfiles(draft, mapOf(V12 to draft, V24 to stored24), V12)
        assertEquals(draft.copy(systemVoltage = SystemVoltage.V12, prechargeCurrent = 0f), kept[V12])
        assertEquals(stored24.copy(prechargeCurrent = 0f), kept[V24])

        // no stored 24 V profile, or another stored type: both classes come from presets with the
        // draft's float strategy (13.6 = LONGEVITY) and the draft's currents
        listOf(mapOf(V12 to draft), mapOf(V12 to draft.copy(batteryType = BatteryType.AGM), V24 to stored24)).forEach { existing ->
            val built = BatteryWriteProfilePolicy.buildAutoProfiles(draft, existing, V12)
            // The V24 profile is rebuilt here: float 27.2 V is the 13.6 V draft value doubled, and
            // over-voltage is the preset's 30 V, not the stored 31 V. The 12 A and 1 A currents
            // still come from the draft, and the keys come out ordered V12, V24.
            val v24 = built.getValue(V24)
            assertEquals(listOf(V12, V24), built.keys.toList())
            assertEquals(27.2f, v24.floatChargeVoltage, 0.001f)
            assertEquals(30f, v24.overVoltageProtection, 0.001f)
            assertEquals(12f, v24.maxChargeCurrent, 0.001f)
            assertEquals(1f, v24.prechargeCurrentLimit, 0.001f)
            assertEquals(0f, v24.prechargeCurrent, 0.001f)
        }
    }

    @Test
    fun readbackSwapsInThePresetUnlessTheChargeTargetWasAdjusted() {
        val preset = BatteryConfigPresets.getPresetConfig(BatteryType.SEALED, SystemVoltage.V24, FloatVoltageStrategy.HIGH_RESERVE)
        val read = preset.copy(systemVoltage = SystemVoltage.AUTO, overVoltageProtection = 31f, absorptionDuration = 90)
        // Values that match the HIGH_RESERVE preset are normalized back to it: over-voltage 31
        // becomes 30 and float reads 27.6. The non-preset absorptionDuration 90 and the AUTO
        // system voltage are left as read.
        val normalized = BatteryWriteProfilePolicy.activeAutoProfileForReadback(read, SystemVoltage.V24)
        assertEquals(30f, normalized.overVoltageProtection, 0.001f)
        assertEquals(27.6f, normalized.floatChargeVoltage, 0.001f)
        assertEquals(90, normalized.absorptionDuration)
        assertEquals(SystemVoltage.AUTO, normalized.systemVoltage)
        val adjusted = BatteryConfigPresets.applyChargeTarget(read, 29.2f)
        // Once the charge target has been moved to 29.2 V, no preset is swapped in, so the read 31
        // V over-voltage stays.
        assertEquals(31f, BatteryWriteProfilePolicy.activeAutoProfileForReadback(adjusted, SystemVoltage.V24).overVoltageProtection, 0.001f)
    }
}
