/*
 * Builds and reads a piecewise-linear curve that maps state of charge to voltage. The from
 * function picks a 12 V reference table for the battery type and scales its voltages to the
 * configured nominal voltage. If the full-charge voltage falls inside the table, the curve is cut
 * at that point and stretched so that this voltage reads as 100 percent. voltageAt then
 * interpolates the stored points, which must be sorted by rising soc.
 */
package com.example.ble_demo.ui.components

import com.example.ble_demo.model.BatteryConfig
import com.example.ble_demo.model.BatteryType
import kotlin.math.roundToInt

data class BatterySocCurve(
    val points: List<SocCurvePoint>
) {
    /**
     * Interpolates linearly between neighbouring points. Below the first point or above the last,
     * it holds the end voltage. An empty curve returns 0.
     */
    fun voltageAt(soc: Float): Float {
        if (points.isEmpty()) return 0f
        val value = soc.coerceIn(0f, 100f)
        if (value <= points.first().soc) return points.first().voltage
        for (index in 1 until points.size) {
            val start = points[index - 1]
            val end = points[index]
            if (value <= end.soc) {
                val span = end.soc - start.soc
                // Two points with the same soc return the later voltage instead of dividing by
                // zero.
                if (span <= 0f) return end.voltage
                val progress = (value - start.soc) / span
                return start.voltage + (end.voltage - start.voltage) * progress
            }
        }
        return points.last().voltage
    }

    companion object {
        fun from(config: BatteryConfig): BatterySocCurve {
            val reference = referenceCurve(config.batteryType)
            val configuredVoltage = config.nominalVoltage
            if (
                configuredVoltage.isNaN() ||
                configuredVoltage.isInfinite() ||
                configuredVoltage <= 0f
            ) {
                // Without a usable nominal voltage the curve is empty, so voltageAt returns 0.
                return BatterySocCurve(emptyList())
            }
            // Example: for a 24 V FLOODED battery, 12.7 V at 100 percent is scaled to 25.4 V.
            val displayPoints = reference.points.map { point ->
                SocCurvePoint(
                    point.soc.toFloat(),
                    point.voltage * configuredVoltage / reference.referenceNominalVoltage
                )
            }
            val chemicalSoc = chemicalSocAtVoltage(
                voltage = config.fullChargeVoltage,
                nominalVoltage = configuredVoltage,
                reference = reference
            ).roundToInt().coerceIn(0, 100)
            // If full charge sits at either end of the table, the scaled curve is returned
            // unchanged. A NaN full-charge voltage maps to 0, so it also takes this path.
            if (chemicalSoc == 0 || chemicalSoc >= 100) {
                return BatterySocCurve(displayPoints)
            }
            val socScale = chemicalSoc.toFloat()
            // Example, 12 V FLOODED with full charge at 12.3 V: the chemical soc is 62.5, which
            // rounds to 63. The points at 0, 25 and 50 are kept and become 0, about 39.7 and about
            // 79.4.
            val remappedPoints = displayPoints
                .asSequence()
                .filter { point ->
                    point.voltage < config.fullChargeVoltage && point.soc < socScale
                }
                .map { point ->
                    point.copy(soc = (point.soc * 100f / socScale).coerceIn(0f, 100f))
                }
                .toMutableList()
            // Makes sure the curve starts at soc 0, reusing the lowest scaled voltage.
            if (remappedPoints.isEmpty() || remappedPoints.first().soc > 0f) {
                remappedPoints.add(0, SocCurvePoint(0f, displayPoints.first().voltage))
            }
            // The full-charge voltage always becomes the 100 percent end point.
            remappedPoints.add(SocCurvePoint(100f, config.fullChargeVoltage))
            val uniquePoints = remappedPoints
                .distinctBy { it.soc }
            return BatterySocCurve(uniquePoints)
        }

        /**
         * Works as the inverse of the interpolation in voltageAt. It scales the voltage to the 12
         * V reference, then interpolates soc and clamps the result to the table's ends. Invalid
         * input returns 0.
         */
        private fun chemicalSocAtVoltage(
            voltage: Float,
            nominalVoltage: Float,
            reference: ReferenceCurve
        ): Float {
            if (
                voltage.isNaN() ||
                voltage.isInfinite() ||
                nominalVoltage <= 0f
            ) {
                return 0f
            }
            val referenceVoltage = voltage * reference.referenceNominalVoltage / nominalVoltage
            val points = reference.points
            if (referenceVoltage <= points.first().voltage) return points.first().soc.toFloat()
            for (index in 1 until points.size) {
                val start = points[index - 1]
                val end = points[index]
                if (referenceVoltage <= end.voltage) {
                    val span = end.voltage - start.voltage
                    if (span <= 0f) return start.soc.toFloat()
                    val progress = (referenceVoltage - start.voltage) / span
                    return start.soc + (end.soc - start.soc) * progress
                }
            }
            return points.last().soc.toFloat()
        }

        /**
         * Every table is given for a 12 V nominal battery, with voltage and soc rising together;
         * both interpolations depend on that order.
         */
        private fun referenceCurve(type: BatteryType): ReferenceCurve {
            return when (type) {
                BatteryType.FLOODED -> ReferenceCurve(
                    12f,
                    pointsOf(11.8f to 0, 12.0f to 25, 12.2f to 50, 12.4f to 75, 12.7f to 100)
                )
                BatteryType.AGM -> ReferenceCurve(
                    12f,
                    pointsOf(11.8f to 0, 12.0f to 25, 12.3f to 50, 12.6f to 75, 12.85f to 100)
                )
                BatteryType.GEL -> ReferenceCurve(
                    12f,
                    pointsOf(11.8f to 0, 12.0f to 25, 12.35f to 50, 12.65f to 75, 12.9f to 100)
                )
                BatteryType.SEALED -> ReferenceCurve(
                    12f,
                    pointsOf(11.89f to 0, 12.06f to 25, 12.24f to 50, 12.45f to 75, 12.65f to 100)
                )
            }
        }

        private fun pointsOf(vararg values: Pair<Float, Int>): List<ReferencePoint> {
            return values.map { (voltage, soc) -> ReferencePoint(voltage, soc) }
        }
    }
}
