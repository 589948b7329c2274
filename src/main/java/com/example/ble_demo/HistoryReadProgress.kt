/*
 * Immutable snapshot of a history read's progress; the defaults mean not started, nothing
 * received, total unknown.
 */
package com.example.ble_demo

data class HistoryReadProgress(
    val startedMs: Long? = null,
    val receivedCount: Int = 0,
    val totalCount: Int? = null,
    val restarting: Boolean = false,
)
