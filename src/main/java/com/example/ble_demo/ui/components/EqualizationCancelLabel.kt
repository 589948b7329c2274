/*
 * Row-scoped label that shows the cancel string for the given language in the default text color.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.EqualizationCancelLabel(language: String) {
    Text(StringResources.getString("cancel", language))
}
