/*
 * Holds one record's header, per-sample lists indexed together, and an optional analysis.
 */
package com.example.ble_demo.ble

data class KeyRecordCurve(
    val info: KeyRecordInfo,
    val millivolts: List<Int>,
    val offsets: List<Int>,
    val minima: List<Int>,
    val samples: List<Int>,
    val analysis: KeyRecordAnalysis? = null,
)
