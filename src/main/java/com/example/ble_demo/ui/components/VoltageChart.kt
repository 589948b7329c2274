/*
 * Draws a time-based line chart of solar panel voltage and positive compensated battery voltage
 * inside a card, with an info dialog and a Y-axis step picker. VoltageChart keeps the local UI
 * state, builds a VoltageAxisRange from the visible series with calculateVoltageAxisRange, and
 * passes that range down to the content and the canvas. The axis always has
 * VOLTAGE_AXIS_GRID_COUNT equal divisions. The step is either chosen automatically or requested by
 * the user, and it is widened along a 1/2/5 sequence until every value fits. VoltageChartCanvas
 * converts timestamps into seconds from the first point and draws, in this order, the grid, the
 * labels, the curves and the optional dots.
 */
package com.example.ble_demo.ui.components

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.data.RealtimeDataPoint
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.round

/**
 * Number of equal divisions on the voltage axis, so a range always spans exactly six steps (max =
 * min + 6 × step).
 */
const val VOLTAGE_AXIS_GRID_COUNT = 6

internal val SolarVoltageColor = Color(0xFFFF9800)
internal val CompensatedVoltageColor = Color(0xFF2196F3)
/**
 * Steps offered in the picker. The first entry is also the starting step when the axis is
 * automatic.
 */
val VOLTAGE_AXIS_MANUAL_STEPS = listOf(0.1, 0.2, 0.5, 1.0, 2.0, 5.0)

/**
 * 收集曲线与 Y 轴刻度需要覆盖的电压；补偿电压仅保留正值。
 */
internal fun collectVoltageAxisValues(
    solarVoltages: List<Double>,
    compensatedVoltages: List<Double>
): List<Double> {
    // Non-positive compensated values mean there is no estimate, so they are left out here;
    // otherwise they would drag the axis down to zero. The curve drawing skips the same values.
    return solarVoltages + compensatedVoltages.filter { it > 0.0 }
}

/**
 * 根据实际电压计算可用的等间距电压刻度。
 */
fun calculateVoltageAxisRange(
    values: List<Double>,
    requestedStep: Double?
): VoltageAxisRange {
    // Non-finite readings are dropped so they cannot become the min or the max. With no values
    // left, both bounds fall back to 0 and the result is 0–0.6 V at a 0.1 step.
    val finiteValues = values.filter { it.isFinite() }
    val actualMinVoltage = (finiteValues.minOrNull() ?: 0.0).coerceAtLeast(0.0)

    // Max is clamped to at least min, so a negative reading clamped up to 0 cannot leave max below
    // min.
    val observedMaxVoltage = (finiteValues.maxOrNull() ?: 0.0).coerceAtLeast(actualMinVoltage)
    // A requested step is only a starting point. If the data does not fit in six divisions, the
    // loop moves to coarser steps.
    var step = requestedStep ?: VOLTAGE_AXIS_MANUAL_STEPS.first()

    while (true) {
        val visibleSpan = step * VOLTAGE_AXIS_GRID_COUNT
        // lowerCandidate is the smallest grid index whose window still reaches the max, and
        // upperCandidate is the largest index not above the min. A valid start exists only when
        // lower ≤ upper. The 1e-9 absorbs floating error so a value lying exactly on a multiple is
        // not pushed one step out.
        val lowerCandidate = ceil((observedMaxVoltage - visibleSpan).coerceAtLeast(0.0) / step - 1e-9).toLong()
        val upperCandidate = floor(actualMinVoltage / step + 1e-9).toLong()

        if (lowerCandidate <= upperCandidate) {
            // Among the valid starts, the one closest to centring the data is chosen. Example with
            // data 3.2–3.9 V: step 0.1 gives lower 33 > upper 32 and fails. Step 0.2 gives lower
            // 14 and upper 16, with ideal 2.95 / 0.2 = 14.75 rounding to 15. The axis is then
            // 3.0–4.2 V.
            val idealLower = ((actualMinVoltage + observedMaxVoltage - visibleSpan) / 2.0).coerceAtLeast(0.0)
            val lowerMultiple = (idealLower / step)
                .let { round(it).toLong() }
                .coerceIn(lowerCandidate, upperCandidate)
            val minVoltage = (lowerMultiple * step).coerceAtLeast(0.0)
            return VoltageAxisRange(
                minVoltage = minVoltage,
                maxVoltage = minVoltage + visibleSpan,
                step = step
            )
        }

        // The loop ends once six steps span the data, because each step is larger than the
        // previous one.
        step = nextVoltageAxisStep(step)
    }
}

/**
 * 以 1 / 2 / 5 的序列递进刻度。
 */
private fun nextVoltageAxisStep(current: Double): Double {
    // The step is split into a power of ten and a mantissa. The thresholds 1.5 and 3.5 tolerate
    // floating noise in the mantissa. Examples: 0.2 → 0.5, 0.5 → 1.0, 1.0 → 2.0, 5.0 → 10.0.
    val magnitude = 10.0.pow(floor(log10(current)))
    val normalized = current / magnitude
    return when {
        normalized < 1.5 -> 2.0 * magnitude
        normalized < 3.5 -> 5.0 * magnitude
        else -> 10.0 * magnitude
    }
}

/**
 * 根据当前刻度选择紧凑的电压轴标签格式。
 */
fun formatVoltageAxisValue(value: Double, step: Double): String {
    // Steps below 1 V need one decimal to tell grid lines apart, e.g. 3.2V. Steps of 1 V or more
    // show whole volts, e.g. 4V.
    return if (step < 1.0) {
        String.format("%.1fV", value)
    } else {
        String.format("%.0fV", value)
    }
}

/**
 * 将当前电压刻度格式化为“每格”文案。
 */
fun formatVoltageAxisStep(step: Double, language: String): String {
    val value = if (step < 1.0) {
        String.format("%.1f", step)
    } else {
        String.format("%.0f", step)
    }
    // The unit text comes from StringResources by key and language.
    return "${value}V/${StringResources.getString("voltageAxisPerGrid", language)}"
}

/**
 * 可复用的电压图表容器。
 */
@Composable
fun VoltageChart(
    realtimeDataPoints: List<RealtimeDataPoint>,
    selection: VoltageChartSelection,
    onSelectionChange: (VoltageChartSelection) -> Unit,
    modifier: Modifier = Modifier,
    language: String = "zh",
    windowSeconds: Int = 60,
    onWindowChange: (Int) -> Unit
) {
    // Dialog visibility, menu expansion and the requested step are local to this chart. A null
    // requested step means automatic scaling. Selection and window length are owned by the caller
    // through the callbacks. The content reads and writes these holders itself.
    val showVoltageInfo = remember { mutableStateOf(false) }
    val showWindowMenu = remember { mutableStateOf(false) }
    val requestedStep = remember { mutableStateOf<Double?>(null) }
    // Only the selected series feed the axis, so hiding a series rescales the axis to the
    // remaining one.
    val solarVoltages = if (selection.solar) {
        realtimeDataPoints.map { it.solarPanel.voltage.toDouble() }
    } else {
        emptyList()
    }
    val compensatedVoltages = if (selection.compensatedVoltage) {
        realtimeDataPoints.map { it.battery.compensatedVoltage.toDouble() }
    } else {
        emptyList()
    }
    // The range is recomputed on every recomposition from the current points, so the axis follows
    // new data.
    val voltageAxisRange = calculateVoltageAxisRange(
        values = collectVoltageAxisValues(solarVoltages, compensatedVoltages),
        requestedStep = requestedStep.value
    )

    if (showVoltageInfo.value) {
        AlertDialog(
            onDismissRequest = { showVoltageInfo.value = false },
            confirmButton = {
                TextButton(onClick = { showVoltageInfo.value = false }) {
                    Text(StringResources.getString("confirm", language))
                }
            },
            title = { Text(StringResources.getString("voltageChartInfoTitle", language)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    VoltageInfoSection(
                        title = StringResources.getString("solarVoltageLabel", language),
                        info = StringResources.getString("solarVoltageInfo", language),
                        color = SolarVoltageColor
                    )
                    VoltageInfoSection(
                        title = StringResources.getString("estimatedInternalVoltageLabel", language),
                        info = StringResources.getString("estimatedInternalVoltageInfo", language),
                        color = CompensatedVoltageColor
                    )
                }
            }
        )
    }

    // All state and callbacks are handed to VoltageChartContent, which receives the finished range
    // instead of computing its own.
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        VoltageChartContent(
            realtimeDataPoints = realtimeDataPoints,
            selection = selection,
            language = language,
            voltageAxisRange = voltageAxisRange,
            windowSeconds = windowSeconds,
            onWindowChange = onWindowChange,
            showVoltageInfo = showVoltageInfo,
            requestedVoltageAxisStep = requestedStep,
            voltageScaleMenuExpanded = showWindowMenu,
            onSelectionChange = onSelectionChange
        )
    }
}

/**
 * 紧凑的电压刻度选择器。
 */
@Composable
internal fun VoltageAxisScaleSelector(
    requestedStep: Double?,
    step: Double,
    language: String,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    onStepSelected: (Double?) -> Unit,
    modifier: Modifier = Modifier
) {
    // The box anchors the dropdown to the compact button, and tapping the button only requests
    // expansion. The expanded flag itself is owned by the caller.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        Surface(
            shape = RoundedCornerShape(8.dp),
            color = Color(0xFFE3F2FD),
            modifier = Modifier
                .height(32.dp)
                .clickable { onExpandedChange(true) }
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text(
                    text = if (requestedStep == null) {
                        StringResources.getString("voltageAxisAuto", language)
                    } else {
                        formatVoltageAxisStep(step, language)
                    },
                    color = CompensatedVoltageColor,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    softWrap = false
                )
                Text("▾", color = CompensatedVoltageColor, fontSize = 9.sp)
            }
        }
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { onExpandedChange(false) }
        ) {
            // Choosing this item reports null, which returns the axis to automatic scaling.
            DropdownMenuItem(
                text = { AutoStepLabel(requestedStep, language) },
                onClick = { onStepSelected(null) }
            )
            // Each manual option reports its step value; the menu does not change state itself.
            VOLTAGE_AXIS_MANUAL_STEPS.forEach { optionStep ->
                DropdownMenuItem(
                    text = {
                        StepOptionLabel(
                            requestedStep = requestedStep,
                            optionStep = optionStep,
                            language = language
                        )
                    },
                    onClick = { onStepSelected(optionStep) }
                )
            }
        }
    }
}

/**
 * 说明弹窗中单个电压曲线的说明文案。
 */
@Composable
private fun VoltageInfoSection(
    title: String,
    info: String,
    color: Color
) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(title, color = color, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
        Text(info, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * 曲线附带的实时 / 平均 / 峰值统计行。
 */
@Composable
internal fun VoltageStatsRow(
    label: String,
    current: Float?,
    average: Float?,
    maximum: Float?,
    color: Color,
    language: String
) {
    // Chinese text uses a full-width colon with no space; every other language uses an ASCII colon
    // followed by a space.
    val colon = if (language == "zh") "：" else ": "
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The current-value column gets a larger weight and may wrap to two lines, because it
        // carries the series label as well as the value.
        VoltageStatText(
            text = "$label$colon${current.formatChartVoltage()}",
            color = color,
            modifier = Modifier.weight(1.4f),
            maxLines = 2
        )
        VoltageStatText(
            text = "${StringResources.getString("average", language)}$colon${average.formatChartVoltage()}",
            color = color,
            modifier = Modifier.weight(0.8f)
        )
        VoltageStatText(
            text = "${StringResources.getString("maximum", language)}$colon${maximum.formatChartVoltage()}",
            color = color,
            modifier = Modifier.weight(0.8f)
        )
    }
}

/**
 * 紧凑型电压统计标签。
 */
@Composable
private fun VoltageStatText(
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
    maxLines: Int = 1
) {
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
        textAlign = TextAlign.Center,
        maxLines = maxLines,
        softWrap = maxLines > 1
    )
}

/**
 * 将可选电压统计值格式化为两位小数；无效值显示为占位符。
 */
private fun Float?.formatChartVoltage(): String {
    // Missing, NaN or infinite statistics show a dash instead of a number; valid ones show two
    // decimals, e.g. 3.70V.
    return if (this == null || isNaN() || isInfinite()) "—" else String.format("%.2fV", this)
}

/**
 * 绘制电压曲线画布。
 */
@Composable
fun VoltageChartCanvas(
    realtimeDataPoints: List<RealtimeDataPoint>,
    selection: VoltageChartSelection,
    range: VoltageAxisRange,
    modifier: Modifier = Modifier,
    isLongWindow: Boolean = false
) {
    val density = LocalDensity.current
    // X positions are seconds after the first point, and the last point's offset is taken as the
    // full span. Points are therefore expected in ascending timestamp order.
    val firstTimestamp = realtimeDataPoints.firstOrNull()?.timestamp ?: 0L
    val secondsList = realtimeDataPoints.map { (it.timestamp - firstTimestamp) / 1000f }
    // The span is at least one second, so a single point or identical timestamps never divide by
    // zero.
    val totalSeconds = maxOf(secondsList.lastOrNull() ?: 1f, 1f)

    Canvas(modifier = modifier) {
        // With no points nothing is drawn, not even the grid.
        if (realtimeDataPoints.isEmpty()) return@Canvas
        // The left and bottom padding leave room for the voltage and time labels drawn outside the
        // plot area.
        val paddingLeft = 38.dp.toPx()
        val paddingRight = 6.dp.toPx()
        val paddingTop = 10.dp.toPx()
        val paddingBottom = 26.dp.toPx()
        val chartWidth = (size.width - paddingLeft - paddingRight).coerceAtLeast(1f)
        // Both plot dimensions are kept at least 1 px when the canvas is smaller than the padding.
        val chartHeight = (size.height - paddingTop - paddingBottom).coerceAtLeast(1f)
        val maxVoltage = range.maxVoltage.toFloat()
        val minVoltage = range.minVoltage.toFloat()
        // Drawing order sets layering: the grid sits under the labels, the curves sit above them,
        // and the dots are drawn last.
        drawTimeGrid(paddingLeft, paddingTop, chartWidth, chartHeight)
        drawTimeAxisLabels(paddingLeft, paddingTop, chartWidth, chartHeight, range, totalSeconds, isLongWindow, density)
        if (selection.solar) drawSolarVoltageCurve(realtimeDataPoints, secondsList, totalSeconds, paddingLeft, paddingTop, chartWidth, chartHeight, maxVoltage, minVoltage)
        if (selection.compensatedVoltage) drawCompensatedVoltageCurve(realtimeDataPoints, secondsList, totalSeconds, paddingLeft, paddingTop, chartWidth, chartHeight, maxVoltage, minVoltage)
        // Dots are drawn only for short windows.
        if (!isLongWindow) drawTimeDataPoints(realtimeDataPoints, secondsList, totalSeconds, paddingLeft, paddingTop, chartWidth, chartHeight, maxVoltage, minVoltage, selection)
    }
}

/**
 * 绘制电压曲线共用的均匀时间网格。
 */
private fun DrawScope.drawTimeGrid(left: Float, top: Float, width: Float, height: Float) {
    val gridColor = Color(0xFFE0E0E0)
    val verticalDivisions = VOLTAGE_AXIS_GRID_COUNT
    val horizontalDivisions = VOLTAGE_AXIS_GRID_COUNT
    val strokeWidth = 1.dp.toPx()
    // Seven lines each way include both edges. Y is measured up from the bottom of the plot.
    for (i in 0..verticalDivisions) {
        val x = left + (width * i / verticalDivisions)
        drawLine(gridColor, Offset(x, top), Offset(x, top + height), strokeWidth)
        val y = top + height - (height * i / horizontalDivisions)
        drawLine(gridColor, Offset(left, y), Offset(left + width, y), strokeWidth)
    }
}

/**
 * 绘制电压轴和与分钟 / 秒窗口匹配的时间轴标签。
 */
private fun DrawScope.drawTimeAxisLabels(
    left: Float, top: Float, width: Float, height: Float,
    range: VoltageAxisRange, totalSeconds: Float, isLongWindow: Boolean, density: Density
) {
    // Text is drawn through the platform Paint and native canvas, with size converted from sp
    // using the supplied density.
    val textPaint = androidx.compose.ui.graphics.Paint().asFrameworkPaint().apply {
        color = android.graphics.Color.parseColor("#666666")
        textSize = with(density) { 10.sp.toPx() }
        textAlign = Paint.Align.RIGHT
        isAntiAlias = true
    }
    for (i in 0..VOLTAGE_AXIS_GRID_COUNT) {
        // Labels run from bottom to top at min + i × step. For example, 3.0 V at a 0.2 step gives
        // 3.0V up to 4.2V.
        val y = top + height - (height * i / VOLTAGE_AXIS_GRID_COUNT)
        val value = range.minVoltage + (range.step * i)
        // Right-aligned labels end 6 px left of the plot, and the +4 px baseline shift roughly
        // centres the text on its grid line.
        drawContext.canvas.nativeCanvas.drawText(formatVoltageAxisValue(value, range.step), left - 6f, y + 4f, textPaint)
    }
    textPaint.textAlign = Paint.Align.CENTER
    for (i in 0..VOLTAGE_AXIS_GRID_COUNT) {
        val x = left + (width * i / VOLTAGE_AXIS_GRID_COUNT)
        // Time labels split the span into six parts. A 60 s span gives 0s, 10s … 60s; a long
        // window shows minutes to one decimal instead.
        val secValue = totalSeconds * i / VOLTAGE_AXIS_GRID_COUNT
        val label = if (isLongWindow) String.format("%.1fmin", secValue / 60) else "${secValue.toInt()}s"
        // The first label is left-aligned and the last right-aligned, so the edge labels stay
        // inside the canvas.
        textPaint.textAlign = when (i) {
            0 -> Paint.Align.LEFT
            VOLTAGE_AXIS_GRID_COUNT -> Paint.Align.RIGHT
            else -> Paint.Align.CENTER
        }
        drawContext.canvas.nativeCanvas.drawText(label, x, top + height + 30f, textPaint)
    }
}

/**
 * 绘制太阳能面板电压曲线（橙色）。
 */
private fun DrawScope.drawSolarVoltageCurve(
    dataPoints: List<RealtimeDataPoint>, seconds: List<Float>, totalSeconds: Float,
    left: Float, top: Float, width: Float, height: Float, maxV: Float, minV: Float
) {
    // A path needs at least two points; for fewer the curve is skipped.
    if (dataPoints.size < 2) return
    val path = Path()
    val span = maxV - minV
    var started = false
    dataPoints.forEachIndexed { index, point ->
        val voltage = point.solarPanel.voltage
        // Non-finite readings are skipped, so the path joins the valid points on either side of a
        // gap with a straight line.
        if (voltage.isInfinite() || voltage.isNaN()) return@forEachIndexed
        val x = left + (seconds[index] / totalSeconds) * width
        // Voltage is mapped linearly into the range, with min at the bottom. A zero span places
        // the curve at mid-height.
        val y = top + height - if (span > 0f) ((point.solarPanel.voltage - minV) / span) * height else height / 2
        // The first valid point starts the path and each later one extends it.
        if (started) path.lineTo(x, y) else path.moveTo(x, y)
        started = true
    }
    drawPath(path, SolarVoltageColor, style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round))
}

/**
 * 绘制补偿电压估算曲线（蓝色）。
 */
private fun DrawScope.drawCompensatedVoltageCurve(
    dataPoints: List<RealtimeDataPoint>, seconds: List<Float>, totalSeconds: Float,
    left: Float, top: Float, width: Float, height: Float, maxV: Float, minV: Float
) {
    // At least two positive estimates are required before anything is drawn.
    val estimated = dataPoints.filter { it.battery.compensatedVoltage > 0f }
    if (estimated.size < 2) return
    val path = Path()
    val span = maxV - minV
    var started = false
    dataPoints.forEachIndexed { index, point ->
        val compensatedVoltage = point.battery.compensatedVoltage
        // Zero and negative estimates are treated as missing, matching the exclusion used when
        // building the axis range.
        if (compensatedVoltage.isInfinite() || compensatedVoltage.isNaN() || compensatedVoltage <= 0f) {
            return@forEachIndexed
        }
        val x = left + (seconds[index] / totalSeconds) * width
        val y = top + height - if (span > 0f) ((compensatedVoltage - minV) / span) * height else height / 2
        if (started) path.lineTo(x, y) else path.moveTo(x, y)
        started = true
    }
    drawPath(path, CompensatedVoltageColor, style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round))
}

/**
 * 绘制时间轴图形上可选的太阳能 / 补偿电压数据点。
 */
private fun DrawScope.drawTimeDataPoints(
    dataPoints: List<RealtimeDataPoint>, seconds: List<Float>, totalSeconds: Float,
    left: Float, top: Float, width: Float, height: Float, maxV: Float, minV: Float,
    selection: VoltageChartSelection
) {
    val span = maxV - minV
    dataPoints.forEachIndexed { index, point ->
        val x = left + (seconds[index] / totalSeconds) * width
        // The solar height uses the same linear mapping as the curve, falling back to mid-height
        // when the span is zero.
        val norm = if (span > 0f) (point.solarPanel.voltage - minV) / span else 0.5f
        val y = top + height - norm * height
        if (selection.solar) {
            val voltage = point.solarPanel.voltage
            if (!voltage.isInfinite() && !voltage.isNaN()) {
                // Dots have a 1.5 dp radius and are drawn only for finite readings.
                drawCircle(SolarVoltageColor, 1.5f.dp.toPx(), Offset(x, y))
            }
        }
        if (selection.compensatedVoltage) {
            val compensatedVoltage = point.battery.compensatedVoltage
            if (!compensatedVoltage.isInfinite() && !compensatedVoltage.isNaN() && point.battery.compensatedVoltage > 0f) {
                // The compensated dot gets its own height from the compensated value, and
                // non-positive estimates get no dot.
                val yComp = top + height - ((point.battery.compensatedVoltage - minV) / span) * height
                drawCircle(CompensatedVoltageColor, 1.5f.dp.toPx(), Offset(x, yComp))
            }
        }
    }
}

/**
 * The automatic entry of the step menu, checked while no step is requested.
 */
@Composable
private fun AutoStepLabel(requestedStep: Double?, language: String) {
    val mark = if (requestedStep == null) "✓ " else ""
    Text(mark + StringResources.getString("voltageAxisAuto", language))
}

/**
 * One manual step of the menu, e.g. "0.5V/div", checked when it is the requested step.
 */
@Composable
private fun StepOptionLabel(requestedStep: Double?, optionStep: Double, language: String) {
    val mark = if (requestedStep == optionStep) "✓ " else ""
    Text(mark + formatVoltageAxisStep(optionStep, language))
}

/**
 * The info button's icon, which opens the curve explanation.
 */
@Composable
internal fun infoIcon() {
    Icon(
        imageVector = Icons.Outlined.Info,
        contentDescription = null,
        tint = Color(0xFF6B7280)
    )
}

/**
 * One toggle per series, in the series colour; each reports the selection with that series
 * switched.
 */
@Composable
internal fun VoltageChartLegend(
    language: String,
    selection: VoltageChartSelection,
    onSelectionChange: (VoltageChartSelection) -> Unit
) {
    ChartSeriesToggle(
        label = StringResources.getString("solarVoltageLabel", language),
        checked = selection.solar,
        color = SolarVoltageColor,
        onChange = { onSelectionChange(selection.copy(solar = it)) }
    )
    ChartSeriesToggle(
        label = StringResources.getString("estimatedInternalVoltageLabel", language),
        checked = selection.compensatedVoltage,
        color = CompensatedVoltageColor,
        onChange = { onSelectionChange(selection.copy(compensatedVoltage = it)) }
    )
}
