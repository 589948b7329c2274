/*
 * Decides whether a battery read may start: returns a rejection reason when disconnected or while
 * any battery read or write runs, otherwise null.
 */
package com.example.ble_demo.ble

/** 电池参数读写互锁：读或写操作进行期间不启动新的读取流程。 */
object BatteryReadStartPolicy {
    fun rejectionReason(
        connectionReady: Boolean,
        readInProgress: Boolean,
        writeInProgress: Boolean,
    ): String? = when {
        !connectionReady -> "not_connected"
        readInProgress || writeInProgress -> "battery_operation_busy"
        else -> null
    }
}
