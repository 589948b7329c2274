/*
 * Renders a card that plots a voltage history as a scrollable, zoomable line chart. The card also
 * carries a read-status header, an optional anomaly summary, a metric toggle, a time-zone toggle
 * and point-by-point navigation. VoltHistoryChart owns all UI state (selection, zoom, metric,
 * analysis switch, display zone) and passes it as MutableState holders to VoltHistoryChartContent,
 * which lays out the controls and hands the data to VoltHistoryCanvas. The canvas is a fixed
 * value-axis strip beside a horizontally scrolling plot; both take their vertical layout from the
 * same insets and their scale from calculateHistoryChartScale. Taps on the plot become a point
 * index that flows up through onPointSelected into selectedIndex, which the value label, the
 * navigation buttons and the highlight ring all read.
 */
package com.example.ble_demo.ui.components

import android.content.IntentFilter
import android.os.SystemClock
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.ScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.example.ble_demo.HistoryReadProgress
import com.example.ble_demo.ble.HistoryAnalysis
import com.example.ble_demo.ble.HistoryAnalysisResult
import com.example.ble_demo.model.HistoryTimeState
import com.example.ble_demo.model.VoltHistoryPoint
import java.time.ZoneId
import java.time.ZoneOffset
import kotlinx.coroutines.delay
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Dot and legend color for points whose time is neither valid nor UNSYNCED; drawHistoryXLabels
 * uses the same value as a literal for those points' axis labels.
 */
private val HistoryLegacyColor = Color(0xFF607D8B)
/**
 * Dot and legend color for points in the UNSYNCED time state; the axis labels of such points use
 * the same value as a literal.
 */
private val HistoryUnsyncedColor = Color(0xFFF9A825)
/**
 * Color of the ring drawn around the currently selected point.
 */
private val HistorySelectionColor = Color(0xFFFF9800)

/**
 * Holds the chart's UI state in remembered holders and shows the clear-confirmation dialog.
 * onRetry is only invoked from the header's retry button, and onClear only from the dialog's
 * confirm button. The progress indicator is held back until 500 ms after the session start, so a
 * read that ends sooner never shows it.
 */
@Composable
fun VoltHistoryChart(
    points: List<VoltHistoryPoint>,
    progress: HistoryReadProgress = HistoryReadProgress(),
    language: String = "zh",
    onRetry: () -> Unit = {},
    onClear: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Keyed on startedMs, so every new read session with a new start time resets the flag to false
    // until the effect below sets it again.
    val showProgress = remember(progress.startedMs) { mutableStateOf(false) }
    LaunchedEffect(progress.startedMs) {
        // With no start time (no read running) the flag stays false; only the reading indicator
        // reads it.
        val startedMs = progress.startedMs ?: return@LaunchedEffect
        val elapsed = SystemClock.elapsedRealtime() - startedMs
        // Waits for whatever remains of 500 ms since the start, measured on the elapsedRealtime
        // clock. A session started 200 ms ago gives a 300 ms delay; one started 800 ms ago gives
        // 0, so the indicator shows at once.
        delay((500L - elapsed).coerceAtLeast(0L))
        showProgress.value = true
    }
    val sessionTextKey = if (progress.restarting) {
        "historyRestarting"
    } else {
        "historyReading"
    }
    val showClearDialog = remember { mutableStateOf(false) }
    // Keyed on the points list, so any new list resets the selection to none rather than keeping
    // an index that might now refer to a different sample.
    val selectedIndex = remember(points) { mutableStateOf<Int?>(null) }
    // Zoom starts at 1, the level at which the plot exactly fills the viewport and nothing
    // scrolls.
    val zoomLevel = remember { mutableStateOf(1f) }
    val metric = remember { mutableStateOf(VoltHistoryMetric.BatteryVoltage) }
    val showDetails = remember { mutableStateOf(false) }
    val analysisEnabled = remember { mutableStateOf(false) }
    // Zone used to render timestamps and to run the analysis; changed by the time-mode toggle and
    // by the broadcast receiver below.
    val displayZoneId = remember { mutableStateOf(ZoneId.systemDefault()) }
    val context = LocalContext.current
    // Follow system time zone changes while the chart is shown
    DisposableEffect(context) {
        // Any time-zone broadcast replaces the display zone with the new system default, whichever
        // mode was selected before.
        val receiver = TimeZoneChangeReceiver(displayZoneId)
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter(android.content.Intent.ACTION_TIMEZONE_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // Unregistering on dispose pairs with the registration above; because the effect is keyed
        // on context, a new context registers its own receiver and the old one is released first.
        ReceiverDisposable(context, receiver)
    }
    val zoneId = displayZoneId.value
    val analysisEnabledState = analysisEnabled.value
    // The analysis reruns only when the points, the zone or the switch change. It is null while
    // the switch is off, so no analysis work runs then.
    val analysisResult = remember(points, zoneId, analysisEnabledState) {
        if (analysisEnabledState) HistoryAnalysis.analyze(points, zoneId) else null
    }
    // The scroll position is remembered without a key, so it survives zoom changes and new points
    // lists.
    val scrollState = rememberScrollState(0)
    val currentIndex = selectedIndex.value
    // An index outside points.indices yields null, so the metric label falls back to "--" instead
    // of throwing.
    val rawSelectedPoint = currentIndex?.takeIf { it in points.indices }?.let { points[it] }
    val currentMetric = metric.value
    // map keeps order, so metricValues has one value per point at the same index, and the canvas
    // relies on that pairing. Keying on the metric rebuilds the list when the metric changes.
    val metricValues = remember(points, currentMetric) {
        points.map { metric.value.valueOf(it) }
    }

    // Confirming clears the selection before calling onClear, so no index survives into the
    // cleared data.
    if (showClearDialog.value) {
        AlertDialog(
            onDismissRequest = { showClearDialog.value = false },
            title = { Text(StringResources.getString("clearVolt48hConfirmTitle", language)) },
            text = { Text(StringResources.getString("clearVolt48hConfirmMessage", language)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        showClearDialog.value = false
                        selectedIndex.value = null
                        onClear()
                    }
                ) {
                    ConfirmButtonLabel(language)
                }
            },
            dismissButton = {
                TextButton(onClick = { showClearDialog.value = false }) {
                    CancelButtonLabel(language)
                }
            }
        )
    }

    Card(
        modifier = modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        // State holders are passed down as MutableState so the content's callbacks write straight
        // back into this composable's state and trigger recomposition here.
        VoltHistoryChartContent(
            progress, showProgress.value, sessionTextKey, language,
            analysisEnabled, showDetails, analysisResult, metricValues, rawSelectedPoint,
            metric, selectedIndex, zoomLevel, points, currentMetric,
            displayZoneId, onRetry, { showClearDialog.value = true }, scrollState
        )
    }
}

/**
 * Lays out the card body from top to bottom: status header, analysis switch, anomaly card, metric
 * toggle with the selected value, navigation and zoom buttons, the chart, then the legend and
 * time-mode toggle. It reads and writes the shared holders directly. For example, the navigation
 * buttons, the anomaly card and chart taps all change selectedIndex, and the metric label then
 * shows that point's value.
 */
@Composable
private fun VoltHistoryChartContent(
    progress: HistoryReadProgress,
    showProgress: Boolean,
    sessionTextKey: String,
    language: String,
    analysisEnabled: MutableState<Boolean>,
    showDetails: MutableState<Boolean>,
    analysisResult: HistoryAnalysisResult?,
    metricValues: List<Float>,
    rawSelectedPoint: VoltHistoryPoint?,
    metric: MutableState<VoltHistoryMetric>,
    selectedIndex: MutableState<Int?>,
    zoomLevel: MutableState<Float>,
    points: List<VoltHistoryPoint>,
    currentMetric: VoltHistoryMetric,
    displayZoneId: MutableState<ZoneId>,
    onRetry: () -> Unit,
    onClearClick: () -> Unit,
    scrollState: ScrollState
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = StringResources.getString("vol_trend_title", language),
                style = MaterialTheme.typography.titleMedium.copy(
                    fontWeight = FontWeight.Bold
                )
            )
            
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A read is running while the progress carries its start time; a read that ended
                // resets the progress, so there is no separate stopping state to show.
                // While reading, the indicator and session text appear only after the 500 ms
                // hold-off flag from VoltHistoryChart is set. The empty hint is appended only when
                // the progress reports an empty history (totalCount 0).
                if (progress.startedMs != null) {
                    if (showProgress) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            strokeWidth = 2.dp
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = StringResources.getString(sessionTextKey, language),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.primary
                        )
                        if (progress.totalCount == 0) {
                            Spacer(modifier = Modifier.width(6.dp))
                            Text(
                                text = emptyChartText(language),
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                } else {
                    // Retry and clear are offered whenever no session is active.
                    TextButton(onClick = onRetry) {
                        Text(StringResources.getString("retry_label", language), style = MaterialTheme.typography.labelSmall)
                    }
                    if (progress.totalCount == 0) {
                        Text(
                            text = emptyChartText(language),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    TextButton(onClick = onClearClick) {
                        Text(StringResources.getString("clearVolt48hLabel", language), style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
        
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = StringResources.getString("historyAnalyze", language),
                style = MaterialTheme.typography.labelSmall,
                color = Color.Gray
            )
            Spacer(modifier = Modifier.width(4.dp))
            Switch(
                checked = analysisEnabled.value,
                onCheckedChange = {
                    analysisEnabled.value = it
                    if (!it) {
                        // Turning analysis off also collapses the details, so turning it back on
                        // always starts with the anomaly card collapsed.
                        showDetails.value = false
                    }
                },
                modifier = Modifier.scale(0.72f)
            )
        }
        
        // The analysis panel needs both the switch on and a result; with the switch off,
        // analysisResult is already null. The panel keeps its own details toggle. Undersampled
        // records (partial coverage) raise its data-gap tag.
        if (analysisEnabled.value && analysisResult != null) {
            Column(modifier = Modifier.padding(top = 8.dp)) {
                HistoryAnalysisPanel(
                    result = analysisResult,
                    language = language,
                    zone = displayZoneId.value.id,
                    gapFlag = points.any { it.partialCoverage }
                )
            }
        }

        Column(modifier = Modifier.padding(top = 8.dp)) {
            // With no points the metric toggle fills the row and shows only the metric name,
            // because there is no selected value to display.
            if (points.isEmpty()) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(30.dp)
                        .padding(bottom = 4.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Toggling the metric also clears the selection, so the label reads "--" until
                    // a point is picked again; the toggle below does the same.
                    Container(
                        modifier = getMetricButtonContainerStyle(currentMetric)
                            .fillMaxHeight()
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                        onClick = {
                            metric.value = currentMetric.toggle()
                            selectedIndex.value = null
                        }
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text(
                                text = StringResources.getString(currentMetric.labelKey, language),
                                style = MaterialTheme.typography.labelSmall,
                                fontWeight = FontWeight.Bold,
                                color = getMetricButtonTextColor(currentMetric),
                                textAlign = TextAlign.Center,
                                modifier = Modifier.fillMaxWidth()
                            )
                        }
                    }
                }
            } else {
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.Center
                ) {
                    Container(
                        modifier = getMetricButtonContainerStyle(currentMetric)
                            .width(240.dp)
                            .height(30.dp)
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                        onClick = {
                            metric.value = currentMetric.toggle()
                            selectedIndex.value = null
                        }
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            val label = StringResources.getString(currentMetric.labelKey, language)
                            // Shows the selected point's raw value for the current metric, or "--"
                            // when no valid point is selected.
                            val value = rawSelectedPoint?.let { currentMetric.rawValueText(it) } ?: "--"
                            val text = "$label: $value"

                            Text(
                                text = text,
                                style = MaterialTheme.typography.labelSmall,
                                fontWeight = FontWeight.Bold,
                                color = getMetricButtonTextColor(currentMetric),
                                textAlign = TextAlign.Center,
                                modifier = Modifier.fillMaxWidth()
                            )
                        }
                    }
                }
            }

            val rawPoint = rawSelectedPoint
            // rawPoint can only be non-null when points is non-empty, so this block shows exactly
            // when there is data.
            if (rawPoint != null || points.isNotEmpty()) {
                Spacer(modifier = Modifier.height(16.dp))

                // Read again here so both button callbacks capture this composition's index; each
                // click steps from that captured value.
                val currentIndex = selectedIndex.value
                // Both buttons are disabled while nothing is selected. With 10 points, index 0
                // disables Prev and index 9 disables Next; any index in between enables both.
                val disablePrev = currentIndex == null || currentIndex <= 0 || points.isEmpty()
                val disableNext = currentIndex == null || currentIndex >= points.size - 1 || points.isEmpty()

                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalArrangement = Arrangement.Center,
                    maxItemsInEachRow = 3
                ) {
                    RepeatButton(
                        text = StringResources.getString("historyPrev", language),
                        onClick = { selectedIndex.value = selectPreviousIndex(currentIndex, points.size) },
                        onLongClick = {
                            selectedIndex.value = 0.takeIf { points.isNotEmpty() }
                        },
                        disabled = disablePrev,
                        modifier = Modifier
                            .width(120.dp)
                            .height(30.dp)
                            .padding(horizontal = 4.dp, vertical = 2.dp)
                    )
                    
                    Spacer(modifier = Modifier.width(4.dp))

                    RepeatButton(
                        text = StringResources.getString("historyNext", language),
                        onClick = { selectedIndex.value = selectNextIndex(currentIndex, points.size) },
                        onLongClick = {
                            selectedIndex.value = points.lastIndex.takeIf { it >= 0 }
                        },
                        disabled = disableNext,
                        modifier = Modifier
                            .width(120.dp)
                            .height(30.dp)
                            .padding(horizontal = 4.dp, vertical = 2.dp)
                    )

                    Spacer(modifier = Modifier.width(4.dp))

                    Row(modifier=Modifier.width(36.dp).height(30.dp)) {
                         // Each press replaces the zoom with calculateZoomLevel's result; the
                         // canvas widens its scrollable content only for levels above 1.
                         Button(
                            onClick = {
                                val newZoom = calculateZoomLevel(zoomLevel.value)
                                zoomLevel.value = newZoom
                            },
                            modifier = Modifier.fillMaxSize(),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4CAF50)),
                            shape = androidx.compose.foundation.shape.RoundedCornerShape(8.dp),
                            contentPadding = PaddingValues(0.dp)
                        ) {
                            Text(
                                text = "+",
                                color = Color.White,
                                style = MaterialTheme.typography.labelLarge
                            )
                        }
                    }
                }
            }
        }
        
        Text(
            text = StringResources.getString("historyZoomHint", language),
            style = MaterialTheme.typography.labelSmall,
            color = Color.Gray,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp)
        )
        
        // 图表
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(208.dp)
                .padding(top = 8.dp)
        ) {
            // The canvas only reports indices. The callback writes an index into selectedIndex
            // only when it differs, so repeated taps on the same point cause no state write.
            VoltHistoryCanvas(
                points = points,
                values = metricValues,
                metric = currentMetric,
                language = language,
                modifier = Modifier.weight(1f),
                selectedIndex = selectedIndex.value,
                zoomLevel = zoomLevel.value,
                scrollState = scrollState,
                onPointSelected = { index -> 
                    if (index != selectedIndex.value) {
                        selectedIndex.value = index
                    }
                }
            )
        }
        
        // 图例和时间模式切换
        FlowRow(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalArrangement = Arrangement.Center
        ) {
            Row(
                modifier = Modifier.weight(1f, fill = false),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The legend dot takes the current metric's color, the same color used for the
                // curve.
                Spacer(
                    modifier = Modifier
                        .size(10.dp)
                        .background(currentMetric.color, shape = androidx.compose.foundation.shape.CircleShape)
                )
                Spacer(modifier = Modifier.width(4.dp))
                Text(
                    text = StringResources.getString("historyLegend", language),
                    style = MaterialTheme.typography.labelSmall,
                    color = Color.Gray
                )
            }
            
            // The time-mode toggle appears only when there are points whose timestamps it would
            // affect.
            if (points.isNotEmpty()) {
                Row(
                    modifier = Modifier.height(24.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "${StringResources.getString("csvTimeLegend", language)}:",
                        style = MaterialTheme.typography.labelSmall,
                        color = Color.Gray
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Row(
                        modifier = Modifier
                            .clip(androidx.compose.foundation.shape.RoundedCornerShape(4.dp))
                            .background(Color.LightGray.copy(alpha = 0.3f))
                    ) {
                        // One clickable label per time mode. The highlighted one is derived from
                        // the current zone, not stored separately.
                        VoltHistoryTimeMode.entries.forEach { mode ->
                            Row(
                                modifier = Modifier
                                    .height(24.dp)
                                    .clickable {
                                        // Phone mode shows timestamps in the system zone and
                                        // Device mode in UTC. Switching also clears the selection.
                                        val newZone = when (mode) {
                                            VoltHistoryTimeMode.Phone -> ZoneId.systemDefault()
                                            VoltHistoryTimeMode.Device -> ZoneOffset.UTC
                                        }
                                        displayZoneId.value = newZone
                                        selectedIndex.value = null
                                    }
                                    .padding(horizontal = 6.dp),
                                horizontalArrangement = Arrangement.Center,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                val zoneId = displayZoneId.value
                                // A mode counts as selected when the current zone equals that
                                // mode's zone. If the system zone is itself UTC, both labels match
                                // and both show as selected.
                                val isSelected = (mode == VoltHistoryTimeMode.Phone && zoneId == ZoneId.systemDefault()) ||
                                        (mode == VoltHistoryTimeMode.Device && zoneId == ZoneOffset.UTC)
                                
                                Text(
                                    text = StringResources.getString(mode.labelKey, language),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = if (isSelected) Color.Black else Color.Gray
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws the chart as two canvases side by side: a 36 dp axis strip for the value labels and a
 * scrolling plot whose width grows with the zoom level. Both use an 8 dp top and a 36 dp bottom
 * inset, so each value label lines up with its grid line; changing one inset without the other
 * misaligns them. A press on the plot becomes the nearest point index, passed to onPointSelected.
 */
@Composable
internal fun VoltHistoryCanvas(
    points: List<VoltHistoryPoint>,
    values: List<Float>,
    metric: VoltHistoryMetric,
    language: String,
    selectedIndex: Int?,
    zoomLevel: Float,
    scrollState: ScrollState,
    onPointSelected: (Int?) -> Unit,
    modifier: Modifier = Modifier
) {
    val density = LocalDensity.current
    
    // The scale depends only on the values and the metric, so scrolling, zooming and selection
    // changes do not recompute it.
    val chartScale = remember(values, metric) {
        calculateHistoryChartScale(values, metric)
    }

    BoxWithConstraints(modifier = modifier) {
        val axisPadding = 36.dp
        val rightPadding = 8.dp
        // The axis strip takes 36 dp of the available width. A result under 1 dp is clamped to 1
        // dp, so the plot width never reaches zero or goes negative.
        val viewportWidth = maxWidth - axisPadding
        val chartWidth = if (viewportWidth < 1.dp) 1.dp else viewportWidth
        // Zoom only enlarges. At level 2 with a 300 dp viewport the plot is 600 dp wide and
        // scrolls; levels at or below 1 keep the viewport width.
        val contentWidth = if (zoomLevel > 1f) chartWidth * zoomLevel else chartWidth
        
        Row(modifier = Modifier.fillMaxSize()) {
            Canvas(modifier = Modifier.width(axisPadding).fillMaxHeight()) {
                // No data means no value labels; the plot canvas makes the same check, so the grid
                // is also absent.
                if (points.isEmpty()) return@Canvas
                val topPx = 8.dp.toPx()
                val bottomPx = 36.dp.toPx()
                val chartHeight = size.height - topPx - bottomPx
                // Clamping to 1 px keeps the label spacing positive when the strip is shorter than
                // its two insets.
                val safeHeight = max(chartHeight, 1f)
                
                drawHistoryYLabels(
                    this,
                    size.width,
                    topPx,
                    safeHeight,
                    chartScale.maxValue,
                    chartScale.minValue,
                    metric,
                    density
                )
            }
            
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .horizontalScroll(scrollState)
            ) {
                Canvas(
                    modifier = Modifier
                        .width(contentWidth)
                        .fillMaxHeight()
                        .pointerInput(points, metric) {
                            awaitEachGesture {
                                // requireUnconsumed = false lets a press select a point even when
                                // another handler has already consumed the down event.
                                val down = awaitFirstDown(requireUnconsumed = false)
                                val position = down.position
                                val contentWidthPx = size.width.toFloat()
                                val paddingPx = rightPadding.toPx()
                                // The right padding is excluded so the hit test works over the
                                // same width the curve and labels are drawn across.
                                val chartWidthPx = contentWidthPx - paddingPx
                                
                                // Presses outside the content width are ignored; otherwise the
                                // index nearest to the press is reported and the down event is
                                // consumed.
                                if (position.x in 0f..contentWidthPx) {
                                    val index = findClosestIndexForX(
                                        points = points,
                                        xPx = position.x,
                                        width = contentWidthPx,
                                        padding = paddingPx,
                                        chartWidth = chartWidthPx
                                    )
                                    onPointSelected(index)
                                    down.consume()
                                }
                                
                                // Waiting for release or cancellation gives one selection per
                                // press; awaitEachGesture starts the next round only after it.
                                waitForUpOrCancellation()
                            }
                        }
                ) {
                    if (points.isEmpty()) return@Canvas
    
                    val width = size.width
                    val height = size.height
                    val paddingPx = rightPadding.toPx()
                    val topPx = 8.dp.toPx()
                    val bottomPx = 36.dp.toPx()
                    
                    // The plot spans the whole content width minus the right padding. x starts at
                    // 0 because the value axis lives in the separate strip.
                    val chartWidth = width - paddingPx
                    val chartHeight = height - topPx - bottomPx
                    
                    val safeWidth = max(chartWidth, 1f)
                    val safeHeight = max(chartHeight, 1f)
                    
                    // The grid and time labels are drawn first, so the curve and dots paint over
                    // them.
                    drawHistoryGrid(this, 0f, topPx, safeWidth, safeHeight)
                    drawHistoryXLabels(
                        this,
                        points,
                        0f,
                        topPx,
                        safeWidth,
                        safeHeight,
                        density,
                        language,
                        zoomLevel
                    )
                    
                    drawHistoryCurve(
                        this,
                        points,
                        values,
                        points.size,
                        0f,
                        topPx,
                        safeWidth,
                        safeHeight,
                        chartScale.minValue,
                        chartScale.valueRange,
                        metric.color,
                        selectedIndex
                    )
                }
            }
        }
    }
}

/**
 * Derives the drawn value range from the finite values only, widening the data span by 10% above
 * and below, or by metric.minMargin if that is larger. Example, with minMargin below 0.1: values
 * 3.2 to 4.2 give a 0.1 margin, maxValue 4.3 and minValue 3.1. When the metric disallows
 * negatives, minValue is floored at 0.
 */
private fun calculateHistoryChartScale(
    values: List<Float>,
    metric: VoltHistoryMetric
): HistoryChartScale {
    val finiteValues = values.filter { it.isFinite() }
    // Empty or all non-finite input falls back to a 0..1 data span, so the chart still gets a
    // scale.
    val dataMax = finiteValues.maxOrNull() ?: 1f
    val dataMin = finiteValues.minOrNull() ?: 0f
    val margin = (dataMax - dataMin) * 0.1f
    val safeMargin = max(margin, metric.minMargin)
    val maxValue = dataMax + safeMargin
    val minValue: Float
    minValue = if (metric.allowNegative) {
        dataMin - safeMargin
    } else {
        max(dataMin - safeMargin, 0f)
    }

    // valueRange is kept at least metric.minRange, so a flat series never yields a zero range.
    // maxValue is raised to minValue + valueRange, so the axis labels span the same range as the curve.
    val safeRange = max(maxValue - minValue, metric.minRange)
    return HistoryChartScale(maxValue = minValue + safeRange, minValue = minValue, valueRange = safeRange)
}

//网格
private fun drawHistoryGrid(
    drawScope: DrawScope,
    leftPx: Float,
    topPx: Float,
    chartWidth: Float,
    chartHeight: Float
) {
    // Draws six horizontal and six vertical lines at fifths of the area, edges included, with i =
    // 0 at the bottom and left. With chartHeight 100 the horizontal lines fall at top+100, top+80
    // and so on up to top.
    val primaryColor = Color(0xFFE0E0E0)
    val strokeWidth = with(drawScope) { 1.dp.toPx() }

    // 网格线
    for (i in 0..5) {
        // Same y formula as drawHistoryYLabels, so every horizontal grid line has a value label
        // beside it in the axis strip.
        val y = topPx + chartHeight - (chartHeight * i / 5f)
        drawScope.drawLine(
            color = primaryColor,
            start = Offset(leftPx, y),
            end = Offset(leftPx + chartWidth, y),
            strokeWidth = strokeWidth
        )

        val x = leftPx + (chartWidth * i / 5f)
        drawScope.drawLine(
            color = primaryColor,
            start = Offset(x, topPx),
            end = Offset(x, topPx + chartHeight),
            strokeWidth = strokeWidth
        )
    }
}

/**
 * Writes six value labels, from minValue at the bottom to maxValue at the top, right-aligned 5 px
 * inside the axis strip and formatted with metric.format. With minValue 3.1 and maxValue 4.3 the
 * steps are 0.24 apart: 3.1, 3.34, 3.58 and so on.
 */
private fun drawHistoryYLabels(
    drawScope: DrawScope,
    axisWidth: Float,
    topPx: Float,
    chartHeight: Float,
    maxValue: Float,
    minValue: Float,
    metric: VoltHistoryMetric,
    density: androidx.compose.ui.unit.Density
) {
    // A new framework Paint is built on every draw pass, because the native drawText call needs
    // one.
    val textPaint = androidx.compose.ui.graphics.Paint().asFrameworkPaint().apply {
        color = android.graphics.Color.parseColor("#666666")
        textSize = with(density) { 9.sp.toPx() }
        isAntiAlias = true
        textAlign = android.graphics.Paint.Align.RIGHT
    }

    for (i in 0..5) {
        val y = topPx + chartHeight - (chartHeight * i / 5f)
        val value = minValue + (maxValue - minValue) * i / 5f
        // The 4 px baseline shift lowers each label so it sits roughly centred on its grid line.
        drawScope.drawContext.canvas.nativeCanvas.drawText(
            metric.format(value),
            axisWidth - 5f,
            y + 4f,
            textPaint
        )
    }
}

/**
 * Labels a subset of points with their time. Each label sits at the same x as the curve, so it
 * appears under its dot. Label color shows the point's time state, and the first and last labels
 * are anchored inward.
 */
private fun drawHistoryXLabels(
    drawScope: DrawScope,
    points: List<VoltHistoryPoint>,
    leftPx: Float,
    topPx: Float,
    chartWidth: Float,
    chartHeight: Float,
    density: androidx.compose.ui.unit.Density,
    language: String,
    zoomLevel: Float
) {
    val textPaint = androidx.compose.ui.graphics.Paint().asFrameworkPaint().apply {
        color = android.graphics.Color.parseColor("#666666")
        textSize = with(density) { 8.sp.toPx() }
        isAntiAlias = true
        textAlign = android.graphics.Paint.Align.CENTER 
    }

    val total = points.size
    // The label budget grows with zoom. 100 points give 5 labels at zoom 1 and 13 at zoom 2.5,
    // since ceil(12.5) is 13; it never drops below 2 and never exceeds the point count, so 1 point
    // gives 1. historyAxisLabelIndices then picks which indices get them.
    val maxVisibleLabels = min(total, max(2, ceil(5f * zoomLevel).toInt()))
    val labelIndices = historyAxisLabelIndices(total, maxVisibleLabels)

    // Every point is checked against labelIndices; only listed indices are drawn.
    points.forEachIndexed { index, point ->
        if (!labelIndices.contains(index)) return@forEachIndexed
        // A single point is centred. Otherwise index 0 sits at the left edge and the last index at
        // chartWidth, matching drawHistoryCurve.
        val x = leftPx + if (total > 1) {
            chartWidth * index / (total - 1).toFloat()
        } else {
            chartWidth / 2f
        }
        
        val time = formatHistoryAxisTime(point, language)
        
        // Label color follows the time state: one for synced points with a positive timestamp, one
        // for unsynced points, and one for everything else. The last two use the same values as
        // the dot colors.
        val color = if (point.timeState == HistoryTimeState.SYNCED && point.timestampSec > 0) {
            android.graphics.Color.parseColor("#666666")
        } else if (point.timeState == HistoryTimeState.UNSYNCED) {
            android.graphics.Color.parseColor("#F9A825")
        } else {
            android.graphics.Color.parseColor("#607D8B")
        }
        // The paint is shared across labels, so color and alignment are set again on every
        // iteration rather than carried over.
        textPaint.color = color

        // Edge labels are anchored inward so they are not clipped at the canvas ends. With a
        // single point, index 0 matches the first branch and gets LEFT, although it is drawn at
        // the centre.
        textPaint.textAlign = when (index) {
            0 -> android.graphics.Paint.Align.LEFT
            total - 1 -> android.graphics.Paint.Align.RIGHT
            else -> android.graphics.Paint.Align.CENTER
        }
        
        // The first time line sits 14 dp below the plot, inside the 36 dp bottom inset; an
        // optional second line goes 11 dp lower.
        val timeY = topPx + chartHeight + with(drawScope) { 14.dp.toPx() }
        drawScope.drawContext.canvas.nativeCanvas.drawText(
            time.first,
            x,
            timeY,
            textPaint
        )
        
        val second = time.second
        if (second != null) {
            drawScope.drawContext.canvas.nativeCanvas.drawText(
                second,
                x,
                timeY + with(drawScope) { 11.dp.toPx() },
                textPaint
            )
        }
    }
}

/**
 * Draws the series in two passes: first a path through all finite values, then a dot for each
 * finite value, plus an optional selection ring. x uses the same index spacing as the time labels.
 * y maps the value linearly from minValue over valueRange, with higher values nearer the top.
 * values and points are indexed together, so values must not be longer than points.
 */
private fun drawHistoryCurve(
    drawScope: DrawScope,
    points: List<VoltHistoryPoint>,
    values: List<Float>,
    total: Int,
    leftPx: Float,
    topPx: Float,
    chartWidth: Float,
    chartHeight: Float,
    minValue: Float,
    valueRange: Float,
    lineColor: Color,
    selectedIndex: Int?
) {
    if (total == 0) return
    
    val path = Path()
    // Cleared whenever the line must break, so the next finite value starts a new subpath with
    // moveTo instead of joining the previous one.
    var hasPreviousPoint = false
    
    values.forEachIndexed { index, value ->
        if (!value.isFinite()) {
            hasPreviousPoint = false
            return@forEachIndexed
        }
        // Break the line between sessions and across long gaps
        if (index > 0) {
            val previousPoint = points[index - 1]
            val currentPoint = points[index]
            val sessionChanged = currentPoint.session != previousPoint.session
            // A session change, or an elapsedSeconds jump above 1860 between neighbouring points,
            // also starts a new segment. The check compares with the immediate neighbour even when
            // that neighbour's value was non-finite.
            val gapTooLarge = currentPoint.elapsedSeconds - previousPoint.elapsedSeconds > HistoryAnalysis.MAX_GAP_S
            if (sessionChanged || gapTooLarge) {
                hasPreviousPoint = false
            }
        }
        val x = leftPx + if (total == 1) {
            chartWidth / 2f
        } else {
            chartWidth * index / (total - 1).toFloat()
        }
        // When valueRange is not positive every point is drawn at mid-height. Example: minValue
        // 3.1, valueRange 1.2 and value 3.7 give ratio 0.5, so y is halfway down the plot.
        val ratio = if (valueRange > 0f) (value - minValue) / valueRange else 0.5f
        val y = topPx + chartHeight - (chartHeight * ratio)
        
        if (!hasPreviousPoint) {
            path.moveTo(x, y)
        } else {
            path.lineTo(x, y)
        }
        hasPreviousPoint = true
    }
    
    drawScope.drawPath(
        path = path,
        color = lineColor,
        style = Stroke(
            width = with(drawScope) { 2.dp.toPx() },
            cap = StrokeCap.Round
        )
    )
    
    // Dots are drawn after the path, so they sit on top of the line.
    values.forEachIndexed { index, value ->
        if (!value.isFinite()) return@forEachIndexed

        val x = leftPx + if (total == 1) {
            chartWidth / 2f
        } else {
            chartWidth * index / (total - 1).toFloat()
        }

        val ratio = if (valueRange > 0f) (value - minValue) / valueRange else 0.5f
        val y = topPx + chartHeight - (chartHeight * ratio)

        val point = points[index]
        // Points with a valid time take the line color; otherwise the dot shows the unsynced color
        // or the fallback color, matching the legend.
        val dotColor = if (point.timeValid) {
            lineColor
        } else if (point.timeState == HistoryTimeState.UNSYNCED) {
            HistoryUnsyncedColor
        } else {
            HistoryLegacyColor
        }
        
        // The ring is drawn before the dot, so the 2.5 dp dot sits inside the 5 dp ring.
        if (selectedIndex != null && selectedIndex == index) {
            drawScope.drawCircle(
                color = HistorySelectionColor,
                radius = with(drawScope) { 5.dp.toPx() },
                center = Offset(x, y),
                style = Stroke(
                    width = with(drawScope) { 1.5.dp.toPx() }
                )
            )
        }

        drawScope.drawCircle(
            color = dotColor,
            radius = with(drawScope) { 2.5.dp.toPx() },
            center = Offset(x, y)
        )
    }
}

/**
 * Shows a key for the three time-state colors used by the dots. The synced color is supplied by
 * the caller, because synced dots use the current metric's color.
 */
@Composable
internal fun HistoryTimeLegend(
    language: String,
    syncedColor: Color
) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        HistoryLegendItem(
            color = syncedColor,
            text = StringResources.getString("historyTimeSynced", language)
        )
        HistoryLegendItem(
            color = HistoryLegacyColor,
            text = StringResources.getString("historyTimeLegacy", language)
        )
        HistoryLegendItem(
            color = HistoryUnsyncedColor,
            text = StringResources.getString("historyAxisUnsynced", language)
        )
    }
}

/**
 * One legend entry: a small filled circle in the given color, followed by gray label text.
 */
@Composable
private fun HistoryLegendItem(
    color: Color,
    text: String,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        androidx.compose.foundation.Canvas(modifier = Modifier.size(8.dp)) {
            // drawCircle without radius or center fills the 8 dp canvas with a circle centred in
            // it.
            drawCircle(color = color)
        }
        Text(
            text = text,
            color = Color.Gray,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

/**
 * How timestamps are shown: in the phone's own zone, or as the device keeps them (UTC).
 */
private enum class VoltHistoryTimeMode(val labelKey: String) {
    Phone("historyTimeModePhone"),
    Device("historyTimeModeDevice")
}

/**
 * Value range the canvas draws: the padded data span and the height it maps onto.
 */
private data class HistoryChartScale(
    val maxValue: Float,
    val minValue: Float,
    val valueRange: Float
)

/**
 * Hint shown beside the header when the device reported an empty history.
 */
private fun emptyChartText(language: String): String =
    StringResources.getString("noData", language)

/**
 * The "+" button's next zoom: 1.4 times the current level up to 6, then back to 1, the same
 * steps as the zoom controls (1, 1.4, 1.96, 2.744, 3.84, 5.38, 6).
 */
private fun calculateZoomLevel(current: Float): Float =
    if (current >= 5.99f) 1f else (current * 1.4f).coerceAtMost(6f)

/**
 * One point forward, stopping at the last; null when there are no points.
 */
private fun selectNextIndex(current: Int?, size: Int): Int? =
    if (size <= 0) null else ((current ?: -1) + 1).coerceIn(0, size - 1)

/**
 * One point back, stopping at the first; null when there are no points.
 */
private fun selectPreviousIndex(current: Int?, size: Int): Int? =
    if (size <= 0) null else ((current ?: size) - 1).coerceIn(0, size - 1)

/**
 * The index whose x (spread over chartWidth the way drawHistoryCurve places it) is nearest to xPx;
 * null without points. A single point sits at the centre, so it is always the nearest.
 */
private fun findClosestIndexForX(
    points: List<VoltHistoryPoint>,
    xPx: Float,
    width: Float,
    padding: Float,
    chartWidth: Float
): Int? {
    if (points.isEmpty()) return null
    if (points.size == 1 || chartWidth <= 0f) return 0
    val ratio = (xPx.coerceIn(0f, min(width - padding, chartWidth))) / chartWidth
    return kotlin.math.round(ratio * points.lastIndex).toInt().coerceIn(0, points.lastIndex)
}

/**
 * The metric button's shape and tint, taken from the metric's curve colour.
 */
private fun getMetricButtonContainerStyle(metric: VoltHistoryMetric): Modifier =
    Modifier
        .clip(androidx.compose.foundation.shape.RoundedCornerShape(8.dp))
        .background(metric.color.copy(alpha = 0.12f))

private fun getMetricButtonTextColor(metric: VoltHistoryMetric): Color = metric.color

/**
 * A clickable box that centres its content; the caller's modifier sets its look.
 */
@Composable
private fun Container(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    content: @Composable androidx.compose.foundation.layout.BoxScope.() -> Unit
) {
    Box(
        modifier = modifier.clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
        content = content
    )
}

/**
 * A compact button that steps on a tap and jumps on a long press; greyed out and inert when
 * disabled.
 */
@Composable
private fun RepeatButton(
    text: String,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    disabled: Boolean,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .clip(androidx.compose.foundation.shape.RoundedCornerShape(8.dp))
            .background(if (disabled) Color(0xFFE0E0E0) else Color(0xFF2196F3))
            .combinedClickable(enabled = !disabled, onClick = onClick, onLongClick = onLongClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = if (disabled) Color.Gray else Color.White,
            style = MaterialTheme.typography.labelMedium
        )
    }
}
