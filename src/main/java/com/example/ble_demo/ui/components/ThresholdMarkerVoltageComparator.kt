/*
 * A stateless Comparator in which swapping the operands in compare puts higher voltages first,
 * with equal voltages returning zero.
 */
package com.example.ble_demo.ui.components

// Orders threshold markers by voltage, highest first.
internal class ThresholdMarkerVoltageComparator : Comparator<ThresholdMarker> {
    override fun compare(a: ThresholdMarker, b: ThresholdMarker) = b.voltage.compareTo(a.voltage)
}
