/*
 * Power axis; tickValues yields seven ticks from minPower, e.g. 0, 5, …, 30.
 */
package com.example.ble_demo.ui.components

data class PowerAxisRange(
    val minPower: Double,
    val maxPower: Double,
    val step: Double
) {
    val tickValues: List<Double>
        get() = List(POWER_AXIS_GRID_COUNT + 1) { index -> minPower + step * index }
}
