/*
 * Draws a key-record panel from caller-owned Compose state: a header with the record count, status
 * and error lines, a height-capped scrolling list of records with a drawn scroll indicator, three
 * action buttons and a result message. The class keeps no state of its own, and every value it
 * shows is read from MutableState fields, so a change made anywhere to those states recomposes the
 * panel. Clicks only write back into the same states. Selecting a row sets the selection, Refresh
 * and Cleanup raise request flags, and Reanalyze rewrites the curve list and its SharedPreferences
 * entry directly. The request flags, together with loadingRecords and cleaningRecords, gate all
 * three buttons so that their operations do not overlap.
 */
package com.example.ble_demo.ui.components

import android.content.SharedPreferences
import android.util.Base64
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.ble_demo.ble.KeyRecordAnalysis
import com.example.ble_demo.ble.KeyRecordCache
import com.example.ble_demo.ble.KeyRecordCurve
import com.example.ble_demo.ble.analyzeKeyRecord
import com.example.ble_demo.ble.reanalyzeKeyRecords
import com.example.ble_demo.ble.startupResistance
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Holds the caller's MutableState objects and reads and writes through them. The plain values
 * connected, language, deviceId and cacheDeviceId are fixed for the life of an instance. state
 * carries the recording state code compared against 0x01 to 0x04 below, and progress holds a
 * loaded/total pair.
 */
internal class KeyRecordCardColumnContent(
    private val connected: Boolean,
    private val language: String,
    private val curves: MutableState<List<KeyRecordCurve>>,
    private val state: MutableState<Int>,
    private val points: MutableState<Int>,
    private val rejected: MutableState<Boolean>,
    private val loadingRecords: MutableState<Boolean>,
    private val progress: MutableState<Pair<Int, Int>>,
    private val error: MutableState<String>,
    private val cleanupFailed: MutableState<Boolean>,
    private val recordScroll: ScrollState,
    private val selectedId: MutableState<Long?>,
    private val compareCurves: MutableState<Boolean>,
    private val maximum: KeyRecordCurve,
    private val deviceId: String?,
    private val cacheDeviceId: String?,
    private val cache: SharedPreferences,
    private val refreshRequested: MutableState<Boolean>,
    private val cleanupRequested: MutableState<Boolean>,
    private val cleaningRecords: MutableState<Boolean>,
    private val reanalyzedCount: MutableState<Int?>,
    private val cleanupCount: MutableState<Int?>
) {
    /**
     * Declared as a ColumnScope extension operator inside the class, so it can only be called
     * where both this instance and a ColumnScope are in scope as receivers.
     */
    @Composable
    operator fun ColumnScope.invoke() {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = keyRecordText(language, "SelectRecord"),
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.weight(1f)
                    )
                    // Shows the current record count against a fixed 32, for example "5/32" with
                    // five curves loaded.
                    Text(
                        text = "${curves.value.size}/32",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // The status line is hidden once a connected device is idle and has records.
                if (!connected || state.value in 0x01..0x02 || state.value == 0x04 || curves.value.isEmpty()) {
                    // Branch order matters: disconnection wins over any state code. Because of the
                    // visibility condition above, the "Saved" branch for 0x03 is reached only
                    // while connected with an empty list. Any other code, 0x00 included, shows
                    // "Ready".
                    Text(
                        text = when {
                            !connected -> keyRecordText(language, "Disconnected")
                            // Elapsed time is points times 0.2 s, formatted with one decimal in
                            // the default locale, so 40 points shows "8.0 / 15 s".
                            state.value == 0x01 ->
                                "${keyRecordText(language, "Recording")} ${String.format(Locale.getDefault(), "%.1f", points.value * 0.2)} / 15 s"
                            state.value == 0x02 -> keyRecordText(language, "Saving")
                            state.value == 0x03 -> keyRecordText(language, "Saved")
                            state.value == 0x04 -> keyRecordText(language, "Failed")
                            else -> keyRecordText(language, "Ready")
                        },
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // The busy-rejection warning is shown only while connected, so a flag still set
                // after a disconnect stays hidden.
                if (connected && rejected.value) {
                    Text(
                        text = keyRecordText(language, "BusyRejected"),
                        color = MaterialTheme.colorScheme.error
                    )
                }
                // The "Paused" text is tied only to state 0x01 and appears under the recording
                // line regardless of connection.
                if (state.value == 0x01) {
                    Text(
                        text = keyRecordText(language, "Paused"),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // Hidden while the total is zero, so a "0/0" counter is never displayed.
                if (loadingRecords.value && progress.value.second > 0) {
                    Text("${keyRecordText(language, "Loading")} ${progress.value.first}/${progress.value.second}")
                }
                // The raw error string maps to one of three text keys. Exactly "UNSUPPORTED" or
                // "STORAGE_CORRUPT" get their own messages, and any other non-empty value shows
                // the generic transfer error. This line is suppressed while cleanupFailed is set,
                // because the cleanup failure message at the bottom is shown instead.
                if (error.value.isNotEmpty() && !cleanupFailed.value) {
                    Text(
                        text = keyRecordText(
                            language,
                            when (error.value) {
                                "UNSUPPORTED" -> "Unsupported"
                                "STORAGE_CORRUPT" -> "StorageError"
                                else -> "TransferError"
                            }
                        ),
                        color = MaterialTheme.colorScheme.error
                    )
                }
                // The empty message waits until loading ends, so a load in progress is not
                // reported as an empty list.
                if (curves.value.isEmpty() && !loadingRecords.value) {
                    Text(keyRecordText(language, "Empty"))
                }

                if (curves.value.isNotEmpty()) {
                    // The header weights 0.46 and 0.31 match the time and grade columns of each
                    // row below, so those titles line up with their values.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 6.dp, end = 14.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(keyRecordText(language, "RecordTime"), modifier = Modifier.weight(0.46f), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Text(keyRecordText(language, "MinShort"), modifier = Modifier.weight(0.23f), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.End)
                        Text(keyRecordText(language, "GradeShort"), modifier = Modifier.weight(0.31f), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
                    }
                    // The Box lets the indicator Canvas take exactly the measured size of the
                    // scrolling column it overlays.
                    Box(Modifier.fillMaxWidth()) {
                        // The list grows up to 244dp and scrolls beyond that. The 8dp end padding
                        // keeps row content clear of the indicator line drawn near the right edge.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = 244.dp)
                                .verticalScroll(recordScroll)
                                .padding(end = 8.dp)
                        ) {
                        // Rows follow the order of curves. The highlight is matched by
                        // record.info.id rather than by index, so it stays on the same record if
                        // the list is reordered or reanalyzed.
                        curves.value.forEachIndexed { index, record ->
                            val analysis: KeyRecordAnalysis = remember(record) {
                                analyzeKeyRecord(record)
                            }
                            // Recomputed only when the record value changes. A null result becomes
                            // "startupUnavailable", which selects the neutral onSurfaceVariant
                            // colour and also serves as a text key. Only the three named grades
                            // get fixed colours.
                            val gradeKey = remember(record) { startupResistance(record)?.grade ?: "startupUnavailable" }
                            val color = when (gradeKey) {
                                "startupGood" -> androidx.compose.ui.graphics.Color(0xff18765b)
                                "startupFair" -> androidx.compose.ui.graphics.Color(0xffa16008)
                                "startupWeak" -> androidx.compose.ui.graphics.Color(0xffbb3a35)
                                else -> MaterialTheme.colorScheme.onSurfaceVariant
                            }
                            // Dividers are drawn only between rows, never above the first one.
                            if (index > 0) {
                                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.45f))
                            }
                            // Tapping a row selects it and always switches compareCurves off, so a
                            // selection ends compare mode. The selected row gets a
                            // primaryContainer tint at 0.65 alpha, and all others stay
                            // transparent.
                            Surface(
                                onClick = {
                                    selectedId.value = record.info.id
                                    compareCurves.value = false
                                },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 48.dp),
                                shape = RoundedCornerShape(8.dp),
                                color = if (selectedId.value == record.info.id) {
                                    MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.65f)
                                } else {
                                    androidx.compose.ui.graphics.Color.Transparent
                                }
                            ) {
                                Row(
                                    modifier = Modifier
                                        .padding(horizontal = 2.dp, vertical = 4.dp)
                                        .fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                                    verticalAlignment = Alignment.Top
                                ) {
                                    // Summary strings are rebuilt on every recomposition from the
                                    // record and the current language.
                                    val summary = analysisSummary(record, language)
                                    KeyRecordSwatch(maximum, record, modifier = Modifier.size(14.dp))
                                    Column(modifier = Modifier.weight(0.46f)) {
                                        Text(summary.time, style = MaterialTheme.typography.bodySmall)
                                        Text(summary.date, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                    }
                                    Text(summary.duration, modifier = Modifier.weight(0.2f), style = MaterialTheme.typography.bodySmall)
                                    Text(summary.minimumVoltage, modifier = Modifier.weight(0.28f), style = MaterialTheme.typography.bodySmall)
                                    // The label uses the unavailable key when this call returns
                                    // null, and otherwise uses gradeKey. Two lines with an
                                    // ellipsis keep a long localized grade inside the row's 0.31
                                    // share.
                                    val startupResult = startupResistance(record)
                                    val startupLabel = if (startupResult == null) {
                                        keyRecordText(language, "startupUnavailable")
                                    } else {
                                        keyRecordText(language, gradeKey)
                                    }
                                    Text(
                                        startupLabel,
                                        modifier = Modifier.weight(0.31f),
                                        style = MaterialTheme.typography.labelSmall,
                                        color = color,
                                        textAlign = TextAlign.End,
                                        maxLines = 2,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                }
                            }
                        }
                        }
                        // Scroll indicator drawn along the right edge of the record list.
                        Canvas(
                            modifier = Modifier.matchParentSize()
                        ) {
                            // The indicator is drawn only when the content overflows. The maxValue
                            // > 0 check also keeps the thumb position from dividing by zero. The
                            // thumb height is the viewport's share of the total content height,
                            // and its offset scales the scroll position over the remaining track.
                            // For example, with a 600 px viewport and maxValue 600 the thumb is
                            // 300 px, and at value 300 it starts at 150 px.
                            if (recordScroll.maxValue > 0) {
                                // Inset 2dp from the right edge, so the 3dp stroke lies inside the
                                // 8dp padding of the list.
                                val trackX = size.width - 2.dp.toPx()
                                val thumbHeight = size.height * size.height / (size.height + recordScroll.maxValue)
                                val thumbY = (size.height - thumbHeight) * recordScroll.value / recordScroll.maxValue
                                drawLine(androidx.compose.ui.graphics.Color.LightGray, Offset(trackX, 0f), Offset(trackX, size.height), 3.dp.toPx())
                                drawLine(androidx.compose.ui.graphics.Color(0xff879bac), Offset(trackX, thumbY), Offset(trackX, thumbY + thumbHeight), 3.dp.toPx())
                            }
                        }
                    }
                }
                // This divider is drawn even with no records and separates the status area from
                // the buttons.
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.45f))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Refresh needs a connected device with a non-blank deviceId, no load, refresh
                    // or cleanup under way, and a state outside 0x01 to 0x02. The click only sets
                    // refreshRequested, which immediately disables this button and the other two
                    // until the flag is cleared again.
                    Button(
                        onClick = { refreshRequested.value = true },
                        enabled = connected && !deviceId.isNullOrBlank() && !loadingRecords.value &&
                            !refreshRequested.value && !cleanupRequested.value && !cleaningRecords.value && state.value !in 0x01..0x02,
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 48.dp),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp)
                    ) { Text(keyRecordText(language, "Refresh")) }
                    // Reanalyze needs no connection. It replaces the curve list with the result of
                    // reanalyzeKeyRecords. When cacheDeviceId is non-blank, it stores
                    // KeyRecordCache.encode of the new list as single-line Base64 under that key,
                    // and apply() writes asynchronously. Without that key the new list lives only
                    // in memory. It then records the count and clears the cleanup results, so the
                    // message below reports the reanalysis.
                    OutlinedButton(
                        onClick = {
                            curves.value = reanalyzeKeyRecords(curves.value)
                            if (!cacheDeviceId.isNullOrBlank()) {
                                cache.edit()
                                    .putString(cacheDeviceId, Base64.encodeToString(KeyRecordCache.encode(curves.value), Base64.NO_WRAP))
                                    .apply()
                            }
                            reanalyzedCount.value = curves.value.size
                            cleanupCount.value = null
                            cleanupFailed.value = false
                        },
                        enabled = curves.value.isNotEmpty() && !loadingRecords.value &&
                            !refreshRequested.value && !cleanupRequested.value && !cleaningRecords.value,
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 48.dp),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp)
                    ) { Text(keyRecordText(language, "Reanalyze")) }
                    // Cleanup has the same conditions as Refresh, plus at least one record. The
                    // click raises cleanupRequested and clears every earlier result, so the
                    // message below switches to "Cleaning" at once.
                    OutlinedButton(
                        onClick = {
                            cleanupRequested.value = true
                            cleanupCount.value = null
                            cleanupFailed.value = false
                            reanalyzedCount.value = null
                        },
                        enabled = connected && !deviceId.isNullOrBlank() && curves.value.isNotEmpty() && !loadingRecords.value &&
                            !refreshRequested.value && !cleanupRequested.value && !cleaningRecords.value && state.value !in 0x01..0x02,
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 48.dp),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp)
                    ) {
                        // The button reads "Cleaning" both while the request is pending and while
                        // cleaningRecords is set, and reads "Cleanup" otherwise.
                        Text(keyRecordText(language, if (cleanupRequested.value || cleaningRecords.value) "Cleaning" else "Cleanup"))
                    }
                }
                // The first matching case wins: failure, then work in progress, then the cleaned
                // count, then the reanalyzed count. The "{count}" placeholder in the localized
                // text is replaced by the number, so a count of 7 puts "7" in its place. When no
                // case applies, the result is null and the line is hidden.
                val cleanupMessage = when {
                    cleanupFailed.value -> keyRecordText(language, "CleanupFailed")
                    cleanupRequested.value || cleaningRecords.value -> keyRecordText(language, "Cleaning")
                    cleanupCount.value != null ->
                        keyRecordText(language, "Cleaned").replace("{count}", cleanupCount.value.toString())
                    reanalyzedCount.value != null ->
                        keyRecordText(language, "Reanalyzed").replace("{count}", reanalyzedCount.value.toString())
                    else -> null
                }
                // Only the cleanup failure uses the error colour. Progress and count messages use
                // the muted onSurfaceVariant colour.
                if (cleanupMessage != null) {
                    Text(
                        text = cleanupMessage,
                        style = MaterialTheme.typography.bodySmall,
                        color = if (cleanupFailed.value) {
                            MaterialTheme.colorScheme.error
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        }
                    )
                }
            }
    }
}

/** Looks a label up under its key with the "kr" prefix, as KeyRecordCard's text() does. */
internal fun keyRecordText(language: String, key: String): String =
    StringResources.getString("kr$key", language)

/** The texts of one record row: start time and date, record length and lowest voltage. */
internal data class KeyRecordSummary(
    val time: String,
    val date: String,
    val duration: String,
    val minimumVoltage: String,
)

/**
 * Builds a row summary the way KeyRecordCard shows a record: a timestamp of 0 reads as unsynced
 * (with no date), any other is seconds; the length is in seconds with one decimal and the lowest
 * voltage, the list's "Min" column, in volts with two.
 */
internal fun analysisSummary(record: KeyRecordCurve, language: String): KeyRecordSummary {
    val timestamp = record.info.timestamp
    val minimum = analyzeKeyRecord(record).minimum
    return KeyRecordSummary(
        time = if (timestamp == 0L) keyRecordText(language, "Unsynced")
        else SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(timestamp * 1000)),
        date = if (timestamp == 0L) "#${record.info.id}"
        else SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(timestamp * 1000)),
        duration = String.format(Locale.getDefault(), "%.1f s", record.info.durationMs / 1000.0),
        minimumVoltage = minimum?.let { String.format(Locale.getDefault(), "%.2f V", it / 1000f) } ?: "—",
    )
}

/**
 * A dot in the plot's series colours: orange marks the largest-drop record that a selection is
 * compared with, teal every other record.
 */
@Composable
internal fun KeyRecordSwatch(maximum: KeyRecordCurve, record: KeyRecordCurve, modifier: Modifier = Modifier) {
    val color = if (record.info.id == maximum.info.id) {
        androidx.compose.ui.graphics.Color(0xFFC17816)
    } else {
        androidx.compose.ui.graphics.Color(0xFF007F91)
    }
    Canvas(modifier = modifier) { drawCircle(color, radius = size.minDimension / 2f) }
}
