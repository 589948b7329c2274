/*
 * Builds the BAT_PROFILE configuration command from a BatteryConfig and checks a config against
 * ordering and range rules. Small private helpers read and write Compose MutableState values for
 * text fields and on/off flags. Enum converters map system voltage and battery type to protocol
 * tokens. validateBatteryConfig stops at the first broken rule, logs it through log and returns
 * false, so each call reports only one failure. Equalization values are sent only for flooded
 * batteries, which is the same rule validation enforces.
 */
package com.example.ble_demo.ui.components

import android.util.Log
import androidx.compose.runtime.MutableState
import com.example.ble_demo.model.BatteryConfig
import com.example.ble_demo.model.BatteryType
import com.example.ble_demo.model.BatteryVoltageClass
import com.example.ble_demo.model.SystemVoltage
import java.util.Locale
import kotlin.math.abs

private fun fieldText(state: MutableState<String>): String = state.value

private fun flagValue(state: MutableState<Boolean>): Boolean = state.value

private fun setFlagValue(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The state is updated before the callback runs, so the callback sees the field already holding
 * the new text.
 */
private fun onFieldValueChange(onValueChange: (String) -> Unit, state: MutableState<String>, value: String) {
    setFieldText(state, value)
    onValueChange(value)
}

// 标志关闭且输入为空时恢复为默认文本
private fun onFlagChanged(default: String, flagState: MutableState<Boolean>, valueState: MutableState<String>, enabled: Boolean) {
    setFlagValue(flagState, enabled)
    // isBlank also treats whitespace-only text as empty; enabling the flag never changes the text.
    if (!enabled && fieldText(valueState).isBlank()) {
        setFieldText(valueState, default)
    }
}

/**
 * 生成电池参数配置命令。
 */
fun generateBatteryProfileCommand(
    txId: Long,
    voltageClass: BatteryVoltageClass,
    config: BatteryConfig
): String {
    // For example, FLOODED becomes "FLA" and GEL stays "GEL".
    val type = convertBatteryTypeToString(config.batteryType)
    val isFlooded = config.batteryType == BatteryType.FLOODED

    return buildString {
        // The backslash escapes the template sign, so the command starts with a literal dollar
        // sign; each later field is prefixed with a comma.
        append("\$CFG,BAT_PROFILE:")
        append("TX=$txId")
        append(",SV=${voltageClass.volts}")
        append(",T=$type")
        append(",NV=${config.nominalVoltage.toFormatted(2)}")
        append(",FV=${config.fastChargeVoltage.toFormatted(2)}")
        append(",FT=${config.absorptionDuration}")
        append(",FR=${config.fastReturnVoltage.toFormatted(2)}")
        append(",FLV=${config.floatChargeVoltage.toFormatted(2)}")
        append(",BS=${config.bulkChargeStartVoltage.toFormatted(2)}")
        append(",UV=${config.fullChargeVoltage.toFormatted(2)}")
        append(",OV=${config.overVoltageProtection.toFormatted(2)}")
        // For any type other than FLOODED, EV, ET and EP are sent as 0.00, 0 and 0 whatever the
        // config holds.
        append(",EV=${if (isFlooded) config.equalizationVoltage.toFormatted(2) else 0.00f.toFormatted(2)}")
        append(",ET=${if (isFlooded) config.equalizationDuration else 0}")
        append(",EP=${if (isFlooded) config.equalizationPeriod else 0}")
        // TC is always zero, which matches validation rejecting any non-zero
        // temperatureCompensation.
        append(",TC=${0.000f.toFormatted(3)}")
        append(",PT=${config.prechargeCurrentLimit.toFormatted(2)}")
        // MC is the only one-decimal field, so 15 is sent as "15.0" while other currents use two
        // places.
        append(",MC=${config.maxChargeCurrent.toFormatted(1)}")
        append(",IT=${config.terminationCurrent.toFormatted(2)}")
    }
}

/** Float按指定小数位数格式化，null按0处理 */
private fun Float?.toFormatted(decimals: Int): String {
    // A null value is sent as zero, e.g. "0.00" at two decimals; a decimals count other than 1, 2
    // or 3 falls back to two places.
    val value = this ?: 0f
    return when (decimals) {
        // Locale.US keeps a dot as the decimal separator, so device locale cannot change the
        // command.
        1 -> String.format(Locale.US, "%.1f", value)
        2 -> String.format(Locale.US, "%.2f", value)
        3 -> String.format(Locale.US, "%.3f", value)
        else -> String.format(Locale.US, "%.2f", value)
    }
}

/**
 * 将 SystemVoltage 转换为字符串。
 */
fun convertSystemVoltageToString(systemVoltage: SystemVoltage): String {
    return when (systemVoltage) {
        SystemVoltage.V12 -> "12"
        SystemVoltage.V24 -> "24"
        SystemVoltage.AUTO -> "AUTO"
    }
}

/**
 * 将 BatteryType 转换为字符串。
 */
fun convertBatteryTypeToString(batteryType: BatteryType): String {
    return when (batteryType) {
        BatteryType.SEALED -> "SLA"
        BatteryType.GEL -> "GEL"
        BatteryType.FLOODED -> "FLA"
        BatteryType.AGM -> "AGM"
    }
}

/**
 * 验证电池配置的有效性。
 */
fun validateBatteryConfig(config: BatteryConfig): Boolean {
    // 快充电压必须大于浮充电压
    if (config.fastChargeVoltage <= config.floatChargeVoltage) {
        log("❌ [验证] 快充电压必须大于浮充电压")
        return false
    }

    // 标称、快充、浮充电压不能为负数或零
    if (config.nominalVoltage <= 0 || config.fastChargeVoltage <= 0 || config.floatChargeVoltage <= 0) {
        log("❌ [验证] 电压参数不能为负数或零")
        return false
    }

    // 快充电压必须大于标称电压
    if (config.fastChargeVoltage <= config.nominalVoltage) {
        log("❌ [验证] 快充电压必须大于标称电压")
        return false
    }

    // 快充返回电压必须小于快充电压
    if (config.fastReturnVoltage >= config.fastChargeVoltage) {
        log("❌ [验证] 快充返回电压必须小于快充电压")
        return false
    }

    // 恒流开始电压必须大于 0 且小于快充电压
    if (config.bulkChargeStartVoltage <= 0 || config.bulkChargeStartVoltage >= config.fastChargeVoltage) {
        log("❌ [验证] 恒流开始电压必须大于0且小于快充电压")
        return false
    }

    // 满充电压必须大于或等于快充电压
    if (config.fullChargeVoltage < config.fastChargeVoltage) {
        log("❌ [验证] 满充电压必须大于或等于快充电压")
        return false
    }

    // 过压保护电压必须大于满充电压
    if (config.overVoltageProtection <= config.fullChargeVoltage) {
        log("❌ [验证] 过压保护电压必须大于满充电压")
        return false
    }

    // A positive equalization voltage turns equalization on; it must lie strictly between fast
    // charge and over-voltage, e.g. 15.5 passes with 14.4 and 16.0.
    if (config.equalizationVoltage > 0f) {
        if (config.batteryType != BatteryType.FLOODED) {
            log("❌ [验证] 仅开口铅酸电池允许均衡充电")
            return false
        }
        if (config.equalizationVoltage <= config.fastChargeVoltage) {
            log("❌ [验证] 均衡电压必须大于快充电压")
            return false
        }
        if (config.equalizationVoltage >= config.overVoltageProtection) {
            log("❌ [验证] 均衡电压必须小于过压保护电压")
            return false
        }
    } else if (config.equalizationDuration != 0 || config.equalizationPeriod != 0) {
        log("❌ [验证] 均衡电压为0时均衡时间和周期也必须为0")
        return false
    }

    // Absorption time is in minutes, inclusive at both ends, so 10 and 1440 pass and 9 fails.
    if (config.absorptionDuration !in 10..1440 || config.equalizationDuration < 0 || config.equalizationPeriod < 0) {
        log("❌ [验证] 恒压时间必须在10~1440分钟，其他时间参数不能为负数")
        return false
    }

    if (!config.prechargeCurrentLimit.isFinite() || config.prechargeCurrentLimit !in 0.30f..5.00f) {
        log("❌ [验证] 预充阶段最大充电电流必须在0.30~5.00A之间")
        return false
    }
    // Zero is allowed on its own; values above zero but below 0.30 fail, so 0.2 is rejected.
    if (!config.maxChargeCurrent.isFinite() ||
        config.maxChargeCurrent !in 0.0f..60.0f ||
        (config.maxChargeCurrent > 0.0f && config.maxChargeCurrent < 0.30f)
    ) {
        log("❌ [验证] 最大充电电流必须为0或在0.30~60A之间")
        return false
    }
    // The check is skipped when the maximum is 0.
    if (config.maxChargeCurrent > 0.0f && config.prechargeCurrentLimit > config.maxChargeCurrent) {
        log("❌ [验证] 预充阶段最大充电电流不得超过最大充电电流")
        return false
    }
    // With a maximum of 10, a termination current of 10 fails but 9.99 passes; 0 always passes.
    if (config.terminationCurrent !in 0.0f..10.0f ||
        (config.terminationCurrent > 0.0f &&
            config.maxChargeCurrent > 0.0f &&
            config.terminationCurrent >= config.maxChargeCurrent)
    ) {
        log("❌ [验证] 恒压终止电流必须为0~10A，非0时必须小于最大充电电流")
        return false
    }
    // The tolerance lets tiny float rounding errors count as zero.
    if (abs(config.temperatureCompensation) > 0.000001f) {
        log("❌ [验证] 当前无电池温度探头，温度补偿必须为0")
        return false
    }

    return true
}

fun log(message: String) {
    // Messages go to the debug log under the "BatteryConfig" tag.
    Log.d("BatteryConfig", message)
}
