/*
 * Pure queue rules for BLE commands. A command equal to the active one or to any pending one
 * counts as a duplicate.
 */
package com.example.ble_demo.ble

/** 自动轮询与用户命令的纯队列规则；用户命令插在第一个自动命令之前。 */
object BleAutoQueryPolicy {
    fun isDuplicate(
        command: String,
        active: String?,
        pending: List<String>,
    ): Boolean = command == active || pending.contains(command)

    /**
     * Automatic commands go to the end. A user command goes before the first pending automatic
     * one, so [false, true, true] gives 1, or it goes to the end if there is none.
     */
    fun insertionIndex(
        automatic: Boolean,
        pendingAutomatic: List<Boolean>,
    ): Int = if (automatic) pendingAutomatic.size else
        pendingAutomatic.indexOfFirst { it }.takeIf { it >= 0 } ?: pendingAutomatic.size
}
