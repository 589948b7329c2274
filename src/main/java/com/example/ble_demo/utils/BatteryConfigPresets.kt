/*
 * Builds battery charge configurations from fixed 12 V values for each battery type. 24 V presets
 * are those values doubled, and AUTO presets keep the 12 V values but are tagged AUTO; every
 * preset then has its float voltage replaced by FloatVoltagePresets.applyStrategy. The
 * charge-target helpers work on an existing config: effectiveSystemVoltage resolves AUTO against
 * the active voltage, presetChargeTarget looks up the preset full-charge voltage for it,
 * applyChargeTarget writes one value into both fast and full charge, and hasAdjustedChargeTarget
 * reports drift from the preset. The remaining functions map a battery type to fixed Chinese text
 * or a key.
 */
package com.example.ble_demo.utils

import com.example.ble_demo.model.BatteryConfig
import com.example.ble_demo.model.BatteryType
import com.example.ble_demo.model.SystemVoltage

/**
 * 蓄电池配置预设数据
 */
object BatteryConfigPresets {

    /**
     * Margin added above the highest dependent voltage, so the minimum charge target is strictly
     * greater than every voltage it depends on and never equal to one.
     */
    private const val CHARGE_TARGET_STEP_V = 0.01f

    /**
     * 根据电池类型和系统电压获取预设配置
     */
    fun getPresetConfig(
        batteryType: BatteryType,
        systemVoltage: SystemVoltage,
        floatStrategy: FloatVoltageStrategy = FloatVoltageStrategy.BALANCED
    ): BatteryConfig {
        // The strategy is applied after scaling, so the float voltage always comes from the tier
        // table rather than from these base values. For example, GEL at V24 gets fullChargeVoltage
        // 14.2 × 2 = 28.4, but its scaled float of 27.2 is replaced by a 24 V tier such as 27.0,
        // 27.3 or 27.6.
        val base = when (systemVoltage) {
            SystemVoltage.AUTO -> getAutoPresetConfig(batteryType)
            SystemVoltage.V12 -> get12VPresetConfig(batteryType)
            SystemVoltage.V24 -> getScaledPresetConfig(batteryType, SystemVoltage.V24, 2.0f)
        }
        return FloatVoltagePresets.applyStrategy(base, floatStrategy)
    }

    /**
     * V24 gives 12, while V12 and AUTO both give 6, because AUTO is not resolved here.
     */
    fun seriesCountForDisplay(systemVoltage: SystemVoltage): Int =
        when (systemVoltage) {
            SystemVoltage.V24 -> 12
            else -> 6
        }

    /**
     * Returns null only when both the config and the active voltage are AUTO, so no concrete
     * voltage is known. A fixed config voltage always wins over the active one.
     */
    fun effectiveSystemVoltage(config: BatteryConfig, activeSystemVoltage: SystemVoltage): SystemVoltage? {
        return when (config.systemVoltage) {
            SystemVoltage.AUTO -> activeSystemVoltage.takeIf { it == SystemVoltage.V12 || it == SystemVoltage.V24 }
            SystemVoltage.V12 -> SystemVoltage.V12
            SystemVoltage.V24 -> SystemVoltage.V24
        }
    }

    /**
     * Uses the default float strategy, which cannot change the result because the strategy only
     * touches floatChargeVoltage. Example: AGM with an AUTO config and active V24 gives 14.7 × 2 =
     * 29.4.
     */
    fun presetChargeTarget(config: BatteryConfig, activeSystemVoltage: SystemVoltage): Float? {
        val systemVoltage = effectiveSystemVoltage(config, activeSystemVoltage) ?: return null
        return getPresetConfig(config.batteryType, systemVoltage).fullChargeVoltage
    }

    /**
     * Takes the highest of the voltages that the charge target must stay above. Example: the
     * SEALED 12 V values with float 13.7 give max(12.0, 13.7, 13.0, 10.5) = 13.7, so the minimum
     * is 13.71.
     */
    fun minimumChargeTarget(config: BatteryConfig): Float {
        val dependencyFloor = maxOf(
            config.nominalVoltage,
            config.floatChargeVoltage,
            config.fastReturnVoltage,
            config.bulkChargeStartVoltage
        )
        return dependencyFloor + CHARGE_TARGET_STEP_V
    }

    /**
     * Keeps fastChargeVoltage and fullChargeVoltage equal, which is the state
     * hasAdjustedChargeTarget compares against the preset. No range check is made here, so a value
     * below minimumChargeTarget is stored as given.
     */
    fun applyChargeTarget(config: BatteryConfig, targetVoltage: Float): BatteryConfig {
        return config.copy(
            fastChargeVoltage = targetVoltage,
            fullChargeVoltage = targetVoltage
        )
    }

    /**
     * Returns false when no effective voltage resolves. Otherwise it returns true if either
     * voltage differs from the preset by more than the tolerance, so values that differ only by
     * float rounding still count as unchanged. Example: AGM at V12 has a preset of 14.7, and a
     * stored 14.72 differs by 0.02 > 0.005, giving true.
     */
    fun hasAdjustedChargeTarget(
        config: BatteryConfig,
        activeSystemVoltage: SystemVoltage,
        tolerance: Float = 0.005f
    ): Boolean {
        val preset = presetChargeTarget(config, activeSystemVoltage) ?: return false
        return kotlin.math.abs(config.fastChargeVoltage - preset) > tolerance ||
            kotlin.math.abs(config.fullChargeVoltage - preset) > tolerance
    }

    /**
     * Returns the 12 V values tagged AUTO. Because nominalVoltage 12.0 is below 18, applyStrategy
     * later picks the 12 V float tiers for this config.
     */
    private fun getAutoPresetConfig(batteryType: BatteryType): BatteryConfig {
        val base = get12VPresetConfig(batteryType)
        return base.copy(systemVoltage = SystemVoltage.AUTO)
    }
    
    /**
     * 12V系统预设
     */
    private fun get12VPresetConfig(batteryType: BatteryType): BatteryConfig {
        // Fast and full charge voltages are equal in every preset, which is what
        // hasAdjustedChargeTarget compares with. Only FLOODED sets equalization values here; the
        // other types keep whatever BatteryConfig supplies for them.
        return when (batteryType) {
            BatteryType.SEALED -> BatteryConfig(
                batteryType = batteryType,
                systemVoltage = SystemVoltage.V12,
                nominalVoltage = 12.0f,
                fastChargeVoltage = 14.4f,
                absorptionDuration = 120,
                floatChargeVoltage = 13.7f,
                fastReturnVoltage = 13.0f,
                bulkChargeStartVoltage = 10.5f,
                fullChargeVoltage = 14.4f,
                overVoltageProtection = 15.0f,
                lowVoltageDisconnect = 11.2f,
                lowVoltageReturn = 12.6f,
                overVoltageReturn = 14.5f,
                temperatureCompensation = 0f
            )

            BatteryType.GEL -> BatteryConfig(
                batteryType = batteryType,
                systemVoltage = SystemVoltage.V12,
                nominalVoltage = 12.0f,
                fastChargeVoltage = 14.2f,
                absorptionDuration = 180,
                floatChargeVoltage = 13.6f,
                fastReturnVoltage = 12.8f,
                bulkChargeStartVoltage = 10.5f,
                fullChargeVoltage = 14.2f,
                overVoltageProtection = 14.5f,
                lowVoltageDisconnect = 11.1f,
                lowVoltageReturn = 12.5f,
                overVoltageReturn = 14.0f,
                temperatureCompensation = 0f
            )

            BatteryType.FLOODED -> BatteryConfig(
                batteryType = batteryType,
                systemVoltage = SystemVoltage.V12,
                nominalVoltage = 12.0f,
                fastChargeVoltage = 14.8f,
                absorptionDuration = 240,
                floatChargeVoltage = 13.8f,
                fastReturnVoltage = 13.2f,
                bulkChargeStartVoltage = 10.5f,
                fullChargeVoltage = 14.8f,
                overVoltageProtection = 15.7f,
                lowVoltageDisconnect = 11.1f,
                lowVoltageReturn = 12.6f,
                overVoltageReturn = 15.0f,
                equalizationVoltage = 15.6f,
                equalizationDuration = 120,
                temperatureCompensation = 0f
            )

            BatteryType.AGM -> BatteryConfig(
                batteryType = batteryType,
                systemVoltage = SystemVoltage.V12,
                nominalVoltage = 12.0f,
                fastChargeVoltage = 14.7f,
                absorptionDuration = 150,
                floatChargeVoltage = 13.8f,
                fastReturnVoltage = 13.2f,
                bulkChargeStartVoltage = 10.5f,
                fullChargeVoltage = 14.7f,
                overVoltageProtection = 15.2f,
                lowVoltageDisconnect = 11.3f,
                lowVoltageReturn = 12.7f,
                overVoltageReturn = 14.7f,
                temperatureCompensation = 0f
            )
        }
    }

    /**
     * Multiplies every voltage field, while currents and temperatureCompensation are copied
     * unchanged. Equalization is scaled only when positive, so FLOODED 15.6 becomes 31.2 at ×2,
     * and a zero or negative value becomes 0f.
     */
    private fun getScaledPresetConfig(
        batteryType: BatteryType,
        targetVoltage: SystemVoltage,
        multiplier: Float
    ): BatteryConfig {
        val base = get12VPresetConfig(batteryType)
        return base.copy(
            systemVoltage = targetVoltage,
            nominalVoltage = base.nominalVoltage * multiplier,
            fastChargeVoltage = base.fastChargeVoltage * multiplier,
            floatChargeVoltage = base.floatChargeVoltage * multiplier,
            fastReturnVoltage = base.fastReturnVoltage * multiplier,
            bulkChargeStartVoltage = base.bulkChargeStartVoltage * multiplier,
            fullChargeVoltage = base.fullChargeVoltage * multiplier,
            overVoltageProtection = base.overVoltageProtection * multiplier,
            lowVoltageDisconnect = base.lowVoltageDisconnect * multiplier,
            lowVoltageReturn = base.lowVoltageReturn * multiplier,
            overVoltageReturn = base.overVoltageReturn * multiplier,
            equalizationVoltage = if (base.equalizationVoltage > 0f) base.equalizationVoltage * multiplier else 0f
        )
    }
    
    /**
     * 获取电池类型描述（面向用户介绍）
     */
    fun getBatteryTypeDescription(batteryType: BatteryType): String {
        // Returns fixed Chinese text for display. The when is exhaustive, so adding a BatteryType
        // requires a new branch here and in the methods below.
        return when (batteryType) {
            BatteryType.SEALED -> "密封铅酸电池 - 采用阀控式设计，外壳为塑料材质，密封性好，顶部有安全阀，防止内部气体积聚和酸液泄漏。免维护设计，无需添加电解液。"
            BatteryType.GEL -> "胶体电池 - 属于铅酸蓄电池的一种，是在硫酸中添加胶凝剂，使硫酸电液变为胶态。其外观与密封铅酸电池相似，但内部电解质呈胶状。"
            BatteryType.FLOODED -> "开口铅酸电池 - 由几个相互连接的2V单体电池组成，采用DIN格式，基于管状和栅状电极以及液体电解质，顶部有可打开的盖子，用于添加电解液和检查内部情况。"
            BatteryType.AGM -> "AGM电池 - 采用超细玻璃纤维（AGM）作为隔板来吸附电池硫酸电解液，属于贫液式电池，外壳为密封结构，与密封铅酸电池外观相似，但内部结构不同。"
        }
    }

    /**
     * Returns a lookup key rather than text, unlike the neighbouring description methods.
     */
    fun getBatteryTypeRecognitionDescriptionKey(batteryType: BatteryType): String {
        return when (batteryType) {
            BatteryType.SEALED -> "recognitionSealed"
            BatteryType.GEL -> "recognitionGel"
            BatteryType.FLOODED -> "recognitionFlooded"
            BatteryType.AGM -> "recognitionAgm"
        }
    }
    
    /**
     * 获取电池类型应用建议
     */
    fun getBatteryApplicationAdvice(batteryType: BatteryType): String {
        // Fixed Chinese advice per type, listing typical uses and strengths.
        return when (batteryType) {
            BatteryType.SEALED -> "适用场景：UPS不间断电源、应急照明系统、安防监控设备、小型备用电源等。优势是免维护、密封性好，适合室内使用。"
            BatteryType.GEL -> "适用场景：太阳能系统、风能储能、深循环应用、海洋设备、高温环境等。优势是深循环性能好，耐高温，适合频繁充放电。"
            BatteryType.FLOODED -> "适用场景：高尔夫球车、叉车、大型备用电源、电信基站等。优势是成本低、容量大，但需要定期维护和加水。"
            BatteryType.AGM -> "适用场景：房车、船舶、摩托车、高性能汽车启动电池等。优势是抗震性好、可任意角度安装、内阻低、大电流放电性能好。"
        }
    }
}
