/*
 * Renders the voltage-history toolbar controls without holding any state of its own: an analysis
 * toggle and, while analysis is off, a metric picker with its dropdown. Every value comes from the
 * caller and every click goes back through a callback, so nothing changes until the caller passes
 * updated values in. Both controls are emitted as siblings with no layout of their own, so the
 * enclosing container arranges them.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.ble_demo.model.VoltHistoryPoint

@Composable
internal fun VoltHistoryFlowRowContent(
    points: List<VoltHistoryPoint>,
    analysisEnabled: Boolean,
    language: String,
    metricMenuExpanded: Boolean,
    selectedMetric: VoltHistoryMetric,
    selectedIndex: Int?,
    onAnalysisEnabledChange: (Boolean) -> Unit,
    onMetricMenuExpandedChange: (Boolean) -> Unit,
    onSelectedMetricChange: (VoltHistoryMetric) -> Unit
) {
    // The toggle can be pressed when there are points or when analysis is already on. With an
    // empty list and analysis on, it stays usable so analysis can still be switched off, and a
    // click sends false.
    Button(
        onClick = {
            onAnalysisEnabledChange(!analysisEnabled)
        },
        enabled = points.isNotEmpty() || analysisEnabled,
        shape = RoundedCornerShape(12.dp),
        modifier = Modifier.heightIn(min = 44.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1976D2)),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp)
    ) {
        VoltHistoryAnalysisButtonContent(
            language = language,
            analysisEnabled = analysisEnabled
        )
    }

    // 指标选择按钮（仅在未开启分析时显示）
    if (!analysisEnabled) {
        // Box anchors the dropdown to the metric button so the menu opens at its position.
        Box {
            OutlinedButton(
                onClick = { onMetricMenuExpandedChange(true) },
                shape = RoundedCornerShape(12.dp),
                modifier = Modifier.heightIn(min = 44.dp),
                enabled = true,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp)
            ) {
                VoltHistoryMetricButtonContent(
                    language = language,
                    selectedMetric = selectedMetric
                )
            }

            // Whether the menu shows depends only on metricMenuExpanded, and dismissing it asks
            // the caller to set that flag to false.
            DropdownMenu(
                expanded = metricMenuExpanded,
                onDismissRequest = { onMetricMenuExpandedChange(false) }
            ) {
                VoltHistoryMetricMenuContent(
                    language = language,
                    selectedMetric = selectedMetric,
                    selectedIndex = selectedIndex,
                    onSelectedMetricChange = onSelectedMetricChange,
                    onMetricMenuExpandedChange = onMetricMenuExpandedChange
                )
            }
        }
    }
}

/**
 * Label of the analysis toggle; a check mark shows while analysis is on.
 */
@Composable
private fun VoltHistoryAnalysisButtonContent(language: String, analysisEnabled: Boolean) {
    val mark = if (analysisEnabled) "✓ " else ""
    Text(mark + StringResources.getString("historyAnalyze", language), color = Color.White)
}

/**
 * Label of the metric picker: the current metric's name and a drop-down arrow.
 */
@Composable
private fun VoltHistoryMetricButtonContent(language: String, selectedMetric: VoltHistoryMetric) {
    Text("${StringResources.getString(selectedMetric.labelKey, language)} ▾")
}

/**
 * One menu item per metric, the current one checked; a pick reports the metric and closes the menu.
 * The selected point stays the caller's to keep or clear.
 */
@Composable
private fun VoltHistoryMetricMenuContent(
    language: String,
    selectedMetric: VoltHistoryMetric,
    selectedIndex: Int?,
    onSelectedMetricChange: (VoltHistoryMetric) -> Unit,
    onMetricMenuExpandedChange: (Boolean) -> Unit
) {
    VoltHistoryMetric.entries.forEach { metric ->
        DropdownMenuItem(
            text = {
                val mark = if (metric == selectedMetric) "✓ " else ""
                Text(mark + StringResources.getString(metric.labelKey, language))
            },
            onClick = {
                onSelectedMetricChange(metric)
                onMetricMenuExpandedChange(false)
            }
        )
    }
}
