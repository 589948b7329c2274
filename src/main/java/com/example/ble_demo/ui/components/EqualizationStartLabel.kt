/*
 * Row-scoped label that shows the string stored under the startEqualization key for the given
 * language, in a fixed color.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun RowScope.EqualizationStartLabel(language: String) {
    Text(StringResources.getString("startEqualization", language), color = Color(0xFF9C27B0))
}
