/*
 * Builds the lazy-list item for the volt history chart. The history points, read progress and
 * language pass straight through to the chart, and the refresh and clear callbacks are forwarded
 * untouched.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.example.ble_demo.HistoryReadProgress
import com.example.ble_demo.model.VoltHistoryPoint
import com.example.ble_demo.ui.components.VoltHistoryChart

/**
 * Returns a composable lambda instead of emitting UI, so a caller can hand it to a lazy list item.
 * The chart always fills the row's width.
 */
internal fun VoltHistoryChartItem(
    voltHistoryPoints: List<VoltHistoryPoint>,
    historyReadProgress: HistoryReadProgress,
    language: String,
    onRefreshVolt48H: () -> Unit,
    onClearVolt48H: () -> Unit
): @Composable LazyItemScope.() -> Unit = {
    VoltHistoryChart(
        points = voltHistoryPoints,
        progress = historyReadProgress,
        language = language,
        onRetry = onRefreshVolt48H,
        onClear = onClearVolt48H,
        modifier = Modifier.fillMaxWidth()
    )
}
