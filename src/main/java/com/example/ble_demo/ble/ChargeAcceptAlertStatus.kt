/*
 * Snapshot of a charge-acceptance alert; by default it is not pending, the type is "UNKNOWN",
 * voltages are zero and the action is "HOLD".
 */
package com.example.ble_demo.ble

data class ChargeAcceptAlertStatus(
    val pending: Boolean = false,
    val batteryType: String = "UNKNOWN",
    val targetVoltage: Float = 0.0f,
    val peakVoltage: Float = 0.0f,
    val relaxVoltage: Float = 0.0f,
    val action: String = "HOLD"
)
