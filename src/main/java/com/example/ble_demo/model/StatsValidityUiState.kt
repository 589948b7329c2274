package com.example.ble_demo.model

/**
 * Whether device statistics may be shown and read: history reads are blocked while the device
 * time is not synced (isTimeBlocked); minValue/maxValue/isFrozen hold the shown range.
 */
data class StatsValidityUiState(
    val isAvailable: Boolean = true,
    val isTimeBlocked: Boolean = false,
    val minValue: Float = 0.0f,
    val maxValue: Float = 0.0f,
    val isFrozen: Boolean = false,
    val hasInvalidTimeData: Boolean = false
) {
    /** History reads (DAILY7/MONTHLY12) are blocked by an unsynced device time. */
    val historyBlockedByUnsyncedTime: Boolean
        get() = isTimeBlocked

    fun isTimeValidForStats(): Boolean = isAvailable && !isTimeBlocked
}
