package com.example.ble_demo.ble

/**
 * Progress and result of a PWM scan: samples collected since the start, then the best index, its
 * value in mV and the output voltage (bestIndex -1 until a scan ends).
 */
data class PwmScanState(
    val isScanning: Boolean = false,
    val samples: List<PwmScanSample> = emptyList(),
    val message: String = "",
    val bestIndex: Int = -1,
    val bestVal_mV: Float = 0f,
    val bestOutV: Float = 0f
)
