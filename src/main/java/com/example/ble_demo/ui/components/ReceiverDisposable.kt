/*
 * Effect cleanup that unregisters the time zone receiver when the effect leaves composition.
 */
package com.example.ble_demo.ui.components

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

internal class ReceiverDisposable(
    private val context: Context,
    private val receiver: TimeZoneChangeReceiver
) : DisposableEffectResult {
    override fun dispose() {
        // The receiver must still be registered on this context.
        context.unregisterReceiver(receiver)
    }
}
