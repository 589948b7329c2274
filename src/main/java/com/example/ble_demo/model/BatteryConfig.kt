package com.example.ble_demo.model

/**
 * Every field has a default, so BatteryConfig() alone builds a complete profile: SEALED battery,
 * AUTO system voltage, 12 V nominal. As a data class, configs compare by value, and single fields
 * change through copy().
 */
data class BatteryConfig(
    val batteryType: BatteryType = BatteryType.SEALED,
    val systemVoltage: SystemVoltage = SystemVoltage.AUTO,
    val nominalVoltage: Float = 12.0f,

    // 充电电压
    val fastChargeVoltage: Float = 14.4f,      // 快速充电电压 V
    val absorptionDuration: Int = 120,         // 吸收时长
    val floatChargeVoltage: Float = 13.7f,     // 浮充电压 V
    val fastReturnVoltage: Float = 13.0f,      // 快速返回电压 V
    val bulkChargeStartVoltage: Float = 10.5f, // 主充电压 V
    val fullChargeVoltage: Float = 14.4f,      // 全充电压 V
    val overVoltageProtection: Float = 15.0f,  // 过电保护电压 V
    val lowVoltageDisconnect: Float = 11.2f,   // 低电压保护电压 V
    val lowVoltageReturn: Float = 12.6f,       // 低电压返回电压 V
    val overVoltageReturn: Float = 14.5f,      // 过压返回 V

    // 均衡/保护
    val equalizationVoltage: Float = 0.0f,     // 均充 V
    val equalizationDuration: Int = 0,         // 均充时长
    val equalizationPeriod: Int = 0,           // 均充周期
    val temperatureCompensation: Float = 0.0f, // 温补
    val prechargeCurrent: Float = 0.0f,        // 预充电流 A（写入/回读的派生配置置 0）
    val prechargeCurrentLimit: Float = 0.5f,   // 预充电电流 A
    val maxChargeCurrent: Float = 5.0f,        // 最大充电电流 A
    val terminationCurrent: Float = 0.0f       // 尾流电流 A
)
