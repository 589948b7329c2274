/*
 * Renders the voltage chart card. It has a header with the title, an info button, an axis-scale
 * selector and a time-window menu. Below that come a row of series chips, current, average and
 * maximum figures for each selected series, and a fixed-height chart area. The class holds data
 * and callbacks from its caller. Content reads and writes the three MutableState holders directly,
 * so opening the info dialog, picking an axis step or toggling the scale menu reaches whoever owns
 * those states. The chart area shows a prompt, a no-data message or the canvas fed by
 * realtimeChartSamples.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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

/**
 * requestedVoltageAxisStep is the step the user picked, or null, while voltageAxisRange.step is
 * the step actually in effect. The selector receives both, so they can differ.
 */
internal class VoltageChartColumnContent(
    private val realtimeDataPoints: List<RealtimeDataPoint>,
    private val selection: VoltageChartSelection,
    private val language: String,
    private val voltageAxisRange: VoltageAxisRange,
    private val windowSeconds: Int,
    private val onWindowChange: (Int) -> Unit,
    private val showVoltageInfo: MutableState<Boolean>,
    private val requestedVoltageAxisStep: MutableState<Double?>,
    private val voltageScaleMenuExpanded: MutableState<Boolean>,
    private val onSelectionChange: (VoltageChartSelection) -> Unit,
) {
    /**
     * Declared on ColumnScope, so it can only be called from inside a Column's content.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight with fill = false lets a long title shrink and give up space to the
                    // info button, while a short title keeps its natural width so the button sits
                    // right after it.
                    Text(
                        text = StringResources.getString("voltageChart", language),
                        modifier = Modifier.weight(1f, fill = false),
                        color = Color(0xFF1F2937),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 22.sp,
                    )
                    // Only sets the flag to true. Nothing in this class sets it back, so
                    // dismissing the info view is up to the owner of showVoltageInfo.
                    IconButton(
                        onClick = { showVoltageInfo.value = true },
                        modifier = Modifier
                            .padding(start = 4.dp)
                            .size(32.dp),
                    ) {
                        infoIcon()
                    }
                }

                // Choosing a step both stores it and closes the menu in one handler, so the menu
                // never stays open after a pick.
                VoltageAxisScaleSelector(
                    requestedStep = requestedVoltageAxisStep.value,
                    step = voltageAxisRange.step,
                    language = language,
                    expanded = voltageScaleMenuExpanded.value,
                    onExpandedChange = { voltageScaleMenuExpanded.value = it },
                    onStepSelected = { step ->
                        requestedVoltageAxisStep.value = step
                        voltageScaleMenuExpanded.value = false
                    },
                    modifier = Modifier,
                )
                // The chosen window goes straight to onWindowChange. windowSeconds here changes
                // only when the caller recomposes with a new value.
                ChartTimeMenu(
                    seconds = windowSeconds,
                    language = language,
                    onChange = onWindowChange,
                )
            }
            Spacer(modifier = Modifier.height(8.dp))

            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                VoltageChartLegend(
                    language = language,
                    selection = selection,
                    onSelectionChange = onSelectionChange,
                )
            }

            Spacer(modifier = Modifier.height(8.dp))

            // The stats rows are built only when there is at least one point, so lastOrNull below
            // never yields null here.
            if (realtimeDataPoints.isNotEmpty()) {
                val last = realtimeDataPoints.lastOrNull()
                // The current solar value is shown as read, even if it is not finite, unlike the
                // average and maximum, which skip non-finite samples.
                val currentSolar = last?.solarPanel?.voltage ?: 0f
                // Compensated readings that are zero, negative or non-finite count as unavailable.
                // For example, [12.6, 0, NaN, 12.8] becomes [12.6, 12.8], giving an average of
                // 12.7 and a maximum of 12.8.
                val compensatedVoltages = realtimeDataPoints
                    .map { it.battery.compensatedVoltage }
                    .filter { it.isFinite() && it > 0f }
                // Null when the latest reading is not above zero, even if earlier readings were
                // valid. NaN also fails the check and becomes null.
                val currentCompensated = last?.battery?.compensatedVoltage?.takeIf { it > 0f }
                // Solar values keep zeros and negatives and drop only non-finite ones, so a panel
                // reading 0 lowers the average.
                val solarVoltages = realtimeDataPoints
                    .map { it.solarPanel.voltage }
                    .filter { it.isFinite() }
                // Null when no usable values remain. average works in Double and is narrowed back
                // to Float for display.
                val avgSolar = solarVoltages
                    .takeIf { it.isNotEmpty() }
                    ?.average()
                    ?.toFloat()
                val avgCompensated = compensatedVoltages
                    .takeIf { it.isNotEmpty() }
                    ?.average()
                    ?.toFloat()
                val maxSolar = solarVoltages.maxOrNull()
                val maxCompensated = compensatedVoltages.maxOrNull()
                if (selection.solar) {
                    VoltageStatsRow(
                        StringResources.getString("solarVoltageLabel", language),
                        currentSolar,
                        avgSolar,
                        maxSolar,
                        SolarVoltageColor,
                        language,
                    )
                }
                // This spacer is always emitted, even when neither stats row is shown.
                Spacer(Modifier.height(4.dp))
                if (selection.compensatedVoltage) {
                    VoltageStatsRow(
                        StringResources.getString("estimatedInternalVoltageLabel", language),
                        currentCompensated,
                        avgCompensated,
                        maxCompensated,
                        CompensatedVoltageColor,
                        language,
                    )
                }
            }

            Spacer(modifier = Modifier.height(12.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(180.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFFF8F9FA)),
                contentAlignment = Alignment.TopStart,
            ) {
                // Order matters: an empty selection is checked first, so with no series chosen the
                // prompt appears even when there is no data.
                when {
                    selection.isEmpty -> {
                        Text(
                            text = StringResources.getString("chartSelectSeries", language),
                            modifier = Modifier
                                .align(Alignment.Center)
                                .padding(12.dp),
                            color = Color.Gray,
                            textAlign = TextAlign.Center,
                        )
                    }
                    realtimeDataPoints.isEmpty() -> {
                        Column(
                            modifier = Modifier.fillMaxSize(),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center,
                        ) {
                            Text(
                                text = StringResources.getString("noData", language),
                                color = Color.Gray,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                            Text(
                                text = StringResources.getString("connectToStartCollecting", language),
                                color = Color.Gray,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    else -> {
                        // valuesOf returns two values per point, always solar first and
                        // compensated second. A compensated value not above zero becomes NaN
                        // rather than being dropped, so every sample keeps both slots. Windows over
                        // 120 seconds count as long: a 300-second window gets minute labels and no
                        // dots, a 60-second window second labels and dots.
                        VoltageChartCanvas(
                            realtimeDataPoints = realtimeChartSamples(
                                points = realtimeDataPoints,
                                windowSeconds = windowSeconds,
                                timestamp = { it.timestamp },
                                values = { point ->
                                    val compensatedVoltage = point.battery.compensatedVoltage
                                    listOf(
                                        point.solarPanel.voltage,
                                        compensatedVoltage.takeIf { it > 0f } ?: Float.NaN,
                                    )
                                },
                            ),
                            selection = selection,
                            range = voltageAxisRange,
                            modifier = Modifier.fillMaxSize(),
                            isLongWindow = windowSeconds > 120,
                        )
                    }
                }
            }
        }
    }
}
