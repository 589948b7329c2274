/*
 * Snapshot of a BMS alert: a pending flag plus target and trip voltages.
 */
package com.example.ble_demo.ble

data class BmsAlertStatus(
    val pending: Boolean = false,
    val targetVoltage: Float = 0.0f,
    val tripVoltage: Float = 0.0f
)
