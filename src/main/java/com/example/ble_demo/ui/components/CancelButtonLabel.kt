/*
 * Shows the localized text for the cancel key in the given language as a button label.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.CancelButtonLabel(language: String) {
    Text(StringResources.getString("cancel", language))
}
