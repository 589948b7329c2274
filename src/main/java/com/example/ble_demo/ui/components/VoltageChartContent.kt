/*
 * Builds the voltage chart card: a header row with the title, an info button, an axis-step
 * selector and a time-window menu, then a series legend, summary rows for latest, average and
 * maximum values, and a fixed-height chart area. All state is hoisted. The MutableState parameters
 * are written directly by this code's callbacks, while series selection and window changes are
 * only passed up through callbacks. The summary figures come from the full realtimeDataPoints
 * list, but the chart draws the list after realtimeChartSamples has processed it for
 * windowSeconds. A compensated battery voltage of zero or below is treated as missing both in the
 * summaries and in the chart.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ble_demo.data.RealtimeDataPoint
import com.example.ble_demo.utils.realtimeChartSamples

// ==================== 电压图表内容组件 ====================
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ColumnScope.VoltageChartContent(
    realtimeDataPoints: List<RealtimeDataPoint>,
    selection: VoltageChartSelection,
    language: String,
    voltageAxisRange: VoltageAxisRange,
    windowSeconds: Int,
    onWindowChange: (Int) -> Unit,
    showVoltageInfo: MutableState<Boolean>,
    requestedVoltageAxisStep: MutableState<Double?>,
    voltageScaleMenuExpanded: MutableState<Boolean>,
    onSelectionChange: (VoltageChartSelection) -> Unit
) {
    // Outer column holds every section in order: header, legend, summary rows, chart box.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f, fill = false) lets the title take at most the space left in the inner
                // row without stretching, so the info button stays directly after the text.
                Text(
                    text = StringResources.getString("voltageChart", language),
                    modifier = Modifier.weight(1f, fill = false),
                    fontSize = 18.sp,
                    lineHeight = 22.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = androidx.compose.ui.graphics.Color(0xFF1F2937)
                )
                // Only sets showVoltageInfo to true; nothing in this composable sets it back to
                // false.
                IconButton(
                    onClick = { showVoltageInfo.value = true },
                    modifier = Modifier
                        .padding(start = 4.dp)
                        .size(32.dp)
                ) {
                    infoIcon()
                }
            }
            // requestedStep is the step the user asked for, and step is the one voltageAxisRange
            // actually uses, so the two can differ. Picking a step stores the request and closes
            // the menu in the same callback.
            VoltageAxisScaleSelector(
                requestedStep = requestedVoltageAxisStep.value,
                step = voltageAxisRange.step,
                language = language,
                expanded = voltageScaleMenuExpanded.value,
                onExpandedChange = { voltageScaleMenuExpanded.value = it },
                onStepSelected = {
                    requestedVoltageAxisStep.value = it
                    voltageScaleMenuExpanded.value = false
                },
                modifier = Modifier
            )
// The window value is only read here; changes go to onWindowChange and come back as a new
// windowSeconds.
ChartTimeMenu(windowSeconds, language, onWindowChange)
        }
        Spacer(modifier = Modifier.height(8.dp))
        // FlowRow wraps legend entries onto extra lines when they do not fit across the width.
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            VoltageChartLegend(
                language = language,
                selection = selection,
                onSelectionChange = onSelectionChange
            )
        }
        Spacer(modifier = Modifier.height(8.dp))
        // Summary rows appear only when there is data; with an empty list this whole block,
        // including its spacer, is skipped.
        if (realtimeDataPoints.isNotEmpty()) {
            val latest = realtimeDataPoints.lastOrNull()
            // The list is non-empty here, so latest is never null and the 0f fallback is not
            // reached through that path.
            val latestSolarVoltage = latest?.solarPanel?.voltage ?: 0f
            // Keeps only finite, positive values. For example, [12.1, 0, NaN, 12.3] becomes [12.1,
            // 12.3], which gives an average of 12.2 and a maximum of 12.3.
            val compensatedVoltages = realtimeDataPoints.map { it.battery.compensatedVoltage }.filter { it.isFinite() && it > 0f }
            // A non-positive latest reading becomes null instead of 0. Solar voltage is different:
            // it falls back to 0f.
            val latestCompensatedVoltage = latest?.battery?.compensatedVoltage?.takeIf { it > 0f }
            // Solar values drop only NaN and infinities, so zeros still count. For example, [0,
            // 18] averages to 9.
            val solarVoltages = realtimeDataPoints.map { it.solarPanel.voltage }.filter { it.isFinite() }
            // The average is null when no finite values remain. The maxima below are null in the
            // same case.
            val solarAverage = solarVoltages.takeIf { it.isNotEmpty() }?.average()?.toFloat()
            val compensatedAverage = compensatedVoltages.takeIf { it.isNotEmpty() }?.average()?.toFloat()
            val solarMax = solarVoltages.maxOrNull()
            val compensatedMax = compensatedVoltages.maxOrNull()
            if (selection.solar) {
                VoltageStatsRow(
                    label = StringResources.getString("solarVoltageLabel", language),
                    current = latestSolarVoltage,
                    average = solarAverage,
                    maximum = solarMax,
                    color = SolarVoltageColor,
                    language = language
                )
            }
            // This spacer is drawn whenever data exist, even if neither series is selected.
            Spacer(modifier = Modifier.height(4.dp))
            if (selection.compensatedVoltage) {
                VoltageStatsRow(
                    label = StringResources.getString("estimatedInternalVoltageLabel", language),
                    current = latestCompensatedVoltage,
                    average = compensatedAverage,
                    maximum = compensatedMax,
                    color = CompensatedVoltageColor,
                    language = language
                )
            }
        }
        Spacer(modifier = Modifier.height(12.dp))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(180.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(androidx.compose.ui.graphics.Color(0xFFF8F9FA))
        ) {
            // Branch order matters: an empty selection shows its prompt before the data check, so
            // it also appears when there are no points.
            when {
                selection.isEmpty -> {
                    Text(
                        text = StringResources.getString("chartSelectSeries", language),
                        modifier = Modifier
                            .align(Alignment.Center)
                            .padding(12.dp),
                        color = Color.Gray,
                        textAlign = TextAlign.Center
                    )
                }
                // Reached only with at least one series selected and no data points.
                realtimeDataPoints.isEmpty() -> {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        Text(
                            text = StringResources.getString("noData", language),
                            color = Color.Gray,
                            style = MaterialTheme.typography.bodyLarge
                        )
                        Text(
                            text = StringResources.getString("connectToStartCollecting", language),
                            color = Color.Gray,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                else -> {
                    // Points go through realtimeChartSamples with windowSeconds, a timestamp
                    // selector and a per-point value list. isLongWindow is true only above 120
                    // seconds: 300 gives true, 120 gives false.
                    VoltageChartCanvas(
                        realtimeDataPoints = realtimeChartSamples(
                            realtimeDataPoints,
                            windowSeconds,
                            { it.timestamp },
                            {
                                // Value order is solar first, then compensated. A compensated
                                // value of zero or below becomes Float.NaN, so that series gets
                                // NaN instead of a zero.
                                listOf(
                                    it.solarPanel.voltage,
                                    it.battery.compensatedVoltage.takeIf { value -> value > 0f }
                                        ?: Float.NaN
                                )
                            }
                        ),
                        selection = selection,
                        range = voltageAxisRange,
                        modifier = Modifier.fillMaxSize(),
                        isLongWindow = windowSeconds > 2 * 60
                    )
                }
            }
        }
    }
}
