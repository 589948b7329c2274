/*
 * Holds a voltage axis's bounds and spacing, from which evenly spaced ticks are derived.
 */
package com.example.ble_demo.ui.components

/** Fixed seven-tick voltage axis. */
data class VoltageAxisRange(
    val minVoltage: Double,
    val maxVoltage: Double,
    val step: Double
) {
    /**
     * The inclusive range yields grid count plus one ticks, starting at minVoltage.
     */
    val tickValues: List<Double>
        get() = (0..VOLTAGE_AXIS_GRID_COUNT).map { minVoltage + step * it }
}
