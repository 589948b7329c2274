/*
 * Shows the localized text for the confirm key in the given language as a button label.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ConfirmButtonLabel(language: String) {
    Text(StringResources.getString("confirm", language))
}
