/*
 * Checks whether a committed revision moved forward from the previous one within the unsigned
 * 32-bit range.
 */
package com.example.ble_demo.ble

/**
 * 验证 revision 是否推进：有效范围为 1..UINT32_MAX，允许从 UINT32_MAX 回绕到 1。
 */
object BatteryRevisionPolicy {
    private const val UINT32_MAX = 0xFFFF_FFFFL

    fun isAdvanced(
        previousRevision: Long,
        committedRevision: Long?,
    ): Boolean {
        if (committedRevision == null || committedRevision !in 1..UINT32_MAX) return false
        // Example: previous 4294967295 and committed 1 counts as advanced, while committed 0 or
        // null already fails the range check.
        return committedRevision > previousRevision ||
            previousRevision == UINT32_MAX && committedRevision == 1L
    }
}
