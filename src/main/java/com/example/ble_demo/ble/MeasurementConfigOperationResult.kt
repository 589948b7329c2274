/*
 * Immutable outcome record of one measurement-configuration operation; its defaults describe an
 * empty, unsuccessful result with no gain or threshold.
 */
package com.example.ble_demo.ble

data class MeasurementConfigOperationResult(
    val sequence: Long = 0,
    val operation: MeasurementConfigOperation = MeasurementConfigOperation.NONE,
    val success: Boolean = false,
    val channel: String = "",
    val errorCode: String = "",
    val gain: Float? = null,
    val thresholdMilliAmps: Int? = null,
    val rawResponse: String = ""
)
