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

/** Maps a 0..1 stage progress onto the plot width. */
internal fun expandedChargeMapX(left: Float, plotWidth: Float, value: Float): Float = left + value * plotWidth
