/*
 * Wraps KeyRecordCard as a lazy-list item, passing the constructor's connection state, language,
 * device id and command sender through unchanged.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.ble_demo.ui.components.KeyRecordCard

/**
 * 电池Tab中的记录命令卡片项
 */
internal class BatteryTabRecordItem(
    val isConnected: Boolean,
    val language: String,
    val deviceId: String,
    val onRecordCommand: (String, (String?, Boolean) -> Unit) -> Unit,
) {

    /**
     * Declared as an operator so an instance can be called like a function.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // onRecordCommand becomes send, which takes a command String and a callback that receives
        // a nullable String and a Boolean.
        KeyRecordCard(
            connected = isConnected,
            language = language,
            deviceId = deviceId,
            send = onRecordCommand
        )
    }
}
