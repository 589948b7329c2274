package com.example.ble_demo.model

data class SolarPanelData(
    val voltage: Float = 0.0f,          // 光伏电压 V
    val current: Float = 0.0f,          // 光伏电流 A
    val power: Float = 0.0f,            // 光伏功率 W
    val todayGeneration: Float = 0.0f,  // 今日发电量
    val totalGeneration: Float = 0.0f   // 累计发电量
)
