package com.example.ble_demo.utils

import com.example.ble_demo.model.BatteryConfig
import com.example.ble_demo.model.BatteryType
import com.example.ble_demo.model.SystemVoltage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BatteryPresetsTest {
    @Test
    fun presetsScaleTo24VAndTakeTheFloatTierOfTheStrategy() {
        val gel = BatteryConfigPresets.getPresetConfig(BatteryType.GEL, SystemVoltage.V24, FloatVoltageStrategy.LONGEVITY)
        assertEquals(28.4f, gel.fullChargeVoltage, 0.001f)
        assertEquals(27.0f, gel.floatChargeVoltage, 0.001f)
        assertEquals(180, gel.absorptionDuration) // FT minutes of the GEL preset
        val flooded = BatteryConfigPresets.getPresetConfig(BatteryType.FLOODED, SystemVoltage.V24)
        assertEquals(31.2f, flooded.equalizationVoltage, 0.001f)
        assertEquals(120, flooded.equalizationDuration)
        assertEquals(27.6f, flooded.floatChargeVoltage, 0.001f) // BALANCED
        // AUTO keeps the 12 V values and so the 12 V tiers
        val auto = BatteryConfigPresets.getPresetConfig(BatteryType.AGM, SystemVoltage.AUTO, FloatVoltageStrategy.HIGH_RESERVE)
        assertEquals(SystemVoltage.AUTO, auto.systemVoltage)
        assertEquals(13.8f, auto.floatChargeVoltage, 0.001f)
    }

    @Test
    fun floatStrategyIsInferredBackAndRejectedAboveTheChargeVoltage() {
        val sealed12 = BatteryConfig(systemVoltage = SystemVoltage.V12, floatChargeVoltage = 13.71f)
        assertEquals(FloatVoltageStrategy.BALANCED, FloatVoltagePresets.inferStrategy(sealed12))
        // AUTO looks at the 24 V tiers too
        assertEquals(FloatVoltageStrategy.HIGH_RESERVE, FloatVoltagePresets.inferStrategy(BatteryConfig(floatChargeVoltage = 27.6f)))
        assertNull(FloatVoltagePresets.inferStrategy(sealed12.copy(floatChargeVoltage = 14.0f)))
        val lowCharge = sealed12.copy(fastChargeVoltage = 13.8f)
        assertNull(FloatVoltagePresets.applyStrategyIfCompatible(lowCharge, FloatVoltageStrategy.HIGH_RESERVE))
        assertEquals(13.6f, FloatVoltagePresets.applyStrategyIfCompatible(lowCharge, FloatVoltageStrategy.LONGEVITY)!!.floatChargeVoltage, 0.001f)
    }

    @Test
    fun chargeTargetIsComparedWithThePresetOfTheEffectiveVoltage() {
        val auto = BatteryConfigPresets.getPresetConfig(BatteryType.AGM, SystemVoltage.AUTO)
        // AUTO resolves against the active voltage: AGM at 24 V targets 29.4
        assertEquals(29.4f, BatteryConfigPresets.presetChargeTarget(auto, SystemVoltage.V24)!!, 0.001f)
        assertTrue(BatteryConfigPresets.hasAdjustedChargeTarget(auto, SystemVoltage.V24))
        assertFalse(BatteryConfigPresets.hasAdjustedChargeTarget(auto, SystemVoltage.V12))
        assertFalse(BatteryConfigPresets.hasAdjustedChargeTarget(auto.copy(fullChargeVoltage = 15f), SystemVoltage.AUTO))
        assertTrue(BatteryConfigPresets.hasAdjustedChargeTarget(BatteryConfigPresets.applyChargeTarget(auto, 14.72f), SystemVoltage.V12))
        assertEquals(13.71f, BatteryConfigPresets.minimumChargeTarget(auto), 0.001f) // above float 13.7
    }
}
