/*
 * Builds the lazy-list section header for the realtime charts.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ShowChart
import androidx.compose.runtime.Composable
import com.example.ble_demo.ui.components.StringResources

/**
 * The header text is looked up by the realtimeCharts key in the current language. The
 * auto-mirrored ShowChart icon flips in right-to-left layouts.
 */
internal fun RealtimeChartsHeaderItem(
    language: String
): @Composable LazyItemScope.() -> Unit = {
    SectionHeader(StringResources.getString("realtimeCharts", language), Icons.AutoMirrored.Filled.ShowChart)
}
