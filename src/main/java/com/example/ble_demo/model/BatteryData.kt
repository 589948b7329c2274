package com.example.ble_demo.model

/**
 * Battery section of SolarControllerData: live readings first, then the configuration confirmed
 * by the device (state, revision, voltage classes, per-class profiles and the active config).
 */
data class BatteryData(
    val voltage: Float = 0.0f,                 // 电池电压 V
    val compensatedVoltage: Float = 0.0f,      // 补偿后电池电压 V
    val current: Float = 0.0f,                 // 充电电流 A
    val level: Int = 0,                        // SOC %
    val status: BatteryStatus = BatteryStatus.NORMAL,
    val isCharging: Boolean = false,
    val chargingStage: ChargingStage = ChargingStage.PRECHARGE,
    val type: BatteryType = BatteryType.SEALED,
    val systemVoltage: SystemVoltage = SystemVoltage.AUTO,      // 配置的系统电压
    val activeSystemVoltage: SystemVoltage = SystemVoltage.AUTO, // 设备当前识别的系统电压
    val configState: BatteryConfigState = BatteryConfigState.LOADING,
    val configRevision: Long = 0L,
    val setupTypeSelected: Boolean = false,
    val voltageMode: BatteryVoltageMode = BatteryVoltageMode.UNSET,
    val supportedVoltageClasses: Set<BatteryVoltageClass> = emptySet(),
    val validVoltageClasses: Set<BatteryVoltageClass> = emptySet(),
    val activeVoltageClass: BatteryVoltageClass? = null,
    val fixedVoltageClass: BatteryVoltageClass? = null,
    val profiles: Map<BatteryVoltageClass, BatteryConfig> = emptyMap(),
    val config: BatteryConfig = BatteryConfig(),
    val isConfigConfirmed: Boolean = false
)
