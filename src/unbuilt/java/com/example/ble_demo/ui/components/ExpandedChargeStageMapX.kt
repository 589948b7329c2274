/*
 * Binds left edge and width into expandedChargeMapX, giving a one-argument mapping function.
 */
package com.example.ble_demo.ui.components

internal class ExpandedChargeStageMapX(
    private val left: Float,
    private val plotWidth: Float
) : (Float) -> Float {
    override fun invoke(value: Float) = expandedChargeMapX(left, plotWidth, value)
}
