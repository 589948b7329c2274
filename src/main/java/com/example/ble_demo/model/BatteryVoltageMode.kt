package com.example.ble_demo.model

/**
 * How the device picks the battery voltage class (M= in BAT_META): AUTO detects it, FIXED uses
 * FIX=; UNSET until meta has been received.
 */
enum class BatteryVoltageMode {
    AUTO,
    FIXED,
    UNSET
}
