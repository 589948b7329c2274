package com.example.ble_demo.ble

import com.example.ble_demo.model.BatteryConfig
import com.example.ble_demo.model.BatteryVoltageClass
import com.example.ble_demo.model.BatteryVoltageMode

/**
 * 蓝牙太阳能充电数据类
 * 包含所有从蓝牙设备接收的实时数据
 */
data class BluetoothSolarData(
    val batteryFastCapture: Boolean = false,
    // === A. 核心运行状态 ===
    val batteryVoltage: Float = Float.NaN,           // 电池电压 (V)
    val batteryCompensatedVoltage: Float = Float.NaN, // 补偿后电池电压 (V)
    val chargeCurrent: Float = Float.NaN,            // 充电电流 (A)
    val chargePower: Float = Float.NaN,              // 充电功率 (W)
    val batteryCurrent: Float = Float.NaN,           // 电池电流 (A)
    val dcCurrent: Float = Float.NaN,                // 直流输出电流 (A)
    val dcOutputPower: Int = -1,                     // 直流输出功率 (W)，-1 未知
    val batterySoc: Int = -1,                        // 电池SOC (%)
    val chargeState: String = "PRECHARGE",           // 充电状态
    val cn3767State: Cn3767State = Cn3767State.UNKNOWN,
    val cn3767RawState: Cn3767State = Cn3767State.UNKNOWN,
    val vehicleState: VehicleState = VehicleState.UNKNOWN,
    val batteryStatus: String = "NORMAL",            // 电池状态
    
    // === B. 电池配置 ===
    val batteryType: Int = 0,                        // 电池类型
    val batteryConfigReceived: Boolean = false,      // 是否已收到设备确认的实时配置
    val batteryMetaReceived: Boolean = false,        // 是否已收到量程/支持能力元数据
    val batteryMetaUpdatedAt: Long = 0L,             // 元数据更新时间
    val batteryProfileReceived: Boolean = false,     // 是否已收到档位参数
    val batteryConfigValid: Boolean = false,
    val batteryReadPending: Boolean = false,
    val batteryWritePending: Boolean = false,
    val batteryConfigRevision: Long = 0L,             // 设备确认的配置版本
    val batteryConfigCommittedUnverified: Boolean = false,
    val batterySetupFlagReceived: Boolean = false,
    val batterySetupRequired: Boolean = false,
    val batteryConfiguredSystemVoltage: String = "AUTO",
    val batteryActiveSystemVoltage: String = "?",
    val batteryVoltageMode: BatteryVoltageMode = BatteryVoltageMode.UNSET,
    val batteryVoltageLabel: String = "UNSET",       // AUTO / 12V / 24V / UNSET
    val batteryVoltageModeConflict: Boolean = false,
    val batteryVoltageModeParts: Set<String> = emptySet(),
    val batteryVoltageModeMissing: Set<String> = emptySet(),
    val batteryVoltageModeExpectedSlot: Int? = null,
    val batteryVoltageRejectionReason: String? = null,
    val batterySupportedVoltageClasses: Set<BatteryVoltageClass> = emptySet(),  // Supported classes
    val batteryValidVoltageClasses: Set<BatteryVoltageClass> = emptySet(),  // Classes with saved profiles
    val batteryActiveVoltageClass: BatteryVoltageClass? = null,
    val batteryFixedVoltageClass: BatteryVoltageClass? = null,
    val batteryProfiles: Map<BatteryVoltageClass, BatteryConfig> = emptyMap(),
    val batteryVoltageCellProfiles: Map<BatteryVoltageClass, BatteryConfig> = emptyMap(),
    val batteryNominalVoltage: Float = 12.0f,        // 标称电压 (V)
    val batteryFastChargeVoltage: Float = 14.4f,     // 快充电压 (V)
    val batteryAbsorptionDuration: Int = 120,        // 吸收时长
    val batteryFastReturnVoltage: Float = 13.0f,     // 快返电压 (V)
    val batteryFloatChargeVoltage: Float = 13.7f,    // 浮充电压 (V)
    val batteryBulkChargeStartVoltage: Float = 10.5f,// Bulk充电开始电压 (V)
    val batteryLowVoltageDisconnect: Float = 11.2f,  // 低压断开电压 (V)
    val batteryLowVoltageReturn: Float = 12.6f,      // 低压返回电压 (V)
    val batteryOverVoltageReturn: Float = 14.5f,     // 过压返回电压 (V)
    val batteryLvdReceived: Boolean = false,
    val batteryLvrReceived: Boolean = false,
    val batteryOvrReceived: Boolean = false,
    val batteryOvpReceived: Boolean = false,
    
    // === 高级配置参数 ===
    val batteryEqualizationVoltage: Float = 0.0f,    // 均衡电压 (V)
    val batteryEqualizationDuration: Int = 0,        // 均衡持续时间
    val batteryEqualizationPeriod: Int = 0,          // 均衡周期
    val batteryTemperatureCompensation: Float = 0.0f,// 温度补偿系数
    val batteryPrechargeCurrentLimit: Float = 0.5f,  // 预充限流 (A)
    val batteryMaxChargeCurrent: Float = 5.0f,       // 最大充电电流 (A)
    val batteryTerminationCurrent: Float = 0.0f,     // 终止电流 (A)
    
    // === C. 太阳能数据 ===
    val solarVoltage: Float = Float.NaN,             // 太阳能电压 (V)
    val solarCurrent: Float = Float.NaN,             // 太阳能电流 (A)
    val solarPower: Float = Float.NaN,               // 太阳能功率 (W)
    val solarStatus: String = "UNKN",                // 太阳能板状态
    val solarInputPower: Float = Float.NaN,          // 太阳能输入功率 (W)
    val solarPmaxW: Float = Float.NaN,               // 最大功率点 (W)
    val solarVmaxV: Float = Float.NaN,               // 最大功率点电压 (V)
    val solarImaxA: Float = Float.NaN,               // 最大功率点电流 (A)
    val solarPactualW: Float = Float.NaN,            // 实际功率 (W)
    val solarVactualV: Float = Float.NaN,            // 实际电压 (V)
    val solarIactualA: Float = Float.NaN,            // 实际电流 (A)
    
    // === D. 环境参数 ===
    val temperature: Float = Float.NaN,              // 温度 (℃)
    val boardTemperature: Float = Float.NaN,         // 板温 (℃)
    val chipTemperature: Float = Float.NaN,          // 芯片温度 (℃)
    val batteryTemperature: Float = Float.NaN,       // 电池温度 (℃)
    val ambientTemperature: Float = Float.NaN,       // 环境温度 (℃)
    
    // === E. PWM信息 ===
    val pwmDuty: Float = 0.0f,                       // PWM占空比 (%)
    val pwmFrequency: String = "200Hz",              // PWM频率
    val efficiency: Float = 0.0f,                    // 充电效率 (%)
    val fixedPwmEnabled: Boolean = false,            // 调试 PWM 输出
    val fixedPwmValue: Float = 0.0f,                 // 固定 PWM 百分比
    val currentDisplayThresholdMilliAmps: Int = 50,
    val batteryVoltageCalibrationGain: Float = 1.0f,
    val solarVoltageCalibrationGain: Float = 1.0f,
    val solarCurrentCalibrationGain: Float = 1.0f,
    val loadCurrentCalibrationGain: Float = 1.0f,
    val solarCurrentExtraGain: Float = 1.0f,
    val solarCurrentExtraGainStatus: String = "",
    val solarCurrentExtraGainUpdateSequence: Long = 0L,
    val solarCurrentExtraGainUpdateSuccess: Boolean = true,
    val measurementCalibrationStatus: String = "",
    val measurementConfigOperationResult: MeasurementConfigOperationResult = MeasurementConfigOperationResult(),
    
    // === F. 充电控制 ===
    val chargeEnabled: Boolean = true,               // 充电使能开关
    val protectionStatus: String = "NONE",           // 保护状态
    val equalizationState: String = "IDLE",          // 均衡状态
    val chargeSubstate: String = "NONE",             // 充电子状态
    
    // === G. 系统时间与时区 ===
    val deviceTime: Long = 0,                        // 设备时间
    val rawDeviceTime: Long = 0,                     // 原始设备时钟
    val deviceTimeHms: String = "",                  // 设备时钟 (HH:mm:ss)
    val timeZone: String = "UTC+8",                  // 时区信息
    val timeSyncStatus: String = "UNKNOWN",          // 时间同步状态
    val timeCalibrationStatus: String = "UNKNOWN",   // 自动校准状态
    val timezoneLabel: String = "",                  // 同步时发送的手机时区
    val deviceTimezone: String = "",                 // 设备时区
    val currentDaySeconds: Long = 0L,                // 设备当日秒数
    val lastTimeSyncAtMs: Long = 0L,                 // 上次时间同步 (ms)
    
    // === H. MPPT算法核心 ===
    val mpptAlgorithm: String = "UNKNOWN",           // 当前算法
    val mpptStatus: String = "UNKNOWN",              // MPPT状态
    val mpptDirection: String = "UNKNOWN",           // MPPT方向
    val mpptOscillation: Int = 0,                    // MPPT振荡检测
    val mpptStability: Int = 0,                      // MPPT稳定计数
    val mpptEfficiency: Float = 0f,                  // MPPT效率 (%)
    val mpptPowerGain: Float = 0f,                   // 功率增益
    val mpptPwmValue: Int = 0,                       // PWM占空比
    
    // === 算法扩展字段 ===
    val mpptType: String = "UNKNOWN",                // 算法类型
    val mpptMode: String = "UNKNOWN",                // 算法模式
    val mpptLastPower: Float = 0f,                   // 上次功率 (W)
    val mpptCurrentPower: Float = 0f,                // 当前功率 (W)
    val mpptStablePower: Float = 0f,                // 稳定功率 (W)
    val mpptLastPwm: Int = 0,                        // 上次PWM值
    val mpptDeltaTime: Int = 0,                      // 算法时间间隔
    val mpptRunning: String = "UNKNOWN",             // 是否运行中
    
    // === J. 电池主要配置 ===
    val batteryFullChargeVoltage: Float = 14.4f,     // 充满电电压 (V)
    val batteryOverVoltageProtection: Float = 15.0f, // 过压保护电压 (V)
    
    // === K. 固件信息 ===
    val productModel: String = "未知",               // 产品型号
    val productId: String = "未知",                  // 产品编号
    val hardwareVersion: String = "未知",             // 硬件版本号
    val softwareVersion: String = "未知",             // 软件版本号
    val adcChipVersion: String = "未知",              // ADC芯片版本
    val realtimeSampleSequence: Long = 0L,

    // === Z. 通用状态 ===
    val lastUpdateTime: Long = System.currentTimeMillis()
)
