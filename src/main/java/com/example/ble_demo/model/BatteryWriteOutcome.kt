package com.example.ble_demo.model

/**
 * Result of a battery profile write: committed and read back equal, committed but not confirmed
 * by readback, or failed (nothing committed).
 */
enum class BatteryWriteOutcome {
    VERIFIED,
    COMMITTED_UNVERIFIED,
    FAILED
}
