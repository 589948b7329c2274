package com.example.ble_demo.model

/**
 * One month of the device's 12-month archive ($QUERY,MONTHLY12); monthTimestamp is the month start
 * in epoch seconds.
 */
data class MonthlyStatRecord(
    val monthTimestamp: Long,
    val energyWh: Float,
    val electricityAs: Float,
    val avgSolarVoltage: Float,
    val avgBatteryVoltage: Float,
    val peakSolarPowerW: Float,
    val peakCurrentA: Float
)
