/*
 * Immutable snapshot of a history read's progress; the defaults mean not started, nothing
 * received, total unknown.
 */
package com.example.ble_demo

data class HistoryReadProgress(
    val startedMs: Long? = null,
    val received: Int = 0,
    val total: Int? = null,
    val restarting: Boolean = false,
)
