package com.example.ble_demo.ble

/** One sample reported during a PWM scan; sampleIndex counts from 1. */
data class PwmScanSample(
    val sampleIndex: Int
)
