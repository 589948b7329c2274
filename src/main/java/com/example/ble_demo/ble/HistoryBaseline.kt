/*
 * Baseline millivolts over an index range, with sample count and partial flag.
 */
package com.example.ble_demo.ble

data class HistoryBaseline(
    val firstIndex: Int,
    val lastIndex: Int,
    val mv: Double,
    val sampleCount: Int,
    val partial: Boolean,
)
