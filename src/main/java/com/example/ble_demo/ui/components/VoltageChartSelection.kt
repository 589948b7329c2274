package com.example.ble_demo.ui.components

/**
 * Legend switches for the chart's two series; the selection is empty
 * when none of them is visible.
 */
data class VoltageChartSelection(
    val solar: Boolean = true,
    val compensatedVoltage: Boolean = true
) {
    /**
     * True only when both series are off; the defaults show both.
     */
    val isEmpty: Boolean get() = !solar && !compensatedVoltage
}
