/*
 * Builds the lazy-list section header that opens the statistics items.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.runtime.Composable
import com.example.ble_demo.ui.components.StringResources

/**
 * The label comes from the dataStatistics key in the chosen language and is shown with the
 * BarChart icon.
 */
internal fun StatisticsHeaderItem(
    language: String
): @Composable LazyItemScope.() -> Unit = {
    SectionHeader(StringResources.getString("dataStatistics", language), Icons.Default.BarChart)
}
