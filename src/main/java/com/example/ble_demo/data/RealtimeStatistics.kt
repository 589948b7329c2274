package com.example.ble_demo.data

/**
 * Summary of the realtime points held by RealtimeDataManager; all zero when there are none.
 * connectionUptime is the share of points taken while connected, in percent.
 */
data class RealtimeStatistics(
    val totalDataPoints: Int = 0,
    val timeSpanMs: Long = 0L,
    val maxSolarPower: Float = 0f,
    val minSolarPower: Float = 0f,
    val avgSolarPower: Float = 0f,
    val maxBatteryVoltage: Float = 0f,
    val minBatteryVoltage: Float = 0f,
    val avgBatteryVoltage: Float = 0f,
    val maxTemperature: Float = 0f,
    val minTemperature: Float = 0f,
    val avgTemperature: Float = 0f,
    val connectionUptime: Float = 0f
)
