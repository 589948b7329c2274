/*
 * Immutable value that holds the nullable selected system voltage, a controls-enabled flag and the
 * recognition display state.
 */
package com.example.ble_demo.ui.components

import com.example.ble_demo.model.SystemVoltage

internal data class BatteryVoltageDisplayPolicy(
    val selectedVoltage: SystemVoltage?,
    val controlsEnabled: Boolean,
    val recognition: BatteryVoltageRecognitionDisplay
)
