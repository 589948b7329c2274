/*
 * Immutable holder for one key record's twelve fields; as a data class, its equality compares all
 * of them.
 */
package com.example.ble_demo.ble

data class KeyRecordInfo(
    val id: Long,
    val timestamp: Long,
    val valid: Int,
    val count: Int,
    val durationMs: Int,
    val reason: Int,
    val flags: Int,
    val baseline: Int,
    val startMs: Int,
    val lowMs: Int,
    val recoveryMs: Int,
    val eventMin: Int
)
