package com.example.ble_demo.model

/**
 * One day of the device's 7-day archive ($QUERY,DAILY7); timestamp is the day start in epoch
 * seconds.
 */
data class DailyStatRecord(
    val timestamp: Long,
    val energyWh: Float,
    val electricityAs: Float,
    val avgSolarVoltage: Float,
    val avgBatteryVoltage: Float,
    val peakSolarPowerW: Float,
    val peakCurrentA: Float
)
