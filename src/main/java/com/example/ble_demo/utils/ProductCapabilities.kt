/*
 * Describes one product model: its names, supported system voltages, isMppt flag and current
 * limit.
 */
package com.example.ble_demo.utils

import com.example.ble_demo.model.SystemVoltage

data class ProductCapabilities(
    val model: String,
    val displayName: String,
    val supportedVoltages: Set<SystemVoltage>,
    val isMppt: Boolean,
    val maxCurrentA: Float
)
