/*
 * Builds the lazy-list item for the realtime power chart. It ties three pieces of caller-owned
 * MutableState to the chart's value and change-callback pairs. The chart reads the axis step, the
 * selection and the window length, and each change the user makes is written back into the same
 * state object. The caller's state therefore stays the single source of truth.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.fillMaxWidth
import com.example.ble_demo.data.RealtimeDataPoint
import com.example.ble_demo.ui.components.PowerChart
import com.example.ble_demo.ui.components.PowerChartSelection

/**
 * Reading each value inside the lambda subscribes this item to that state, so a write from a
 * callback recomposes it. If the same windowSecondsState also goes to VoltageChartItem, both charts
 * show one window length.
 */
internal fun PowerChartItem(
    windowPoints: List<RealtimeDataPoint>,
    language: String,
    powerAxisStepState: MutableState<Double?>,
    powerSelectionState: MutableState<PowerChartSelection>,
    windowSecondsState: MutableState<Int>
): @Composable LazyItemScope.() -> Unit = {
    PowerChart(
        realtimeDataPoints = windowPoints,
        selection = powerSelectionState.value,
        onSelectionChange = { powerSelectionState.value = it },
        requestedStep = powerAxisStepState.value,
        onAxisStepChange = { powerAxisStepState.value = it },
        windowSeconds = windowSecondsState.value,
        onWindowChange = { windowSecondsState.value = it },
        modifier = Modifier.fillMaxWidth(),
        language = language
    )
}
