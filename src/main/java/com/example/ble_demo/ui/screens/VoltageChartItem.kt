/*
 * Builds the lazy-list item for the realtime voltage chart. It binds caller-owned state for the
 * selection and for the window length in seconds to the chart's read and write pairs.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.fillMaxWidth
import com.example.ble_demo.data.RealtimeDataPoint
import com.example.ble_demo.ui.components.VoltageChart
import com.example.ble_demo.ui.components.VoltageChartSelection

/**
 * Both values are read from state inside the lambda, so a change from either callback triggers
 * recomposition. There is no axis step here, and the window state may be the same object the power
 * item uses.
 */
internal fun VoltageChartItem(
    windowPoints: List<RealtimeDataPoint>,
    language: String,
    voltageSelectionState: MutableState<VoltageChartSelection>,
    windowSecondsState: MutableState<Int>
): @Composable LazyItemScope.() -> Unit = {
    VoltageChart(
        realtimeDataPoints = windowPoints,
        selection = voltageSelectionState.value,
        onSelectionChange = { voltageSelectionState.value = it },
        modifier = Modifier.fillMaxWidth(),
        language = language,
        windowSeconds = windowSecondsState.value,
        onWindowChange = { windowSecondsState.value = it }
    )
}
