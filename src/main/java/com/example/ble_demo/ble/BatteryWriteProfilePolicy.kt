/*
 * Checks battery current limits and derives the battery profiles used for readback and for writing
 * both the 12 V and 24 V classes. Every derived profile has its precharge current set to 0 and
 * carries the precharge current limit of its own source config. Readback profiles are marked with
 * the AUTO system voltage. Written profiles use the fixed voltage of their class.
 */
package com.example.ble_demo.ble

import com.example.ble_demo.model.BatteryConfig
import com.example.ble_demo.model.BatteryVoltageClass
import com.example.ble_demo.model.SystemVoltage
import com.example.ble_demo.utils.BatteryConfigPresets
import com.example.ble_demo.utils.FloatVoltagePresets
import com.example.ble_demo.utils.FloatVoltageStrategy

object BatteryWriteProfilePolicy {
    /**
     * Each error pairs a detail string with a message key for the same failure.
     */
    enum class ValidationError(
        val detail: String,
        val messageKey: String,
    ) {
        PRECHARGE_RANGE(
            detail = "precharge_current_out_of_range",
            messageKey = "batteryPrechargeCurrentRangeError",
        ),
        MAX_CURRENT_RANGE(
            detail = "max_charge_current_out_of_range",
            messageKey = "batteryMaxChargeCurrentRangeError",
        ),
        PRECHARGE_EXCEEDS_MAX(
            detail = "precharge_current_exceeds_max_charge_current",
            messageKey = "batteryPrechargeExceedsMaxError",
        ),
    }

    /**
     * Checks run in order, and the first failure wins. Ranges are inclusive, and NaN or infinity
     * fails at once. Example: precharge 2.0 with max 1.5 gives PRECHARGE_EXCEEDS_MAX. Max 0.2
     * gives MAX_CURRENT_RANGE. Max 0 passes the range check and skips the exceeds check.
     */
    fun validationError(config: BatteryConfig): ValidationError? = when {
        !config.prechargeCurrentLimit.isFinite() || config.prechargeCurrentLimit !in 0.3f..5.0f ->
            ValidationError.PRECHARGE_RANGE

        !config.maxChargeCurrent.isFinite() || config.maxChargeCurrent !in 0f..60f ||
            (config.maxChargeCurrent > 0f && config.maxChargeCurrent < 0.3f)
        -> ValidationError.MAX_CURRENT_RANGE

        config.maxChargeCurrent > 0f && config.prechargeCurrentLimit > config.maxChargeCurrent ->
            ValidationError.PRECHARGE_EXCEEDS_MAX

        else -> null
    }

    /**
     * Keeps the config's own voltages when its charge target was adjusted for the active voltage
     * or when no float strategy can be inferred. Otherwise it swaps in the preset for that
     * strategy at the active voltage, keeping the config's durations and current limits.
     */
    fun activeAutoProfileForReadback(
        config: BatteryConfig,
        activeSystemVoltage: SystemVoltage,
    ): BatteryConfig {
        if (BatteryConfigPresets.hasAdjustedChargeTarget(config, activeSystemVoltage)) {
            return config.copy(
                systemVoltage = SystemVoltage.AUTO,
                prechargeCurrent = 0f,
                prechargeCurrentLimit = prechargeLimitFor(config),
            )
        }
        // If no strategy is inferred, the config is returned unchanged apart from the AUTO voltage
        // and the zeroed precharge current.
        val strategy = FloatVoltagePresets.inferStrategy(config) ?: return config.copy(
            systemVoltage = SystemVoltage.AUTO,
            prechargeCurrent = 0f,
            prechargeCurrentLimit = prechargeLimitFor(config),
        )
        val preset = BatteryConfigPresets.getPresetConfig(
            batteryType = config.batteryType,
            systemVoltage = activeSystemVoltage,
            floatStrategy = strategy,
        )
        return preset.copy(
            systemVoltage = SystemVoltage.AUTO,
            absorptionDuration = config.absorptionDuration,
            equalizationDuration = config.equalizationDuration,
            equalizationPeriod = config.equalizationPeriod,
            prechargeCurrent = 0f,
            prechargeCurrentLimit = prechargeLimitFor(config),
            maxChargeCurrent = config.maxChargeCurrent,
            terminationCurrent = config.terminationCurrent,
        )
    }

    /**
     * Reuses stored profiles only when the active class has a stored profile with the same battery
     * type. Otherwise both classes are rebuilt from presets with a shared strategy.
     */
    fun buildAutoProfiles(
        config: BatteryConfig,
        existingProfiles: Map<BatteryVoltageClass, BatteryConfig>,
        activeClass: BatteryVoltageClass?,
    ): LinkedHashMap<BatteryVoltageClass, BatteryConfig> {
        val activeExisting = activeClass?.let(existingProfiles::get)
        val canPreserveExisting = activeExisting?.batteryType == config.batteryType
        if (activeClass != null && canPreserveExisting) {
            val predictedProfiles = listOf(BatteryVoltageClass.V12, BatteryVoltageClass.V24)
                .mapNotNull { voltageClass ->
                    val systemVoltage = if (voltageClass == BatteryVoltageClass.V24) {
                        SystemVoltage.V24
                    } else {
                        SystemVoltage.V12
                    }
                    // The active class takes the new config. The other class keeps its stored
                    // profile and gets only its voltage and precharge fields reset.
                    val profile = if (voltageClass == activeClass) {
                        config.copy(
                            systemVoltage = systemVoltage,
                            prechargeCurrent = 0f,
                            prechargeCurrentLimit = prechargeLimitFor(config),
                        )
                    } else {
                        existingProfiles[voltageClass]?.copy(
                            systemVoltage = systemVoltage,
                            prechargeCurrent = 0f,
                            prechargeCurrentLimit = prechargeLimitFor(existingProfiles[voltageClass]!!),
                        )
                    }
                    profile?.let { voltageClass to it }
                }
                .toMap(LinkedHashMap())
            // A full map needs a stored profile for the other class too. Example: active V12 with
            // no stored V24 gives one entry, so the code falls through to presets.
            if (predictedProfiles.size == 2) return predictedProfiles
        }

        // BALANCED is the fallback when no float strategy can be inferred from the config.
        val strategy = FloatVoltagePresets.inferStrategy(config) ?: FloatVoltageStrategy.BALANCED
        return linkedMapOf(
            BatteryVoltageClass.V12 to profileFor(config, strategy, SystemVoltage.V12),
            BatteryVoltageClass.V24 to profileFor(config, strategy, SystemVoltage.V24),
        )
    }

    /**
     * Starts from the preset for the battery type, voltage and strategy, then overlays the
     * config's durations and current limits.
     */
    private fun profileFor(
        config: BatteryConfig,
        strategy: FloatVoltageStrategy,
        systemVoltage: SystemVoltage,
    ): BatteryConfig = BatteryConfigPresets.getPresetConfig(
        batteryType = config.batteryType,
        systemVoltage = systemVoltage,
        floatStrategy = strategy,
    ).copy(
        absorptionDuration = config.absorptionDuration,
        equalizationDuration = config.equalizationDuration,
        equalizationPeriod = config.equalizationPeriod,
        prechargeCurrent = 0f,
        prechargeCurrentLimit = prechargeLimitFor(config),
        maxChargeCurrent = config.maxChargeCurrent,
        terminationCurrent = config.terminationCurrent,
    )

    private fun prechargeLimitFor(config: BatteryConfig): Float = config.prechargeCurrentLimit
}
