/*
 * Holds a startup resistance grade with its lower and upper Double bounds, compared by value.
 */
package com.example.ble_demo.ble

data class StartupResistance(
    val grade: String,
    val lowerMohm: Double,
    val upperMohm: Double
)
