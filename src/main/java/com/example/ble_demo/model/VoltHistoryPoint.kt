/*
 * Holds one battery-voltage history sample with its timing, coverage and sequence metadata.
 */
package com.example.ble_demo.model

data class VoltHistoryPoint(
    val timestampSec: Long,
    val batteryVoltageV: Float,
    val meanPowerW: Float?,
    val coveredSeconds: Int,
    val timeState: HistoryTimeState,
    val sequence: Long,
    val session: Long,
    val elapsedSeconds: Long,
    val partialCoverage: Boolean
) {
    /**
     * Only SYNCED samples with a positive timestamp count as valid.
     */
    val timeValid: Boolean
        get() = timeState == HistoryTimeState.SYNCED && timestampSec > 0
}
