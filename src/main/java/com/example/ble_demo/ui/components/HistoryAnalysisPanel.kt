/*
 * Renders a history analysis result as a summary card, two day-by-day charts (morning voltage as a
 * line, daily charge as bars) and a collapsible details section. Records are keyed by epoch day,
 * so each chart's x axis spans every calendar day from the first to the last record, including
 * days with no data. One selected day is shared by both charts, and taps or accessibility progress
 * actions change it. When a comparison is present, its flags take precedence over those derived
 * from the raw result.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ble_demo.ble.HistoryAnalysisResult
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.floor

@Composable
fun HistoryAnalysisPanel(
    result: HistoryAnalysisResult,
    language: String,
    zone: String,
    gapFlag: Boolean,
) {
    // Epoch-day keys make neighbours day ± 1 and turn gaps into absent keys. If two entries share
    // a date, associateBy keeps the last one.
    val days = remember(result) { result.days.associateBy { it.date.toEpochDay() } }
    // With no days, minDay and maxDay fall back to 0. The chart block below is then skipped by the
    // isNotEmpty check.
    val minDay = days.keys.minOrNull() ?: 0L
    val maxDay = days.keys.maxOrNull() ?: minDay
    // Starts on the latest day. The selection resets only when zone or result changes, because
    // maxDay is read only when the state is created.
    var selectedDay by remember(zone, result) { mutableStateOf(maxDay) }
    // Toggles the details section. It has no key, so it survives a change of result.
    var showMethodDetails by remember { mutableStateOf(false) }
    val selected = days[selectedDay]
    val cmp = result.comparison
    // Without a comparison, these three flags are computed from the raw result. The gap flag is
    // also raised by the caller's gapFlag.
    val external = cmp?.driving ?: result.disturbed.any { it }
    val suspect = cmp?.highVoltage ?: result.highVoltage
    val gap = cmp?.incomplete ?: (gapFlag || result.breakCount > 0 || result.missingPowerCount > 0)

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Surface(shape = RoundedCornerShape(12.dp), color = Color(0xFFEDF5FF)) {
            Column(Modifier.fillMaxWidth().padding(10.dp)) {
                val delta = cmp?.let { historyVoltage(it.deltaMv, true) }
                Text(listOfNotNull(loc(language, result.conclusionKey), delta).joinToString("   "), color = Color(0xFF165A9C), style = MaterialTheme.typography.titleMedium)
                // Each ISO date is trimmed by takeLast(5) to its month-day part.
                if (cmp != null) Text("${result.mornings.first().date.toString().takeLast(5)} → ${result.mornings.last().date.toString().takeLast(5)}   ·   ${loc(language, "haChargeShort")} ${energyText(cmp.energyWh, cmp.coveredSeconds)}", style = MaterialTheme.typography.bodySmall)
            }
        }
        if (days.isNotEmpty()) {
            val values = days.values.mapNotNull { it.morning?.mv }
            // Rounds the voltage axis outward to whole 100 mV. Readings of 3720 and 3880 give
            // 3700..3900. If every reading is 3700, the maxOf forces 3700..3800 so the scale never
            // divides by zero.
            val minMv = floor((values.minOrNull() ?: 0.0) / 100.0) * 100.0
            val maxMv = maxOf(minMv + 100.0, ceil((values.maxOrNull() ?: 0.0) / 100.0) * 100.0)
            // The energy axis is the largest covered day's Wh, rounded up, and at least 1. A peak
            // of 2.3 gives 3.
            val maxWh = maxOf(1.0, ceil(days.values.filter { it.coveredSeconds > 0 }.maxOfOrNull { it.energyWh } ?: 0.0))
            // true draws the morning voltage chart and false the charge chart. Both use the same
            // scales and selection.
            listOf(true, false).forEach { morning ->
                val color = if (morning) Color(0xFF1976D2) else Color(0xFF26824A)
                val title = loc(language, if (morning) "haMorning" else "haDailyCharge")
                val value = if (morning) historyVoltage(selected?.morning?.mv) else selected?.let { energyText(it.energyWh, it.coveredSeconds) } ?: "—"
                Text("$title   $value", color = color, style = MaterialTheme.typography.labelLarge)
                Row(Modifier.fillMaxWidth().height(if (morning) 88.dp else 66.dp)) {
                    Column(Modifier.width(48.dp).fillMaxHeight(), verticalArrangement = Arrangement.SpaceBetween) {
                        // The voltage axis shows volts to one decimal, so 3900 mV becomes "3.9".
                        // The energy axis shows whole Wh.
                        Text(if (morning) String.format(Locale.getDefault(), "%.1f", maxMv / 1000) else maxWh.toInt().toString(), style = MaterialTheme.typography.labelSmall)
                        Text(if (morning) String.format(Locale.getDefault(), "%.1f", minMv / 1000) else "0", style = MaterialTheme.typography.labelSmall)
                    }
                    // An inclusive span: minDay 100 and maxDay 106 give 7 equal slots.
                    val daysCount = maxDay - minDay + 1
                    Canvas(
                        Modifier.weight(1f).fillMaxHeight()
                            .pointerInput(minDay, maxDay, zone, result) {
                                // A tap's x position picks a slot. On a 700 px canvas with 7
                                // slots, a tap at 350 becomes 3.5, truncates to 3, and selects
                                // minDay + 3. The coercion keeps a tap at the right edge inside
                                // the last slot.
                                detectTapGestures { offset ->
                                    selectedDay = minDay + (offset.x / size.width * daysCount).toLong().coerceIn(0L, daysCount - 1)
                                }
                            }
                            .semantics {
                                contentDescription = "$title ${java.time.LocalDate.ofEpochDay(selectedDay)} $value"
                                // Exposes the day as a progress value in 0..daysCount-1, so
                                // accessibility services can step the selection. This is only done
                                // when there are at least two days.
                                if (daysCount > 1) {
                                    progressBarRangeInfo = ProgressBarRangeInfo((selectedDay - minDay).toFloat(), 0f..(daysCount - 1).toFloat(), 0)
                                    setProgress { target ->
                                        selectedDay = minDay + target.toLong().coerceIn(0L, daysCount - 1); true
                                    }
                                }
                            }
                    ) {
                        // The centre of a day's slot, for example slot 3 of 7 on 700 px lies at
                        // 350.
                        fun x(day: Long) = (day - minDay + .5f) * size.width / daysCount
                        // slotWidth is the width of one day. Bars use 0.56 of it and missing-day
                        // dashes use 0.30.
                        val slotWidth = size.width / daysCount
                        // Values are mapped between the top and bottom guide lines, each 5 dp from the edge.
                        fun y(mv: Double) = (size.height - 5.dp.toPx()) - (((mv - minMv) / (maxMv - minMv)).toFloat() * (size.height - 5.dp.toPx() - 5.dp.toPx()))
                        // Shades the selected day's slot across the full height.
                        drawRect(color.copy(alpha = 0.10f), androidx.compose.ui.geometry.Offset(x(selectedDay) - size.width / daysCount / 2, 0f), androidx.compose.ui.geometry.Size(size.width / daysCount, size.height))
                        listOf(5.dp.toPx(), size.height - 5.dp.toPx()).forEach { by ->
                            drawLine(Color.LightGray, androidx.compose.ui.geometry.Offset(0f, by), androidx.compose.ui.geometry.Offset(size.width, by), 1f)
                        }
                        days.forEach { (day, item) ->
                            val v = if (morning) item.morning?.mv else null
                            if (v != null) {
                                val point = androidx.compose.ui.geometry.Offset(x(day), y(v))
                                // A segment is drawn only when the previous calendar day also has
                                // a morning reading, so missing days break the line.
                                days[day - 1]?.morning?.let { prev -> drawLine(color, androidx.compose.ui.geometry.Offset(x(day - 1), y(prev.mv)), point, 2.dp.toPx()) }
                                // The selected day's point is drawn larger.
                                drawCircle(color, if (day == selectedDay) 4.dp.toPx() else 2.5.dp.toPx(), point)
                            } else if (!morning && item.coveredSeconds > 0 && item.energyWh == 0.0) {
                                // A covered day with exactly zero energy gets a dot on the
                                // baseline, which tells it apart from an uncovered day.
                                drawCircle(color, 2.5.dp.toPx(), androidx.compose.ui.geometry.Offset(x(day), size.height - 5.dp.toPx()))
                            } else if (!morning && item.coveredSeconds > 0) {
                                // Bar height scales against maxWh between the guide lines, with a
                                // 2 dp minimum so small charges stay visible. 1.5 Wh with maxWh 3
                                // fills half the span.
                                val h = maxOf(2.dp.toPx(), (item.energyWh / maxWh).toFloat() * (size.height - 5.dp.toPx() - 5.dp.toPx()))
                                drawRect(color, androidx.compose.ui.geometry.Offset(x(day) - slotWidth * .28f, size.height - 5.dp.toPx() - h), androidx.compose.ui.geometry.Size(slotWidth * .56f, h))
                            }
                        }
                        // Dashes for days without data are drawn only for spans of up to 64 days.
                        if (daysCount <= 64) (minDay..maxDay).forEach { day ->
                            val item = days[day]
                            // Days absent from the map count as missing. In the charge chart, so
                            // do days with zero covered seconds.
                            val missing = if (morning) item?.morning == null else (item?.coveredSeconds ?: 0L) == 0L
                            if (missing) drawLine(Color.Gray, androidx.compose.ui.geometry.Offset(x(day) - slotWidth * .15f, size.height - 5.dp.toPx() - 2.dp.toPx()), androidx.compose.ui.geometry.Offset(x(day) + slotWidth * .15f, size.height - 5.dp.toPx() - 2.dp.toPx()), 2.dp.toPx())
                        }
                    }
                }
            }
            // The 48 dp start padding matches the axis label column, so the dates sit under the
            // plot area.
            Row(Modifier.fillMaxWidth().padding(start = 48.dp), Arrangement.SpaceBetween) {
                Text(java.time.LocalDate.ofEpochDay(minDay).toString().takeLast(5), style = MaterialTheme.typography.labelSmall)
                // A single-day span shows only one date.
                if (minDay != maxDay) Text(java.time.LocalDate.ofEpochDay(maxDay).toString().takeLast(5), style = MaterialTheme.typography.labelSmall)
            }
            // The evening voltage is shown only as text, for the selected day, and is not charted.
            Text("${java.time.LocalDate.ofEpochDay(selectedDay)}   ·   ${loc(language, "haEvening")} ${historyVoltage(selected?.evening?.mv)}", style = MaterialTheme.typography.bodySmall)
        }
        TextButton({ showMethodDetails = !showMethodDetails }) {
            val tags = buildString {
                // Each active flag adds a tag before the details label. The external tag appears
                // if either the external or the suspect flag is set.
                if (external || suspect) append(loc(language, "haExternalTag")).append(" · ")
                if (gap) append(loc(language, "haGapTag")).append(" · ")
                append(loc(language, "haMethodDetails")).append(" ⓘ")
            }
            Text(tags)
        }
        if (showMethodDetails) {
            Text(loc(language, "haDayChartHelp"), style = MaterialTheme.typography.bodySmall)
            Text("${loc(language, "haZone")}: $zone   ·   ${loc(language, "haUndated")}: ${result.undatedCount}", style = MaterialTheme.typography.bodySmall)
            // Coverage is shown in hours: 5400 s becomes 1.50.
            if (selected != null) Text("${loc(language, "haWindowSamples")}: ${selected.morning?.sampleCount ?: 0}   ·   ${loc(language, "haCoverage")}: ${String.format(Locale.getDefault(), "%.2f", selected.coveredSeconds / 3600.0)}", style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Shows a dash whenever there are no covered seconds, regardless of wh.
 */
private fun energyText(wh: Double, seconds: Long) =
    if (seconds > 0) String.format(Locale.getDefault(), "%.2f Wh", wh) else "—"

/**
 * A rounded, tinted card wrapping a label/value pair with 8 dp padding.
 */
@Composable
fun HistoryMetricTile(label: String, value: String, modifier: Modifier = Modifier) {
    Surface(modifier, shape = RoundedCornerShape(10.dp), color = Color(0xFFF4F7FA)) {
        HistoryMetricValue(label, value, Modifier.padding(8.dp))
    }
}

/**
 * The label is muted and medium-sized, with the semi-bold value below it.
 */
@Composable
private fun HistoryMetricValue(label: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(label, color = Color(0xFF627386), style = MaterialTheme.typography.labelMedium)
        Text(value, color = Color(0xFF183C59), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * Converts millivolts to volts with two decimals, or a dash for null. With signed, positive values
 * get a plus sign, so 150 becomes "+0.15 V".
 */
fun historyVoltage(mv: Double?, signed: Boolean = false): String =
    if (mv == null) "—" else String.format(Locale.getDefault(), if (signed) "%+.2f V" else "%.2f V", mv / 1000)

/**
 * Looks up the text for key in the given language through StringResources.
 */
private fun loc(language: String, key: String): String =
    StringResources.getString(key, language)
