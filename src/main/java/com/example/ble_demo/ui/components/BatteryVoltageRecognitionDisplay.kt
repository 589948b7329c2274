/*
 * Enumerates five display states for battery voltage recognition, from pending configuration to
 * unidentified.
 */
package com.example.ble_demo.ui.components

internal enum class BatteryVoltageRecognitionDisplay {
    PENDING_CONFIGURATION,
    DETECTING,
    RESOLVED_12V,
    RESOLVED_24V,
    UNIDENTIFIED,
}
