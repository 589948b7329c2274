/*
 * Shows one alert message from the device (type, title, message) in a modal dialog; the type picks
 * the icon and its colour.
 */
package com.example.ble_demo.ui.dialogs

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// 设备提示信息弹窗
@Composable
fun AlertMessageDialog(
    alertType: String,
    alertTitle: String,
    alertMessage: String,
    onDismiss: () -> Unit
) {
    // The types come from the device or the protocol parser (e.g. "WARNING"); any other type is
    // shown as information.
    val (icon, tint) = when (alertType.uppercase()) {
        "ERROR", "FAULT" -> Icons.Default.Error to Color(0xFFD32F2F)
        "WARNING", "WARN" -> Icons.Default.Warning to Color(0xFFF57C00)
        else -> Icons.Default.Info to Color(0xFF1976D2)
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Icon(imageVector = icon, contentDescription = alertType, tint = tint) },
        title = { Text(alertTitle) },
        text = { Text(alertMessage) },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text("OK")
            }
        }
    )
}
