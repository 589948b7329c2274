package com.example.ble_demo.model

/**
 * State of a device MPPT test: running flag, seconds left and the best point found so far.
 */
data class MpptTestStatus(
    val isRunning: Boolean = false,
    val remainingTime: Int = 0,
    val maxPowerPoint: MaxPowerPoint = MaxPowerPoint()
)
