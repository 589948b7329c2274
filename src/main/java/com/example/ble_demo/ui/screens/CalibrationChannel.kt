/*
 * Groups one channel's code, name key, unit, optional reading and gain.
 */
package com.example.ble_demo.ui.screens

internal data class CalibrationChannel(
    val code: String,
    val nameKey: String,
    val unit: String,
    val value: Float?,
    val gain: Float
)
