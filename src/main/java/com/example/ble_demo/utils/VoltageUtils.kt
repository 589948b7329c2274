/*
 * Converts between device voltage strings, numeric readings, display labels and SystemVoltage
 * values. Parsing works on substrings, not exact matches. Numeric detection maps a measured
 * battery voltage to a system class, and AUTO stands for an unrecognized value.
 */
package com.example.ble_demo.utils

import com.example.ble_demo.model.SystemVoltage

/**
 * 工具类，用于处理系统电压逻辑
 */
object VoltageUtils {

    /**
     * 将设备返回的电压字符串转换为 SystemVoltage 枚举
     *
     * @param voltageString 设备返回的电压字符串
     * @return SystemVoltage 枚举
     */
    fun parseVoltageString(voltageString: String?): SystemVoltage? {
        if (voltageString == null) return null
        return when {
            // "12" is checked before "24", so a string that contains both, such as "12/24V",
            // yields V12. The ignoreCase option has no effect on digits.
            voltageString.contains("12", ignoreCase = true) -> SystemVoltage.V12
            voltageString.contains("24", ignoreCase = true) -> SystemVoltage.V24
            else -> null
        }
    }

    /**
     * 将 SystemVoltage 枚举转换为 UI 显示字符串
     *
     * @param voltage 系统电压枚举
     * @return UI 显示字符串
     */
    fun voltageToString(voltage: SystemVoltage): String {
        return when (voltage) {
            SystemVoltage.AUTO -> "AUTO"
            SystemVoltage.V12 -> "12V"
            SystemVoltage.V24 -> "24V"
        }
    }

    /**
     * 获取电压倍数
     *
     * @param voltage 系统电压枚举
     * @return 电压倍数 (e.g., 1.0f 或 2.0f)
     */
    fun getVoltageMultiplier(voltage: SystemVoltage): Float {
        return when (voltage) {
            // AUTO uses the same multiplier as 12 V.
            SystemVoltage.AUTO, SystemVoltage.V12 -> 1.0f
            SystemVoltage.V24 -> 2.0f
        }
    }

    /**
     * 根据电压值检测电池系统电压类型
     *
     * 检测规则：
     * - 12V 系统：电压范围 [8V, 18V)
     * - 24V 系统：电压范围 [18V, 30V)
     * - 其他值（<8V 或 ≥30V）：返回 AUTO
     *
     * @param voltage 电池电压值（单位：伏特）
     * @return 检测到的系统电压类型（AUTO表示无法识别）
     */
    fun detectVoltageFromValue(voltage: Float): SystemVoltage {
        return when {
            // For example, 13.2 gives V12 and 18.0 gives V24. Both 7.5 and NaN give AUTO, because
            // every comparison with NaN is false.
            voltage >= 8f && voltage < 18f -> SystemVoltage.V12
            voltage >= 18f && voltage < 30f -> SystemVoltage.V24
            else -> SystemVoltage.AUTO
        }
    }
}
