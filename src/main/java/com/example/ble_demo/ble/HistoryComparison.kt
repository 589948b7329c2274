/*
 * Time window in seconds with voltage delta, energy, covered time and status flags.
 */
package com.example.ble_demo.ble

data class HistoryComparison(
    val startSec: Long,
    val endSec: Long,
    val deltaMv: Double,
    val energyWh: Double,
    val coveredSeconds: Long,
    val incomplete: Boolean,
    val driving: Boolean,
    val highVoltage: Boolean,
)
