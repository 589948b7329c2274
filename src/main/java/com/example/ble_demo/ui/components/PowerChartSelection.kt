/*
 * Records whether battery is selected; isEmpty is true when it isn't.
 */
package com.example.ble_demo.ui.components

data class PowerChartSelection(val battery: Boolean = true) {
    val isEmpty: Boolean get() = !battery
}
