package com.example.ble_demo.ui.screens

import com.example.ble_demo.ble.MeasurementConfigOperation

/**
 * Pairs a config operation with its channel; channel defaults to an empty string.
 */
internal data class PendingCalibrationOperation(
    val operation: MeasurementConfigOperation,
    val channel: String = ""
) {
    companion object {
        // The threshold operation, which applies to no single channel.
        val Threshold = PendingCalibrationOperation(MeasurementConfigOperation.THRESHOLD)
    }
}
