/*
 * Decides whether to poll again for an active voltage class, which happens only in auto mode.
 */
package com.example.ble_demo.ble

import com.example.ble_demo.model.BatteryVoltageClass
import com.example.ble_demo.model.BatteryVoltageMode

object BatteryMetaActivePolicy {
    const val MAX_ATTEMPTS = 10
    const val POLL_INTERVAL_MS = 200L

    fun shouldRetry(
        mode: BatteryVoltageMode,
        activeVoltageClass: BatteryVoltageClass?,
        attempt: Int
    ): Boolean {
        // Attempt 9 still retries, but attempt 10 stops even while the class is still null.
        return mode == BatteryVoltageMode.AUTO &&
            activeVoltageClass == null &&
            attempt < MAX_ATTEMPTS
    }
}
