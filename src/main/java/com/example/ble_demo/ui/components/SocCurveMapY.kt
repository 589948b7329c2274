/*
 * Binds plot geometry and value range into socCurveMapY, exposing it as a one-argument mapping
 * function.
 */
package com.example.ble_demo.ui.components

internal class SocCurveMapY(
    private val top: Float,
    private val plotHeight: Float,
    private val minimum: Float,
    private val range: Float
) : (Float) -> Float {
    override fun invoke(value: Float) = socCurveMapY(top, plotHeight, minimum, range, value)
}

/** Maps value onto the plot height: minimum at the bottom, minimum + range at the top. */
internal fun socCurveMapY(top: Float, plotHeight: Float, minimum: Float, range: Float, value: Float): Float =
    top + plotHeight - ((value - minimum) / range) * plotHeight
