/*
 * Asks for the debug password before the debug page opens. A correct entry calls
 * onPasswordCorrect; a wrong one keeps the dialog open with an error under the field.
 */
package com.example.ble_demo.ui.dialogs

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.example.ble_demo.ui.components.StringResources

/** The one debug password; the README names it. */
const val DEBUG_PASSWORD = "8888"

// 调试密码弹窗
@Composable
fun DebugPasswordDialog(
    currentLanguage: String,
    onDismiss: () -> Unit,
    onPasswordCorrect: () -> Unit
) {
    // Holds the typed entry. It survives recomposition but starts empty each time the dialog
    // enters the composition.
    var password by remember { mutableStateOf("") }
    // A failed submit sets this flag and the next keystroke clears it, so the error only refers to
    // the entry just submitted.
    var wrong by remember { mutableStateOf(false) }
    // Compares the entry exactly with DEBUG_PASSWORD. On a match this only calls
    // onPasswordCorrect, so the caller must remove the dialog. On a mismatch the entry stays in
    // the field and the error shows.
    val submit = {
        if (password == DEBUG_PASSWORD) onPasswordCorrect() else wrong = true
    }
    // Tapping outside or pressing back calls onDismiss without checking the entry.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(StringResources.getString("debugPasswordTitle", currentLanguage)) },
        text = {
            OutlinedTextField(
                value = password,
                onValueChange = {
                    password = it
                    wrong = false
                },
                label = { Text(StringResources.getString("debugPasswordLabel", currentLanguage)) },
                singleLine = true,
                isError = wrong,
                supportingText = if (wrong) {
                    { Text(StringResources.getString("debugPasswordWrong", currentLanguage)) }
                } else null,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
            )
        },
        confirmButton = {
            TextButton(onClick = submit) {
                // The confirm button is the only path that runs submit; the keyboard's action key
                // is not wired to it.
                Text(StringResources.getString("confirm", currentLanguage))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Cancel does the same as dismissing: it calls onDismiss and leaves the entry
                // unchecked.
                Text(StringResources.getString("cancel", currentLanguage))
            }
        }
    )
}
