package com.example.ble_demo.model

/**
 * One entry of the device event log, translated for display: message is text or a string key,
 * value the formatted event value.
 */
data class LogEvent(
    val index: Int,
    val timestamp: Long,
    val timeValid: Boolean,
    val type: LogEventType,
    val message: String,
    val value: String
)
