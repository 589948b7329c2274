package com.example.ble_demo.model

/**
 * AUTO names no voltage; only V12 and V24 name one.
 */
enum class SystemVoltage {
    AUTO,   // System Auto detect voltage
    V12,
    V24
}
