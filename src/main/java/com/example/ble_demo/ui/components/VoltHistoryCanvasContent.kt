/*
 * Fills the enclosing constraints box with the voltage history chart. It passes the points, metric
 * values, zoom, shared scroll state and selection straight through, and tap selections go back out
 * through the callback, so the caller keeps the selected index.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.example.ble_demo.model.VoltHistoryPoint

@Composable
internal fun BoxWithConstraintsScope.VoltHistoryCanvasContent(
    points: List<VoltHistoryPoint>,
    metricValues: List<Float>,
    language: String,
    scrollState: ScrollState,
    selectedIndex: Int?,
    selectedMetric: VoltHistoryMetric,
    zoomLevel: Float,
    onSelectedIndexChange: (Int?) -> Unit
) {
    // Using maxWidth and maxHeight makes the canvas exactly as large as the box allows.
    VoltHistoryCanvas(
        points = points,
        values = metricValues,
        metric = selectedMetric,
        language = language,
        selectedIndex = selectedIndex,
        zoomLevel = zoomLevel,
        scrollState = scrollState,
        onPointSelected = onSelectedIndexChange,
        modifier = Modifier
            .width(maxWidth)
            .height(maxHeight)
    )
}
