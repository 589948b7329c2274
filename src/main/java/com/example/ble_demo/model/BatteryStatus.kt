/*
 * Battery status values; BatteryData starts at NORMAL until a reading sets another.
 */
package com.example.ble_demo.model

enum class BatteryStatus {
    NORMAL,
    LOW,
    CRITICAL,
    MISMATCH,
    OVERVOLTAGE,
    UNDERVOLTAGE,
    DISCONNECT
}
