/*
 * Draws a 20 dp minus icon for zooming out.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun VoltHistoryZoomOutIcon(language: String) {
    // The accessibility description is the "zoomOut" string looked up for the given language, so
    // screen readers announce it in that language.
    Icon(
        imageVector = Icons.Default.Remove,
        contentDescription = StringResources.getString("zoomOut", language),
        modifier = Modifier.size(20.dp)
    )
}
