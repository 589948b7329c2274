/*
 * A broadcast receiver that refreshes a shared Compose zone state so that time labels recompose in
 * the new zone.
 */
package com.example.ble_demo.ui.components

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import java.time.ZoneId

internal class TimeZoneChangeReceiver(
    private val zone: MutableState<ZoneId>
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // The intent is ignored, and the zone is always read again from the system.
        zone.value = ZoneId.systemDefault()
    }
}
