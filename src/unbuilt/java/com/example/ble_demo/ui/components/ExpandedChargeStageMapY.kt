/*
 * Binds plot geometry and value range into expandedChargeMapY, exposing it as a one-argument
 * mapping function.
 */
package com.example.ble_demo.ui.components

internal class ExpandedChargeStageMapY(
    private val top: Float,
    private val plotHeight: Float,
    private val minimum: Float,
    private val range: Float
) : (Float) -> Float {
    override fun invoke(value: Float) = expandedChargeMapY(top, plotHeight, minimum, range, value)
}
