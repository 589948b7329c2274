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

/** Maps a voltage onto the plot height: minimum at the bottom, minimum + range at the top. */
internal fun expandedChargeMapY(top: Float, plotHeight: Float, minimum: Float, range: Float, value: Float): Float =
    top + plotHeight - ((value - minimum) / range) * plotHeight
