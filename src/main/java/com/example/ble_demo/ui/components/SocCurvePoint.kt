package com.example.ble_demo.ui.components

/**
 * A point on the SOC/voltage curve.
 */
data class SocCurvePoint(
    val soc: Float,
    val voltage: Float
)
