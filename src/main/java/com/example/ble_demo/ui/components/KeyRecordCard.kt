/*
 * Shows a Compose card that fetches key records from a connected device, caches them per device in
 * shared preferences, and lets the user select, compare, refresh and clean them. KeyRecordCard
 * keeps all UI state in remembered Compose state. A LaunchedEffect keyed on connection and device
 * id first restores the cached list, then polls the device status every two seconds and, depending
 * on flags set by the buttons, downloads the list or runs a cleanup through one KeyRecordClient.
 * An epoch counter ties each polling session to its results, so work that finishes after a
 * reconnect cannot overwrite the newer session's state. The selected record is analysed on every
 * composition and drawn by KeyVoltagePlot, optionally against the record returned by maximumDrop,
 * with figures shown in KeyRecordMetric tiles.
 */
package com.example.ble_demo.ui.components

import android.content.Context
import android.util.Base64
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.ble_demo.ble.KeyRecordCache
import com.example.ble_demo.ble.KeyRecordClient
import com.example.ble_demo.ble.KeyRecordCurve
import com.example.ble_demo.ble.analyzeKeyRecord
import com.example.ble_demo.ble.comparableKeyRecord
import com.example.ble_demo.ble.keyRecordPlotWindow
import com.example.ble_demo.ble.keyRecordTrend
import com.example.ble_demo.ble.latestEvaluableKeyRecord
import com.example.ble_demo.ble.maximumDrop
import com.example.ble_demo.ble.startupResistance
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Renders the status card and the detail card for the selected record. send is the transport the
 * client uses: it takes a command string and a callback that receives the reply (null when none
 * came) and a flag.
 */
@Composable
fun KeyRecordCard(
    connected: Boolean,
    language: String,
    deviceId: String?,
    send: (String, (String?, Boolean) -> Unit) -> Unit,
) {
    // The client below is created once, so it reads send through this updated state and always
    // calls the lambda from the latest composition rather than the first one.
    val latestSend by rememberUpdatedState(send)
    val client = remember { KeyRecordClient { c, done -> latestSend(c, done) } }
    val scroll = rememberScrollState()
    val context = LocalContext.current.applicationContext
    // One preferences file holds every cache: each device id maps to a Base64-encoded
    // KeyRecordCache blob, and the key "last_device" holds the id of the last connected device.
    val prefs = remember { context.getSharedPreferences("key_record_cache_v1", Context.MODE_PRIVATE) }
    // When no usable device id is given, for example while offline, this falls back to the last
    // connected device, so its cached records can still be shown.
    val cacheDeviceId = deviceId?.takeIf { it.isNotBlank() } ?: prefs.getString("last_device", null)
    var curves by remember { mutableStateOf<List<KeyRecordCurve>>(emptyList()) }
    var selected by remember { mutableStateOf<Long?>(null) }
    var revision by remember { mutableStateOf(0L) }
    var loading by remember { mutableStateOf(false) }
    var loadingList by remember { mutableStateOf(false) }
    // Device recording state from the last status reply, or -1 before any reply in this session.
    // Values 1 and 2 count as recording: the header then says so, reloads are skipped and cleanup
    // fails with BUSY.
    var state by remember { mutableStateOf(-1) }
    var rejectOnce by remember { mutableStateOf(false) }
    var points by remember { mutableStateOf(0) }
    var error by remember { mutableStateOf("") }
    var progress by remember { mutableStateOf(0 to 0) }
    // Incremented each time the connection or device changes. Async work captures the value it
    // started with and only writes results or clears flags while it still matches.
    var displayEpoch by remember { mutableStateOf(0) }
    var showComparison by remember { mutableStateOf(false) }
    // Set by the Refresh button and cleared in the poll's finally block. It forces a reload even
    // when the device's SID matches the known revision, and it overrides the UNSUPPORTED pause.
    var forceReload by remember { mutableStateOf(false) }
    var reanalyzed by remember { mutableStateOf<Int?>(null) }
    // cleaningRequested is the button's request, cleaningInProgress covers the running cleanup,
    // and cleaned or clearFailed report the outcome. The poll loop clears the request before
    // starting the work, so one tap runs at most one cleanup.
    var cleaningRequested by remember { mutableStateOf(false) }
    var cleaningInProgress by remember { mutableStateOf(false) }
    var cleaned by remember { mutableStateOf<Int?>(null) }
    var clearFailed by remember { mutableStateOf(false) }

    // Every label is looked up under its key with a "kr" prefix in the current language, so a key
    // like "Refresh" reads the string "krRefresh".
    fun text(key: String): String =
        StringResources.getString("kr$key", language)

    // A timestamp of 0 is shown as the Unsynced label. Any other value is taken as seconds and
    // multiplied by 1000 for Date, so 1_700_000_000 is formatted through Date(1_700_000_000_000).
    fun date(curve: KeyRecordCurve): String {
        if (curve.info.timestamp == 0L) {
            return text("Unsynced")
        }
        return SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(curve.info.timestamp * 1000))
    }

    fun voltage(value: Int?): String {
        if (value == null) return "—"
        return String.format(Locale.getDefault(), "%.2f V", value / 1000f)
    }

    // Downloads the record list; results from an older connection are discarded.
    suspend fun reload(epoch: Int) {
        // Turns the progress bar on for the whole download; the finally block turns it off only if
        // this session is still current.
        loadingList = true
        try {
            progress = 0 to 0
            // Passes the list already held to client.load along with a progress callback. The
            // callback ignores updates once the epoch has moved on, so a stale download cannot
            // drive the new session's progress bar.
            val (catalog, loaded) = client.load(curves) { done, total ->
                if (displayEpoch == epoch) progress = done to total
            }
            // Returning here discards the loaded list, and the finally block below then leaves the
            // newer session's flags untouched.
            if (displayEpoch != epoch) return
            curves = loaded
            revision = catalog.revision
            // The cache is written only under a real device id, never under the fallback from
            // last_device, and it stores exactly the list just shown.
            if (!deviceId.isNullOrBlank()) {
                prefs.edit().putString(
                    deviceId,
                    Base64.encodeToString(KeyRecordCache.encode(loaded), Base64.NO_WRAP),
                ).apply()
            }
            // Keeps the current selection if that id is still in the list; otherwise selects the
            // first record, or null when the list is empty.
            if (loaded.none { it.info.id == selected }) selected = loaded.firstOrNull()?.info?.id
        } finally {
            if (displayEpoch == epoch) {
                loadingList = false
                progress = 0 to 0
            }
        }
    }

    // Leaving the composition invalidates the client, so callbacks arriving later for its pending
    // work have no effect here.
    DisposableEffect(client) {
        onDispose { client.invalidate() }
    }
    // Runs again whenever connected or deviceId changes. Compose cancels the previous run, which
    // ends its polling loop at the next suspension point.
    LaunchedEffect(connected, deviceId) {
        // Invalidates work left over from the previous run before this session's epoch is set.
        client.invalidate()
        val epoch = displayEpoch + 1
        displayEpoch = epoch
        // Every flag and message from the previous session is reset, so a cleanup or refresh
        // requested on one connection does not carry over to the next.
        loading = false; loadingList = false; progress = 0 to 0; state = -1; rejectOnce = false
        error = ""; showComparison = false; forceReload = false
        reanalyzed = null; cleaningRequested = false; cleaningInProgress = false; cleaned = null; clearFailed = false
        // Shows the cached records before any device traffic. If reading, Base64 decoding or
        // KeyRecordCache.decode throws, runCatching yields an empty list instead of failing the
        // effect.
        curves = cacheDeviceId?.takeIf { it.isNotBlank() }?.let { id ->
            runCatching {
                prefs.getString(id, "").orEmpty()
                    .let { Base64.decode(it, Base64.NO_WRAP) }
                    .let(KeyRecordCache::decode)
            }.getOrDefault(emptyList())
        } ?: emptyList()
        selected = curves.firstOrNull()?.info?.id
        // Reset to 0, so on the first poll the reply's SID is compared with 0; a missing or
        // different SID then triggers a full reload.
        revision = 0L
        // Offline, or without a device id, the effect stops here and leaves only the cached
        // records on screen.
        if (!connected || deviceId.isNullOrBlank()) return@LaunchedEffect
        prefs.edit().putString("last_device", deviceId).apply()
        // Poll the device status every two seconds while connected.
        while (true) {
            // Skips the tick while a request is still running. After an error of exactly
            // "UNSUPPORTED", polling pauses until the user presses Refresh or Clean.
            if (!loading && (error != "UNSUPPORTED" || forceReload || cleaningRequested)) {
                loading = true
                try {
                    val status = client.status()
                    // getValue throws if STATE or POINTS is missing, and toInt throws on a
                    // non-numeric value. Either exception lands in the generic catch below and its
                    // message becomes the shown error.
                    state = status.getValue("STATE").toInt()
                    points = status.getValue("POINTS").toInt()
                    rejectOnce = status["REJECT"] == "1"
                    // check throws IllegalStateException with message STORAGE_CORRUPT when FAULT
                    // is "1", so that text is what the error line shows.
                    check(status["FAULT"] != "1") { "STORAGE_CORRUPT" }
                    if (cleaningRequested) {
                        cleaningRequested = false
                        // cleaningInProgress is set before the BUSY check, so a cleanup refused
                        // during recording is still reported as a failed cleanup by the catch
                        // below.
                        cleaningInProgress = true
                        loadingList = true
                        check(state !in 1..2) { "BUSY" }
                        val result = client.cleanUnevaluable(curves) { done, total ->
                            if (displayEpoch == epoch) progress = done to total
                        }
                        // Thrown as a cancellation so the branch below rethrows it instead of
                        // showing an error. Rethrowing ends this coroutine, and the newer session
                        // keeps running.
                        if (displayEpoch != epoch) throw CancellationException("connection changed")
                        curves = result.curves
                        revision = result.catalog.revision
                        cleaned = result.removed
                        // When the selected record was removed, selection moves to the latest
                        // evaluable record, or to null if none is left.
                        if (curves.none { it.info.id == selected }) selected = latestEvaluableKeyRecord(curves)?.info?.id
                        showComparison = false
                        prefs.edit().putString(
                            deviceId,
                            Base64.encodeToString(KeyRecordCache.encode(curves), Base64.NO_WRAP),
                        ).apply()
                    } else if (state !in 1..2 && (forceReload || status["SID"]?.toLongOrNull() != revision)) {
                        reload(epoch)
                    }
                    // Reached only when no exception occurred, so one successful poll clears an
                    // earlier error.
                    error = ""
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // An exception without a message is shown as TRANSFER.
                    error = e.message ?: "TRANSFER"
                    if (cleaningInProgress || cleaningRequested) {
                        clearFailed = true
                        cleaningRequested = false
                        // Zeroing the revision makes the next normal poll reload the list unless
                        // the device reports SID 0, so the screen is resynced after a failed
                        // cleanup.
                        revision = 0L
                    }
                } finally {
                    // Only the session that started this request may clear the flags; otherwise a
                    // finishing old request could hide the new session's progress.
                    if (displayEpoch == epoch) {
                        loading = false
                        forceReload = false
                        cleaningInProgress = false
                        loadingList = false
                    }
                }
            }
            delay(2_000)
        }
    }
    // maximumDrop runs only when the list changes, not on every recomposition.
    val maximum = remember(curves) { maximumDrop(curves) }
    // Keyed on selection and device, so the details section closes whenever another record or
    // device is shown.
    var expanded by remember(selected, cacheDeviceId) { mutableStateOf(false) }
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
            Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(text("Title"), style = MaterialTheme.typography.titleMedium)
                Text(
                    text = when {
                        !connected -> text("Offline")
                        state in 1..2 -> text("Recording")
                        else -> text("Idle")
                    } + " · " + text("Points").replace("{count}", points.toString()),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                if (rejectOnce) {
                    Text(
                        text("Rejected"),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                if (error.isNotEmpty()) {
                    Text(
                        "${text("Error")}: $error",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                // The bar uses done/total clamped to 0..1, and shows 0 while total is 0; 3 of 12
                // records fills a quarter.
                if (loadingList) {
                    val (done, total) = progress
                    LinearProgressIndicator(
                        progress = { if (total > 0) (done.toFloat() / total).coerceIn(0f, 1f) else 0f },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                reanalyzed?.let {
                    Text(text("Reanalyzed").replace("{count}", it.toString()), style = MaterialTheme.typography.bodySmall)
                }
                cleaned?.let {
                    Text(text("Cleaned").replace("{count}", it.toString()), style = MaterialTheme.typography.bodySmall)
                }
                if (clearFailed) {
                    Text(
                        text("CleanupFailed"),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(scroll),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // One button per record; the selected one is disabled. Picking another record
                    // also turns comparison off, since the compared record depends on the
                    // selection.
                    curves.forEach { curve ->
                        OutlinedButton(
                            onClick = {
                                selected = curve.info.id
                                showComparison = false
                            },
                            enabled = curve.info.id != selected,
                        ) { Text("#${curve.info.id}") }
                    }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The button only sets forceReload; the request runs on the next poll tick,
                    // within about two seconds. It stays disabled until the poll's finally block
                    // clears the flag.
                    OutlinedButton(
                        onClick = { forceReload = true },
                        modifier = Modifier.weight(1f),
                        enabled = connected && !loadingList && !forceReload,
                    ) { Text(text("Refresh")) }
                    // Clears the previous cleanup result and queues a cleanup for the next poll
                    // tick. The button stays disabled until the request has been taken up and
                    // finished.
                    OutlinedButton(
                        onClick = {
                            cleaned = null
                            clearFailed = false
                            cleaningRequested = true
                        },
                        modifier = Modifier.weight(1f),
                        enabled = connected && curves.isNotEmpty() && !cleaningInProgress && !cleaningRequested,
                    ) { Text(text("Clean")) }
                }
            }
        }
        val current = curves.firstOrNull { it.info.id == selected }
        if (current != null) {
            val analysis = analyzeKeyRecord(current)
            // Comparison is offered only when the selected record is not estimated, passes
            // comparableKeyRecord, has a known start, and is not itself the record returned by
            // maximumDrop.
            val comparison = maximum?.takeIf {
                !analysis.estimated && comparableKeyRecord(current) && analysis.start != null &&
                    it.info.id != current.info.id
            }
            // showComparison can still be true after the comparison becomes unavailable, so the
            // plot and legend use this combined flag instead.
            val showingComparison = showComparison && comparison != null
            // The plot gets the analysed start only while comparing; null makes KeyVoltagePlot use
            // offset 0, the record's own time axis.
            val plotStart = if (showingComparison) analysis.start else null
            val duration = String.format(Locale.getDefault(), "%.1f", current.info.durationMs / 1000.0)
            val resistance = startupResistance(current)
            // The grade string is also the label key, and missing startup data falls back to
            // startupUnavailable, which gets the neutral color.
            val grade = resistance?.grade ?: "startupUnavailable"
            val gradeColor = when (grade) {
                "startupWeak" -> Color(0xFFBB3A35)
                "startupGood" -> Color(0xFF18765B)
                "startupFair" -> Color(0xFFA16008)
                else -> MaterialTheme.colorScheme.onSurfaceVariant
            }
            // Counts as missing when fewer than ten valid samples exist per counted entry; with
            // count 5, valid 48 is below 50, so the note is shown.
            val missing = current.info.valid < current.info.count * 10
            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
                Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(
                        text = "#${current.info.id} · ${date(current)}",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Surface(shape = RoundedCornerShape(12.dp), color = gradeColor.copy(alpha = 0.08f)) {
                        Column(
                            Modifier.fillMaxWidth().padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            Text(
                                text("Startup"),
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            Text(text(grade), style = MaterialTheme.typography.titleMedium, color = gradeColor)
                            if (analysis.estimated) {
                                Text(text("Estimated"), style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                    if (missing) {
                        Text(
                            text("MissingSamplesNote"),
                            style = MaterialTheme.typography.bodySmall,
                            color = Color(0xFFA16008),
                        )
                    }
                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f),
                    ) {
                        Row(
                            Modifier.fillMaxWidth().padding(12.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            KeyRecordMetric(
                                text("Recovery"),
                                analysis.recoveryMs?.let { String.format(Locale.getDefault(), "%.1f s", it / 1000.0) } ?: "—",
                                Modifier.weight(1f),
                            )
                        }
                    }
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text(text("CurveTitle"), Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                        if (comparison != null) {
                            OutlinedButton(onClick = { showComparison = !showComparison }) {
                                Text(text(if (showingComparison) "HideCompare" else "Compare"))
                            }
                        }
                    }
                    // The legend colors match the plot series: teal for the selected record and
                    // orange for the compared one.
                    if (showingComparison) {
                        Text(
                            text("SelectedLegend") + " · #" + current.info.id,
                            style = MaterialTheme.typography.labelSmall,
                            color = Color(0xFF007F91),
                        )
                        Text(
                            text("Maximum") + " · #" + comparison!!.info.id,
                            style = MaterialTheme.typography.labelSmall,
                            color = Color(0xFFC17816),
                        )
                    }
                    KeyVoltagePlot(current, plotStart, if (showingComparison) comparison else null)
                    // The caption's %s placeholder is replaced by the duration in seconds with one
                    // decimal; the text differs between the full axis and the aligned comparison
                    // axis.
                    Text(
                        text(if (plotStart == null) "FullAxis" else "CompareAxis").replace("%s", duration),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    HorizontalDivider()
                    TextButton(onClick = { expanded = !expanded }, Modifier.fillMaxWidth()) {
                        Text(text(if (expanded) "HideDetails" else "ShowDetails"))
                    }
                    if (expanded) {
                        val expected = current.info.count * 10
                        // Sampling is the share of expected samples that are valid; valid 45 with
                        // count 5 gives 45/50 and 90.0%. With count 0 the ratio is 0 instead of a
                        // division by zero.
                        val sampling = if (expected > 0) current.info.valid.toFloat() / expected else 0f
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(text("Sampling"), Modifier.weight(1f), style = MaterialTheme.typography.labelMedium)
                            Text(
                                "${current.info.valid}/$expected · " +
                                    String.format(Locale.getDefault(), "%.1f%%", 100 * sampling),
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                        LinearProgressIndicator(
                            progress = { sampling.coerceIn(0f, 1f) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            KeyRecordMetric(text("Length"), "$duration s", Modifier.weight(1f))
                            // Only reasons 1 and 2 have their own labels; every other value,
                            // including 0 or unknown codes, is shown as EndFault.
                            val reason = current.info.reason
                            KeyRecordMetric(
                                text("EndReason"),
                                text(
                                    when (reason) {
                                        1 -> "EndRecovered"
                                        2 -> "EndTimeout"
                                        else -> "EndFault"
                                    },
                                ),
                                Modifier.weight(1f),
                            )
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            KeyRecordMetric(
                                text("Ratio"),
                                analysis.dropPercent?.let { String.format(Locale.getDefault(), "%.1f%%", it) } ?: "—",
                                Modifier.weight(1f),
                            )
                            // Low duration is shown only for measured, not estimated, analyses.
                            // The Spacer keeps the ratio tile at half width either way.
                            if (!analysis.estimated) {
                                KeyRecordMetric(
                                    text("LowDuration"),
                                    analysis.lowDurationMs?.let {
                                        String.format(Locale.getDefault(), "%.1f s", it / 1000.0)
                                    } ?: "—",
                                    Modifier.weight(1f),
                                )
                            } else {
                                Spacer(Modifier.weight(1f))
                            }
                        }
                        // The timing note appears when recovery is unknown, or when a measured
                        // analysis has no low duration.
                        if (analysis.recoveryMs == null || (!analysis.estimated && analysis.lowDurationMs == null)) {
                            Text(text("TimingUnknown"), style = MaterialTheme.typography.bodySmall)
                        }
                        // keyRecordTrend compares the selected record with the whole list; null
                        // shows the HistoryUnavailable note instead of the deltas.
                        val trend = keyRecordTrend(current, curves)
                        HorizontalDivider()
                        if (trend != null) {
                            Text(
                                text("HistorySummary").replace("{count}", trend.count.toString()),
                                style = MaterialTheme.typography.labelMedium,
                            )
                            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                // The signed format always shows a sign, so a minimum delta of
                                // -120 renders as "-0.12 V" and 50 as "+0.05 V".
                                KeyRecordMetric(
                                    text("MinDelta"),
                                    String.format(Locale.getDefault(), "%+.2f V", trend.minimumDeltaMv / 1000.0),
                                    Modifier.weight(1f),
                                )
                                KeyRecordMetric(
                                    text("LowDelta"),
                                    String.format(Locale.getDefault(), "%+.1f s", trend.lowDurationDeltaMs / 1000.0),
                                    Modifier.weight(1f),
                                )
                            }
                        } else {
                            Text(text("HistoryUnavailable"), style = MaterialTheme.typography.bodySmall)
                        }
                        Text(
                            text("FastLegend"),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        if (analysis.start != null) {
                            Text(
                                text(if (analysis.estimated) "WaveMethod" else "PerformanceMethod"),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one metric as a small gray label above a larger value, in the primary color unless a color
 * is passed.
 */
@Composable
private fun KeyRecordMetric(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.primary,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            text = value,
            style = MaterialTheme.typography.titleMedium,
            color = color,
        )
    }
}

/**
 * Draws voltage minima against time for the selected curve and, when comparing, a reference curve.
 * Each curve's time axis is shifted by its own offset, the release argument for the current curve
 * and the analysed start for the reference, so both line up at 0.
 */
@Composable
private fun KeyVoltagePlot(
    current: KeyRecordCurve,
    release: Int?,
    reference: KeyRecordCurve?,
) {
    val referencePress = reference?.let { analyzeKeyRecord(it).start }
    // The reference joins the list only when an offset was given and the reference has its own
    // analysed start; otherwise the plot holds just the current curve, shifted by 0.
    val selected = listOf(current to (release ?: 0)) +
        if (release != null && reference != null && referencePress != null) listOf(reference to referencePress) else emptyList()
    val window = keyRecordPlotWindow(current, release, reference)
    // The first and last values of the plot window bound the shifted time axis. Both x positions
    // and the bottom tick labels are computed from them.
    val start = window.first
    val end = window.last
    // The voltage range is taken only from entries that have samples and whose minimum is not
    // 0xffff. The same filter is not applied while drawing.
    val values = selected.flatMap { (curve, _) -> curve.minima.filterIndexed { i, min -> curve.samples[i] > 0 && min != 0xffff } }
    // lower rounds the smallest value down to a whole thousand and upper rounds the largest up:
    // minima 11_430 and 12_210 give 11_000 and 13_000. upper is always at least 1_000 above lower,
    // and with no values the range is 8_000..15_000.
    val lower = ((values.minOrNull() ?: 8_000) / 1_000) * 1_000
    val upper = (((((values.maxOrNull() ?: 15_000) + 999) / 1_000) * 1_000).coerceAtLeast(lower + 1_000))
    Text("V", style = MaterialTheme.typography.labelSmall)
    Canvas(Modifier.fillMaxWidth().height(170.dp)) {
        val left = 42.dp.toPx()
        val right = size.width - 4.dp.toPx()
        val top = 8.dp.toPx()
        // This works out to size.height minus 8dp, leaving the same 8dp margin at the bottom as at
        // the top.
        val bottom = 8.dp.toPx() + size.height - 16.dp.toPx()
        // Right-aligned, so each grid label ends 6dp to the left of the plot area at x = left.
        val text = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.DKGRAY
            textSize = 11.dp.toPx()
            textAlign = android.graphics.Paint.Align.RIGHT
        }
        for (i in 0..4) {
            // Five evenly spaced grid lines; i = 0 is the top line and carries upper, i = 4 the
            // bottom line and carries lower.
            val y = top + (bottom - top) * i / 4f
            drawLine(Color.LightGray, Offset(left, y), Offset(right, y), strokeWidth = 1f)
            val value = upper - (upper - lower) * i / 4f
            val label = String.format(Locale.getDefault(), "%.2f", value / 1_000f)
            // Subtracting half of descent plus ascent, where ascent is negative, centers the label
            // vertically on its grid line.
            drawContext.canvas.nativeCanvas.drawText(label, left - 6.dp.toPx(), y - (text.descent() + text.ascent()) / 2f, text)
        }
        // The dashed marker sits at shifted time 0; for a window of -1000..3000 it falls a quarter
        // of the way across the plot.
        if (release != null) {
            val x = left + (0 - start).toFloat() / (end - start) * (right - left)
            drawLine(Color.Gray, Offset(x, top), Offset(x, bottom), strokeWidth = 1f,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 4f), 0f))
        }
        selected.forEachIndexed { pathIndex, (curve, release) ->
            val color = if (pathIndex == 0) Color(0xFF007F91) else Color(0xFFC17816)
            var previous: Offset? = null
            var afterGap = false
            // An entry with no samples is skipped but keeps the previous point, so the next drawn
            // point connects across the hole with a dashed line.
            curve.minima.indices.forEach { i ->
                if (curve.samples[i] == 0) {
                    afterGap = true
                    return@forEach
                }
                // Each index adds 200 to its stored offset, giving the point's time on the same
                // scale as the plot window.
                val raw = curve.offsets[i] + i * 200
                val time = raw - release
                // A point outside the window drops the previous point, so no line is drawn across
                // the window edge, and it also clears the gap flag.
                if (time !in start..end) {
                    previous = null
                    afterGap = false
                    return@forEach
                }
                // raw - release - start equals time - start, so the window start maps to x = left
                // and its end to x = right.
                val x = left + (raw - release - start).toFloat() / (end - start) * (right - left)
                // upper maps to the top edge and lower to the bottom, so lower voltages are drawn
                // lower down.
                val y = top + (upper - curve.minima[i]).toFloat() / (upper - lower) * (bottom - top)
                val point = Offset(x, y)
                // Entries with exactly 10 samples get a dot in the series color; all other drawn
                // entries get a gray dot.
                val inferred = curve.samples[i] == 10
                previous?.let {
                    drawLine(color, it, point, strokeWidth = 3f,
                        pathEffect = if (afterGap) PathEffect.dashPathEffect(floatArrayOf(8f, 6f), 0f) else null)
                }
                drawCircle(if (inferred) color else Color.Gray, 2.5f, point)
                previous = point
                afterGap = false
            }
        }
    }
    Row(
        Modifier.fillMaxWidth().padding(start = 42.dp, end = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // Four tick labels split the window into thirds and are printed in seconds; a window of
        // -1000..5000 gives -1.0s, 1.0s, 3.0s and 5.0s.
        listOf(0, 1, 2, 3).map { start + it * (end - start) / 3.0 }.forEach {
            Text(String.format(Locale.getDefault(), "%.1fs", it / 1_000.0), style = MaterialTheme.typography.labelSmall)
        }
    }
}
