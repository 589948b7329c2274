/*
 * Allows scheduled work only if its session is still the current one and the connection is ready.
 */
package com.example.ble_demo.ble

object BleConnectionSessionPolicy {
    fun canRun(
        scheduledSessionId: Long,
        currentSessionId: Long,
        connectionReady: Boolean
    ): Boolean = scheduledSessionId == currentSessionId && connectionReady
}
