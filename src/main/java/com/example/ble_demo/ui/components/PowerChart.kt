/*
 * Renders a card that plots battery power (voltage times current) over time from realtime samples,
 * with controls for the time window, the vertical axis step and whether the power series is shown.
 * PowerChart computes the vertical range first with calculatePowerAxisRange, so the auto button
 * can show the chosen step, and then passes that range to PowerChartCanvas. The canvas maps
 * timestamps to seconds from the first sample and draws the grid, the axis labels, the power line
 * and, in the short window, single dots, all sharing one padding and scaling. The window choice
 * lives in local remembered state and is reported through onWindowChange, while the selection and
 * the step belong to the caller and change only through callbacks.
 */
package com.example.ble_demo.ui.components

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.data.RealtimeDataPoint
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.round

/**
 * Number of equal intervals on the power axis; calculatePowerAxisRange makes the range exactly
 * this many steps tall, and the grid and label loops draw seven lines (0..6) that only line up
 * with the ticks while this stays 6.
 */
const val POWER_AXIS_GRID_COUNT = 6

/**
 * Steps offered in the step menu, in a 1-2-5 sequence; the first entry is also where the automatic
 * search starts when no step is requested.
 */
val POWER_AXIS_MANUAL_STEPS = listOf(
    0.1, 0.2, 0.5, 1.0, 2.0, 5.0, 10.0, 20.0, 50.0, 100.0,
)

/**
 * Finds the smallest step, starting at requestedStep (or 0.1) and growing in a 1-2-5 sequence, for
 * which six whole steps starting on a multiple of the step cover every finite value, then centres
 * that window on the data as closely as the alignment allows. A requested step is therefore a
 * lower bound. Example: values 3.2 to 7.9 fail at 0.1, 0.2 and 0.5; at step 1 the start multiple
 * may be 2 or 3, and the centred start 2.55 rounds to 3, giving 3 W to 9 W.
 */
fun calculatePowerAxisRange(
    values: List<Double>,
    requestedStep: Double?,
): PowerAxisRange {
    // NaN and infinite readings are dropped so they cannot stretch the axis; with nothing left,
    // both ends default to 0 and the result is centred on zero, about -0.3 to 0.3 at step 0.1.
    val validValues = values.filter { it.isFinite() }
    val rawMin = validValues.minOrNull() ?: 0.0
    val rawMax = validValues.maxOrNull() ?: 0.0
    var step = requestedStep ?: POWER_AXIS_MANUAL_STEPS.first()

    while (true) {
        val span = step * POWER_AXIS_GRID_COUNT
        // Smallest start multiple k with k·step + span ≥ rawMax; the epsilon stops a quotient that
        // floating-point error puts just above a whole number from being raised a full step.
        val minAlignedToCurrentMax = ceil((rawMax - span) / step - 1e-9)
        // Largest start multiple k with k·step ≤ rawMin, with the epsilon nudging the other way
        // for the same reason.
        val maxAlignedToCurrentMin = floor(rawMin / step + 1e-9)

        // Any k between the two bounds fits all the data; an empty interval means six steps are
        // too short for the spread.
        if (minAlignedToCurrentMax <= maxAlignedToCurrentMin) {
            // Start multiple that would put the data's midpoint in the middle of the window;
            // rounding and clamping keep the start on the grid while still covering both ends.
            val optimalStart = (rawMin + rawMax - span) / 2.0 / step
            val startMultiplier = round(optimalStart)
                .coerceIn(minAlignedToCurrentMax, maxAlignedToCurrentMin)
            val minPower = startMultiplier * step
            return PowerAxisRange(
                minPower = minPower,
                maxPower = minPower + span,
                step = step,
            )
        }

        // Advances to the next 1-2-5 step by splitting the step into a power-of-ten scale and a
        // mantissa: 0.1 becomes 0.2, 0.2 becomes 0.5, and 0.5 (mantissa 5) becomes 1.0. A fit is
        // certain once five steps cover the spread, so the loop ends there at the latest.
        val scale = 10.0.pow(floor(log10(step)))
        val mantissa = step / scale
        step = when {
            mantissa < 1.5 -> scale * 2.0
            mantissa < 3.5 -> scale * 5.0
            else -> scale * 10.0
        }
    }
}

/**
 * Values within 1e-9 of zero print as 0 rather than -0.0, and one decimal is shown only when the
 * step is below 1 W, so 0.5 W ticks read 2.5W while 2 W ticks read 4W.
 */
fun formatPowerAxisValue(value: Double, step: Double): String {
    val clean = if (abs(value) < 1e-9) 0.0 else value
    return if (step < 1.0) String.format("%.1fW", clean) else String.format("%.0fW", clean)
}

/**
 * Step label such as 0.5W followed by the per-grid suffix; used both on the auto button and in the
 * step menu.
 */
private fun formatPowerAxisStep(step: Double, language: String): String =
    "${formatPowerAxisValue(step, step)}/${StringResources.getString("voltageAxisPerGrid", language)}"

/**
 * 带标签的复选框
 */
@Composable
fun ChartSeriesToggle(
    label: String,
    checked: Boolean,
    color: Color,
    onChange: (Boolean) -> Unit
) {
    // The whole row is the toggle target with checkbox semantics, so tapping the label also flips
    // the value.
    Row(
        modifier = Modifier
            .heightIn(min = 32.dp)
            .toggleable(
                value = checked,
                role = Role.Checkbox,
                onValueChange = onChange,
            )
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // A null onCheckedChange leaves click handling to the row, so the checkbox does not add a
        // second clickable.
        Checkbox(
            checked = checked,
            onCheckedChange = null,
            modifier = Modifier.size(20.dp),
            colors = CheckboxDefaults.colors(checkedColor = color)
        )
        Spacer(Modifier.width(6.dp))
        // weight with fill = false lets a long label shrink within the row without forcing it to
        // take the leftover width.
        Text(
            text = label,
            modifier = Modifier.weight(1f, fill = false),
            style = MaterialTheme.typography.bodySmall,
            color = Color(0xFF424242),
            fontWeight = if (checked) FontWeight.Medium else FontWeight.Normal
        )
    }
}

/**
 * 功率图表 Composable
 */
@Composable
fun PowerChart(
    realtimeDataPoints: List<RealtimeDataPoint>,
    selection: PowerChartSelection,
    onSelectionChange: (PowerChartSelection) -> Unit,
    requestedStep: Double?,
    onAxisStepChange: (Double?) -> Unit,
    windowSeconds: Int = 60,
    onWindowChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    language: String = "zh",
) {
    // Tracks whether the five-minute window is active; it drives the button text, the time-label
    // format and whether dots are drawn.
    val isLongWindow = remember(windowSeconds) { mutableStateOf(windowSeconds > 60) }

    // 坐标轴步幅先于绘制逻辑确定。
    val batteryPowerValues = mutableListOf<Double>()
    // Power values feed the axis only while the series is shown; when it is hidden the list stays
    // empty and the axis falls back to the range around zero.
    if (selection.battery) {
        realtimeDataPoints.forEach {
            batteryPowerValues.add((it.battery.voltage * it.battery.current).toDouble())
        }
    }
    // Computed on every recomposition, before the controls, so the auto button can show the step
    // actually in use.
    val axisRange = calculatePowerAxisRange(batteryPowerValues, requestedStep)

    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
            // 控件行：只有功率系列
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // 时间窗口选择器
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.padding(end = 8.dp)
                ) {
                    Text(
                        text = StringResources.getString("chartTimeWindow", language),
                        style = MaterialTheme.typography.bodySmall
                    )
                    Spacer(Modifier.width(4.dp))
                    // Flips between 60 and 300 seconds; the local flag is set before the callback
                    // so the label and canvas follow the new window.
                    OutlinedButton(
                        onClick = {
                            val newWindow = if (isLongWindow.value) 60 else 300 // 1分钟 / 5分钟
                            isLongWindow.value = newWindow > 60
                            onWindowChange(newWindow)
                        },
                        modifier = Modifier
                            .padding(end = 4.dp)
                            .height(36.dp),
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
                        shape = RoundedCornerShape(4.dp)
                    ) {
                        Text(
                            text = String.format(
                                StringResources.getString("chartTimeWindowUnit", language),
                                if (isLongWindow.value) 5 else 1
                            ),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }

                Spacer(Modifier.width(8.dp))
                // Clearing the requested step returns the axis to automatic stepping; in automatic
                // mode the label also shows the step the calculation chose.
                OutlinedButton(
                    onClick = { onAxisStepChange(null) },
                    modifier = Modifier.height(36.dp),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
                    shape = RoundedCornerShape(4.dp),
                ) {
                    Text(
                        text = if (requestedStep == null) {
                            "${StringResources.getString("voltageAxisAuto", language)} ${
                                formatPowerAxisStep(
                                    axisRange.step,
                                    language
                                )
                            }"
                        } else {
                            StringResources.getString("voltageAxisAuto", language)
                        },
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                    )
                }
                Spacer(Modifier.width(6.dp))
                var axisMenuExpanded by remember { mutableStateOf(false) }
                Box {
                    OutlinedButton(
                        onClick = { axisMenuExpanded = true },
                        modifier = Modifier.height(36.dp),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
                        shape = RoundedCornerShape(4.dp),
                    ) {
                        // Shows the manually chosen step, or a generic label while the axis is
                        // automatic.
                        Text(
                            text = if (requestedStep == null) {
                                StringResources.getString("voltageAxisStep", language)
                            } else {
                                formatPowerAxisStep(requestedStep, language)
                            },
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 1,
                        )
                    }
                    DropdownMenu(
                        expanded = axisMenuExpanded,
                        onDismissRequest = { axisMenuExpanded = false },
                    ) {
                        // Each option becomes the new requested step; calculatePowerAxisRange may
                        // still raise it if the data does not fit in six steps of it.
                        POWER_AXIS_MANUAL_STEPS.forEach { stepOption ->
                            DropdownMenuItem(
                                text = { Text(formatPowerAxisStep(stepOption, language)) },
                                onClick = {
                                    onAxisStepChange(stepOption)
                                    axisMenuExpanded = false
                                },
                            )
                        }
                    }
                }

                // The weighted spacer takes the remaining width so the series toggle sits at the
                // right end.
                Spacer(Modifier.weight(1f))

                // 功率系列选择
                ChartSeriesToggle(
                    label = StringResources.getString("chartSeriesPower", language),
                    checked = selection.battery,
                    color = Color(0xFF4CAF50),
                    onChange = { onSelectionChange(selection.copy(battery = it)) },
                )
            }

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(220.dp)
                    .background(Color(0xFFFAFAFA))
            ) {
                // With no samples a placeholder replaces the canvas.
                if (realtimeDataPoints.isEmpty()) {
                    Text(
                        text = StringResources.getString("chartNoData", language),
                        modifier = Modifier.align(Alignment.Center),
                        color = Color.Gray,
                        style = MaterialTheme.typography.bodySmall
                    )
                } else {
                    PowerChartCanvas(
                        dataPoints = realtimeDataPoints,
                        axisRange = axisRange,
                        selection = selection,
                        isLongWindow = isLongWindow.value,
                        modifier = Modifier.fillMaxSize()
                    )
                }
            }
    }
}

/**
 * 功率 Canvas 绘图
 */
@Composable
private fun PowerChartCanvas(
    dataPoints: List<RealtimeDataPoint>,
    axisRange: PowerAxisRange,
    selection: PowerChartSelection,
    isLongWindow: Boolean,
    modifier: Modifier = Modifier
) {
    val density = LocalDensity.current
    // Times become seconds relative to the first sample, treating timestamps as milliseconds, and
    // the list is taken to be in time order. Example: 1000, 1500 and 61000 become 0, 0.5 and 60.
    val baseTimestamp = dataPoints.firstOrNull()?.timestamp ?: 0L
    val timeOffsetsSec = dataPoints.map { (it.timestamp - baseTimestamp) / 1000f }
    // The span is the last offset, never below one second, which avoids dividing by zero with a
    // single sample or equal timestamps.
    val timeSpanSec = maxOf(timeOffsetsSec.lastOrNull() ?: 1f, 1f)

    Canvas(modifier = modifier) {
        if (dataPoints.isEmpty()) return@Canvas

        val nativePaint = androidx.compose.ui.graphics.Paint().asFrameworkPaint().apply {
            textSize = with(density) { 10.sp.toPx() }
        }
        // Left padding grows to fit the widest tick label at 10 sp plus 10 dp, but is never below
        // 40 dp.
        val maxLabelWidth = axisRange.tickValues.maxOf {
            nativePaint.measureText(formatPowerAxisValue(it, axisRange.step))
        }
        val leftPadding = maxOf(40.dp.toPx(), maxLabelWidth + 10.dp.toPx())
        val rightPadding = 6.dp.toPx()
        val topPadding = 10.dp.toPx()
        val bottomPadding = 26.dp.toPx()

        // Plot sizes are kept at least 1 px so scaling never works with a zero or negative size on
        // a tiny canvas.
        val chartWidth = (size.width - leftPadding - rightPadding).coerceAtLeast(1f)
        val chartHeight = (size.height - topPadding - bottomPadding).coerceAtLeast(1f)
        val maxPower = axisRange.maxPower.toFloat()
        val minPower = axisRange.minPower.toFloat()

        // Grid and labels are drawn first so the curve and dots paint over them.
        drawPowerTimeGrid(leftPadding, topPadding, chartWidth, chartHeight)
        drawPowerTimeAxisLabels(
            leftPadding,
            topPadding,
            chartWidth,
            chartHeight,
            axisRange,
            timeSpanSec,
            density,
            isLongWindow
        )

        if (selection.battery) {
            drawBatteryPowerCurve(
                dataPoints,
                timeOffsetsSec,
                timeSpanSec,
                leftPadding,
                topPadding,
                chartWidth,
                chartHeight,
                maxPower,
                minPower
            )
        }
        // Dots appear only in the one-minute window; the five-minute window shows the line alone.
        if (!isLongWindow) {
            drawPowerDataPoints(
                dataPoints,
                timeOffsetsSec,
                timeSpanSec,
                leftPadding,
                topPadding,
                chartWidth,
                chartHeight,
                maxPower,
                minPower,
                selection
            )
        }
    }
}

/**
 * 绘制网格线
 */
private fun DrawScope.drawPowerTimeGrid(
    leftPadding: Float,
    topPadding: Float,
    chartWidth: Float,
    chartHeight: Float
) {
    val gridColor = Color(0xFFE0E0E0)
    val strokeWidth = 1.dp.toPx()
    // Seven lines each way divide the plot into sixths; horizontal lines match the power ticks
    // because the axis spans exactly six steps.
    for (i in 0..POWER_AXIS_GRID_COUNT) {
        val x = leftPadding + chartWidth * i / POWER_AXIS_GRID_COUNT
        drawLine(gridColor, Offset(x, topPadding), Offset(x, topPadding + chartHeight), strokeWidth)
        // y runs upward from the bottom edge, so line i matches tick i in drawPowerTimeAxisLabels.
        val y = topPadding + chartHeight - chartHeight * i / POWER_AXIS_GRID_COUNT
        drawLine(
            gridColor,
            Offset(leftPadding, y),
            Offset(leftPadding + chartWidth, y),
            strokeWidth
        )
    }
}

private fun DrawScope.drawPowerTimeAxisLabels(
    leftPadding: Float,
    topPadding: Float,
    chartWidth: Float,
    chartHeight: Float,
    axisRange: PowerAxisRange,
    timeSpanSec: Float,
    density: Density,
    isLongWindow: Boolean
) {
    val nativePaint = androidx.compose.ui.graphics.Paint().asFrameworkPaint().apply {
        color = android.graphics.Color.parseColor("#666666")
        textSize = with(density) { 10.sp.toPx() }
        // Right alignment anchors each power label 6 px left of the plot; the +4 px baseline shift
        // moves the text down onto its grid line.
        textAlign = Paint.Align.RIGHT
        isAntiAlias = true
    }
    for (i in 0..POWER_AXIS_GRID_COUNT) {
        val y = topPadding + chartHeight - chartHeight * i / POWER_AXIS_GRID_COUNT
        // Tick i is minPower + i·step, so tick 6 equals maxPower; with the range 3 to 9 at step 1
        // the labels read 3W through 9W.
        val labelValue = axisRange.minPower + axisRange.step * i
        drawContext.canvas.nativeCanvas.drawText(
            formatPowerAxisValue(labelValue, axisRange.step),
            leftPadding - 6f,
            y + 4f,
            nativePaint
        )
    }
    nativePaint.textAlign = Paint.Align.CENTER
    for (i in 0..POWER_AXIS_GRID_COUNT) {
        val x = leftPadding + chartWidth * i / POWER_AXIS_GRID_COUNT
        val timeSec = timeSpanSec * i / POWER_AXIS_GRID_COUNT
        // The first and last time labels are aligned inward so they stay within the plot's
        // horizontal extent at its edges.
        nativePaint.textAlign = when (i) {
            0 -> Paint.Align.LEFT
            POWER_AXIS_GRID_COUNT -> Paint.Align.RIGHT
            else -> Paint.Align.CENTER
        }
        // The long window shows minutes with one decimal, e.g. a 300 s span gives 2.5min at i = 3;
        // the short window truncates seconds, so a 59.6 s span labels i = 1 as 9s.
        val label = if (isLongWindow) "%.1fmin".format(timeSec / 60) else "${timeSec.toInt()}s"
        drawContext.canvas.nativeCanvas.drawText(
            label,
            x,
            topPadding + chartHeight + 30f,
            nativePaint
        )
    }
}

/**
 * 绘制电池功率曲线
 */
private fun DrawScope.drawBatteryPowerCurve(
    dataPoints: List<RealtimeDataPoint>,
    timeOffsetsSec: List<Float>,
    timeSpanSec: Float,
    leftPadding: Float,
    topPadding: Float,
    chartWidth: Float,
    chartHeight: Float,
    maxPower: Float,
    minPower: Float
) {
    // A path needs at least two samples; a single sample is only shown as a dot in the short
    // window.
    if (dataPoints.size < 2) return
    val batteryPath = androidx.compose.ui.graphics.Path()
    val powerRange = maxPower - minPower
    var hasVisiblePoint = false

    // x maps the sample's offset over the time span across the plot width, so the last sample
    // lands on the right edge.
    dataPoints.forEachIndexed { index, dp ->
        val x = leftPadding + timeOffsetsSec[index] / timeSpanSec * chartWidth
        val powerW = (dp.battery.voltage * dp.battery.current)
        // Non-finite samples are skipped without breaking the path, so the line joins the finite
        // neighbours on each side.
        if (powerW.isInfinite() || powerW.isNaN()) return@forEachIndexed
        // Maps power into 0..1 of the axis range, e.g. 6 W on a 3 to 9 W axis gives 0.5 and sits
        // at mid-height; a zero range falls back to the centre line.
        val normalizedPower = if (powerRange > 0) {
            (powerW - minPower) / powerRange
        } else {
            0.5f
        }
        val y = topPadding + chartHeight - normalizedPower * chartHeight
        if (!hasVisiblePoint) {
            batteryPath.moveTo(x, y)
            hasVisiblePoint = true
        } else {
            batteryPath.lineTo(x, y)
        }
    }

    drawPath(
        batteryPath,
        color = Color(0xFF4CAF50),
        style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round),
    )
}

/**
 * 绘制数据点（短窗口）
 */
private fun DrawScope.drawPowerDataPoints(
    dataPoints: List<RealtimeDataPoint>,
    timeOffsetsSec: List<Float>,
    timeSpanSec: Float,
    leftPadding: Float,
    topPadding: Float,
    chartWidth: Float,
    chartHeight: Float,
    maxPower: Float,
    minPower: Float,
    selection: PowerChartSelection
) {
    val pointRadius = 1.5f.dp.toPx()
    val powerRange = maxPower - minPower
    dataPoints.forEachIndexed { index, dp ->
        val x = leftPadding + timeOffsetsSec[index] / timeSpanSec * chartWidth
        val powerW = (dp.battery.voltage * dp.battery.current)
        val normalizedPower = if (powerRange > 0) {
            (powerW - minPower) / powerRange
        } else {
            0.5f
        }
        val y = topPadding + chartHeight - normalizedPower * chartHeight
        // The position is computed for every sample, but a dot is drawn only for a finite power
        // while the series is selected.
        if (selection.battery && !powerW.isInfinite() && !powerW.isNaN()) {
            drawCircle(color = Color(0xFF4CAF50), radius = pointRadius, center = Offset(x, y))
        }
    }
}

/**
 * Formats a power reading with one decimal, showing a dash for NaN or infinite values.
 */
private fun formatChartPower(value: Float): String =
    if (value.isInfinite() || value.isNaN()) {
        "—"
    } else {
        "%.1fW".format(value)
    }
