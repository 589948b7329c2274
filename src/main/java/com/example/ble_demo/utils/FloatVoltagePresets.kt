/*
 * Holds three float-charge voltage tiers per battery type for 12 V and 24 V systems and picks one
 * by the strategy's ordinal. applyStrategy overwrites only floatChargeVoltage, resolving AUTO from
 * the nominal voltage. applyStrategyIfCompatible also rejects results that are not below the fast
 * charge voltage, and inferStrategy runs the lookup in reverse to recover a strategy from a stored
 * voltage.
 */
package com.example.ble_demo.utils

import com.example.ble_demo.model.BatteryConfig
import com.example.ble_demo.model.BatteryType
import com.example.ble_demo.model.SystemVoltage
import kotlin.math.abs

object FloatVoltagePresets {

    /** Tolerance when matching a stored float voltage against the preset values. */
    private const val MATCH_TOLERANCE_V = 0.02f

    fun voltageFor(
        batteryType: BatteryType,
        systemVoltage: SystemVoltage,
        strategy: FloatVoltageStrategy
    ): Float? {
        // Every value except V24, AUTO included, selects the 12 V tiers.
        val is24v = systemVoltage == SystemVoltage.V24
        // Each array is indexed by strategy.ordinal, so ordinal 0 takes the lowest voltage, and
        // the strategy constants must stay within the three entries.
        return when (batteryType) {
            BatteryType.SEALED -> if (is24v) floatArrayOf(27.2f, 27.4f, 27.6f)
                else floatArrayOf(13.6f, 13.7f, 13.8f)
            BatteryType.GEL -> if (is24v) floatArrayOf(27.0f, 27.3f, 27.6f)
                else floatArrayOf(13.5f, 13.65f, 13.8f)
            BatteryType.FLOODED -> if (is24v) floatArrayOf(27.4f, 27.6f, 27.8f)
                else floatArrayOf(13.7f, 13.8f, 13.9f)
            BatteryType.AGM -> if (is24v) floatArrayOf(27.2f, 27.4f, 27.6f)
                else floatArrayOf(13.6f, 13.7f, 13.8f)
        }[strategy.ordinal]
    }

    fun applyStrategy(config: BatteryConfig, strategy: FloatVoltageStrategy): BatteryConfig {
        // The threshold of 18 lies between the 12 V and 24 V preset nominal values of 12.0 and
        // 24.0, so an AUTO config built from either picks the matching tiers.
        val systemVoltage = when (config.systemVoltage) {
            SystemVoltage.V12 -> SystemVoltage.V12
            SystemVoltage.V24 -> SystemVoltage.V24
            // AUTO infers the system voltage from the nominal voltage.
            SystemVoltage.AUTO -> if (config.nominalVoltage >= 18f) SystemVoltage.V24 else SystemVoltage.V12
        }
        val floatVoltage = voltageFor(config.batteryType, systemVoltage, strategy)
            ?: return config
        return config.copy(floatChargeVoltage = floatVoltage)
    }

    /**
     * Applies [strategy] only when the resulting float voltage stays below [BatteryConfig.fastChargeVoltage].
     */
    fun applyStrategyIfCompatible(config: BatteryConfig, strategy: FloatVoltageStrategy): BatteryConfig? {
        val next = applyStrategy(config, strategy)
        // The comparison is strict, so a float voltage equal to the fast charge voltage also gives
        // null.
        return next.takeIf { it.floatChargeVoltage < it.fastChargeVoltage }
    }

    /** Returns the configured strategy when [config].floatChargeVoltage matches a known preset tier. */
    fun inferStrategy(config: BatteryConfig): FloatVoltageStrategy? {
        val voltagesToCheck = when (config.systemVoltage) {
            SystemVoltage.V12 -> listOf(SystemVoltage.V12)
            SystemVoltage.V24 -> listOf(SystemVoltage.V24)
            SystemVoltage.AUTO -> listOf(SystemVoltage.V12, SystemVoltage.V24)
        }
        // Strategies are tried in declaration order, and the first one within tolerance wins.
        // Example: SEALED at V12 with 13.71 misses 13.6 by 0.11 but hits 13.7 by 0.01, giving the
        // second strategy. AUTO configs are checked against both the 12 V and 24 V tiers.
        FloatVoltageStrategy.values().forEach { strategy ->
            voltagesToCheck.forEach { systemVoltage ->
                val preset = voltageFor(config.batteryType, systemVoltage, strategy) ?: return@forEach
                if (abs(config.floatChargeVoltage - preset) <= MATCH_TOLERANCE_V) {
                    return strategy
                }
            }
        }
        return null
    }
}
