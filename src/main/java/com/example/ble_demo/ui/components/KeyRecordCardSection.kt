/*
 * Builds a Compose panel that lists stored key-record curves and shows the recording status,
 * loading progress and errors around that list. The caller owns every piece of state as a
 * MutableState or ScrollState and passes it in, so reading those values during composition makes
 * the panel recompose when they change. Tapping a card writes back into selectedId and
 * compareCurves, and that is how the panel reports a selection. Each row takes its minimum voltage
 * from analyzeKeyRecord, its start-up grade from startupResistance and its date and time from
 * analysisSummary.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.Alignment
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.ble_demo.ble.KeyRecordAnalysis
import com.example.ble_demo.ble.KeyRecordCurve
import com.example.ble_demo.ble.analyzeKeyRecord
import com.example.ble_demo.ble.startupResistance

import java.util.Locale

/**
 * Holds references to state owned by the caller; invoke is composable, so an instance is drawn by
 * calling it like a function inside a composable scope.
 */
class KeyRecordCardSection(
    private val connected: Boolean,
    private val language: String,
    private val curves: MutableState<List<KeyRecordCurve>>,
    private val state: MutableState<Int>,
    private val points: MutableState<Int>,
    private val rejected: MutableState<Boolean>,
    private val loadingRecords: MutableState<Boolean>,
    private val progress: MutableState<Pair<Int, Int>>,
    private val error: MutableState<String>,
    private val recordScroll: ScrollState,
    private val selectedId: MutableState<Long?>,
    private val compareCurves: MutableState<Boolean>,
    private val maximum: KeyRecordCurve
) {
    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                keyRecordCardText(language, "SelectRecord") + " · ${curves.value.size}/32",
                style = MaterialTheme.typography.titleMedium
            )
            // While disconnected, the disconnected text wins over any state code, and any code
            // other than 1 to 4 falls through to the ready text. In state 1 the elapsed time is
            // points × 0.2 with one decimal, so 40 points shows "8.0 / 15 s".
            val statusText = if (!connected) keyRecordCardText(language, "Disconnected") else when (state.value) {
                1 -> keyRecordCardText(language, "Recording") + " ${String.format(Locale.getDefault(), "%.1f", points.value * 0.2)} / 15 s"
                2 -> keyRecordCardText(language, "Saving")
                3 -> keyRecordCardText(language, "Saved")
                4 -> keyRecordCardText(language, "Failed")
                else -> keyRecordCardText(language, "Ready")
            }
            Text(statusText, style = MaterialTheme.typography.bodySmall)
            // The rejection text appears only while connected, so a leftover rejected flag is
            // hidden after a disconnect.
            if (connected && rejected.value) {
                Text(keyRecordCardText(language, "BusyRejected"), color = MaterialTheme.colorScheme.error)
            }
            // Shown for as long as the state code is 1, under the recording status line.
            if (state.value == 1) {
                Text(keyRecordCardText(language, "Paused"), style = MaterialTheme.typography.bodySmall)
            }
            // The pair holds (done, total). It is shown only while loading and only once a
            // positive total is known, so no "0/0" appears before the count arrives.
            if (loadingRecords.value && progress.value.second > 0) {
                Text("${keyRecordCardText(language, "Loading")} ${progress.value.first}/${progress.value.second}")
            }
            // An empty string means no error. The codes "UNSUPPORTED" and "STORAGE_CORRUPT" each
            // map to their own text, and every other non-empty value shows the generic transfer
            // error.
            if (error.value.isNotEmpty()) {
                Text(
                    keyRecordCardText(language, if (error.value == "UNSUPPORTED") "Unsupported" else if (error.value == "STORAGE_CORRUPT") "StorageError" else "TransferError"),
                    color = MaterialTheme.colorScheme.error
                )
            }
            // The empty message is held back during a load, so the panel does not claim there are
            // no records while they are still arriving.
            if (curves.value.isEmpty() && !loadingRecords.value) {
                Text(keyRecordCardText(language, "Empty"))
            }
            if (curves.value.isNotEmpty()) {
                Box(modifier = Modifier.fillMaxWidth()) {
                    // The list is capped at 208 dp and scrolls with the caller's recordScroll. The
                    // 8 dp end padding keeps the cards clear of the scrollbar drawn over the right
                    // edge.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 208.dp)
                            .verticalScroll(recordScroll)
                            .padding(end = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // remember is keyed on the record, so analyzeKeyRecord runs again only
                        // when that list entry changes, not on every recomposition.
                        curves.value.forEach { record ->
                            val analysis = remember(record) { analyzeKeyRecord(record) }
                            // Selecting a card also switches comparison mode off.
                            OutlinedCard(
                                onClick = {
                                    selectedId.value = record.info.id
                                    compareCurves.value = false
                                },
                                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                                colors = CardDefaults.outlinedCardColors(
                                    containerColor = if (selectedId.value == record.info.id) {
                                        MaterialTheme.colorScheme.primaryContainer
                                    } else {
                                        MaterialTheme.colorScheme.surface
                                    }
                                )
                            ) {
                                // selectedId is passed down so the row can bold its title for the
                                // selected record.
                                KeyRecordCardItemContent(record, analysis, language, maximum, selectedId)
                            }
                        }
                    }
                    // Scrollbar: light track along the right edge, thumb sized and placed by scroll position
                    Canvas(modifier = Modifier.matchParentSize()) {
                        // When maxValue is 0 the content fits, so no bar is drawn, and this check
                        // also keeps the division below from dividing by zero.
                        if (recordScroll.maxValue > 0) {
                            // The thumb's share of the track equals the viewport's share of the
                            // content. For example, a 200 px viewport with maxValue 300 gives 200
                            // × 200 / 500 = 80 px.
                            val thumbHeight = size.height * size.height / (size.height + recordScroll.maxValue)
                            // This places the thumb within the free track length in step with the
                            // scroll offset. With the numbers above and value 150 it gives (200 −
                            // 80) × 150 / 300 = 60 px from the top.
                            val thumbTop = (size.height - thumbHeight) * recordScroll.value / recordScroll.maxValue
                            // The track is 3 dp wide and centred 2 dp in from the right edge.
                            drawLine(
                                Color.LightGray,
                                Offset(size.width - 2.dp.toPx(), 0f),
                                Offset(size.width - 2.dp.toPx(), size.height),
                                3.dp.toPx()
                            )
                            // The thumb uses the same x and width as the track, so it covers the
                            // track between thumbTop and thumbTop plus thumbHeight.
                            drawLine(
                                Color(0xFF879BAC),
                                Offset(size.width - 2.dp.toPx(), thumbTop),
                                Offset(size.width - 2.dp.toPx(), thumbTop + thumbHeight),
                                3.dp.toPx()
                            )
                        }
                    }
                }
            }
        }
    }
}

/** The same "kr"-prefixed lookup as keyRecordText, under the name this panel calls. */
private fun keyRecordCardText(language: String, key: String): String = keyRecordText(language, key)

/**
 * One record in the panel's list: the swatch, the id and time (bold while selected), the lowest
 * voltage, and the start-up grade in KeyRecordCard's grade colours.
 */
@Composable
private fun KeyRecordCardItemContent(
    record: KeyRecordCurve,
    analysis: KeyRecordAnalysis,
    language: String,
    maximum: KeyRecordCurve,
    selectedId: MutableState<Long?>,
) {
    // Supplies the time and date strings shown in the two text lines.
    val summary = analysisSummary(record, language)
    // A null result becomes "startupUnavailable". That string is also the text key looked up
    // below, and it takes the neutral colour.
    val grade = startupResistance(record)?.grade ?: "startupUnavailable"
    val color = when (grade) {
        "startupGood" -> Color(0xFF18765B)
        "startupFair" -> Color(0xFFA16008)
        "startupWeak" -> Color(0xFFBB3A35)
        else -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        KeyRecordSwatch(maximum, record, modifier = Modifier.size(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                "#${record.info.id} · ${summary.time}",
                style = MaterialTheme.typography.bodySmall,
                fontWeight = if (selectedId.value == record.info.id) FontWeight.SemiBold else FontWeight.Normal
            )
            Text(summary.date, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The minimum is read as millivolts and shown in volts with two decimals, so 11840
        // displays as "11.84 V". A missing minimum shows a dash.
        Text(
            analysis.minimum?.let { String.format(Locale.getDefault(), "%.2f V", it / 1000f) } ?: "—",
            style = MaterialTheme.typography.bodySmall
        )
        // The grade string is used directly as the lookup key, so any grade that startupResistance
        // returns needs a matching text entry.
        Text(keyRecordCardText(language, grade), style = MaterialTheme.typography.labelMedium, color = color)
    }
}
