package com.example.ble_demo.model

/**
 * MPPT algorithm state, filled from the mppt* fields of BluetoothSolarData.
 */
data class MpptData(
    val algorithm: String = "UNKNOWN",  // 当前算法
    val status: String = "UNKNOWN",     // MPPT状态
    val direction: String = "UNKNOWN",  // MPPT方向
    val oscillation: Int = 0,           // 振荡检测
    val stability: Int = 0,             // 稳定计数
    val efficiency: Float = 0f,         // 效率 %
    val powerGain: Float = 0f,          // 功率增益
    val pwmValue: Int = 0               // PWM占空比
)
