/*
 * Shows system settings in a modal alert dialog with localized title and close label, and passes
 * the language and three action callbacks to SystemSettingsDialogText for the body.
 */
package com.example.ble_demo.ui.dialogs

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

import com.example.ble_demo.ui.components.StringResources

// 系统设置对话框
@Composable
fun SystemSettingsDialog(
    currentLanguage: String,
    onLanguageChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onAction1: () -> Unit = {},
    onAction2: () -> Unit = {},
    onAction3: () -> Unit = {}
) {
    // Outside taps, back presses and the close button all call onDismiss, so the caller must stop
    // composing this dialog to hide it.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                // Labels come from currentLanguage, so a language switch appears only once the
                // caller passes the new value back in.
                Text(StringResources.getString("close", currentLanguage))
            }
        },
        title = {
            Text(StringResources.getString("systemSettings", currentLanguage))
        },
        text = {
            SystemSettingsDialogText(
                currentLanguage = currentLanguage,
                onLanguageChange = onLanguageChange,
                onAction3=onAction3,
                onAction2=onAction2,
                onAction1=onAction1
            )
        }
    )
}
