package com.example.ble_demo.ui.components

/** A reference curve of [points] for a nominal voltage. */
data class ReferenceCurve(
    val referenceNominalVoltage: Float,
    val points: List<ReferencePoint>
)
