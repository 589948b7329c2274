/*
 * Draws a 20 dp plus icon for zooming in.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun VoltHistoryZoomInIcon(language: String) {
    // The accessibility description is the "zoomIn" string looked up for the given language, so
    // screen readers announce it in that language.
    Icon(
        imageVector = Icons.Default.Add,
        contentDescription = StringResources.getString("zoomIn", language),
        modifier = Modifier.size(20.dp)
    )
}
