/*
 * Lays out a color-keyed time legend next to a pair of zoom buttons inside a flow row. Each button
 * computes a new level from the current one and sends it to the caller, which holds the zoom state
 * and passes it back in.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

@Composable
internal fun FlowRowScope.VoltHistoryZoomControls(
    language: String,
    selectedMetric: VoltHistoryMetric,
    zoomLevel: Float,
    onZoomLevelChange: (Float) -> Unit
) {
    Box(
        modifier = Modifier.align(Alignment.CenterVertically),
        contentAlignment = Alignment.TopStart
    ) {
        HistoryTimeLegend(language, selectedMetric.color)
    }
    Row(
        modifier = Modifier
            .align(Alignment.CenterVertically)
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFFF4F7FA)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Zooming out divides by 1.4 and never goes below 1. The 1.01 threshold still disables the
        // button when float division leaves a value just above 1.
        IconButton(
            onClick = { onZoomLevelChange((zoomLevel / 1.4f).coerceAtLeast(1f)) },
            enabled = zoomLevel > 1.01f,
            modifier = Modifier.size(44.dp)
        ) {
            VoltHistoryZoomOutIcon(language)
        }
        // Zooming in multiplies by 1.4 and is capped at 6. From 1 the steps are 1.4, 1.96, 2.744,
        // 3.84, 5.38, then 7.53 clamped to 6, after which the button disables.
        IconButton(
            onClick = { onZoomLevelChange((zoomLevel * 1.4f).coerceAtMost(6f)) },
            enabled = zoomLevel < 5.99f,
            modifier = Modifier.size(44.dp)
        ) {
            VoltHistoryZoomInIcon(language)
        }
    }
}
