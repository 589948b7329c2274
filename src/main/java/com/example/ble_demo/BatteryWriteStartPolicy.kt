/*
 * Decides whether a battery write may start: returns a rejection reason when the link is not ready
 * or while a battery read runs, otherwise null.
 */
package com.example.ble_demo

/** 电池参数写入互锁：未就绪或读取进行中时不启动写入流程。 */
object BatteryWriteStartPolicy {
    fun rejectionReason(
        ready: Boolean,
        readInProgress: Boolean,
    ): String? = when {
        !ready -> "not_connected"
        readInProgress -> "battery_operation_busy"
        else -> null
    }
}
