/*
 * Holds one record's analysis results; dropPercent expresses drop as a percentage of before, or
 * null when either is missing or before isn't positive.
 */
package com.example.ble_demo.ble

data class KeyRecordAnalysis(
    val minimum: Int?,
    val start: Int? = null,
    val before: Int? = null,
    val drop: Int? = null,
    val lowDurationMs: Int? = null,
    val recoveryMs: Int? = null,
    val estimated: Boolean = false,
) {
    val dropPercent: Double?
        get() {
            val base = before
            val current = drop
            if (base == null || base <= 0 || current == null) return null
            return current * 100.0 / base
        }
}
