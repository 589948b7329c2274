/*
 * Immutable value grouping a count with two Double deltas; equality compares all three.
 */
package com.example.ble_demo.ble

data class KeyRecordTrend(
    val count: Int,
    val minimumDeltaMv: Double,
    val lowDurationDeltaMs: Double
)
