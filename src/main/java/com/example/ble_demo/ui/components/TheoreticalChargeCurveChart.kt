/*
 * Draws battery charge-stage and state-of-charge charts with Compose: a card whose chart opens a
 * near-full-screen dialog, two canvases that plot a piecewise charge curve from BatteryConfig
 * voltages, a SOC canvas, and a grid of voltages at fixed SOC points. Every canvas follows the
 * same order: it computes paddings, builds a voltage range from all plotted values with a 0.8 V
 * margin, and defines local mapX/mapY. It then paints bands, grid, threshold dashes, curve and
 * labels, so later layers sit on top of earlier ones. Text goes through the native Android canvas
 * using Paint objects from textPaint. drawThresholdRail with packedLabelYs places right-side
 * threshold labels without overlap, and drawCallout draws boxed labels for curve points.
 */
package com.example.ble_demo.ui.components

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.ble_demo.model.BatteryConfig
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * SOC percentages shared by SocVoltageSummary and SocCurveCanvas, so the summary grid and the
 * chart dots always show the same points. The 10 entry is treated as the highlighted anchor in
 * both; chunked(3) in the summary turns these six values into two rows of three.
 */
private val socDisplayPercentages = listOf(10f, 20f, 40f, 60f, 80f, 100f)

/** A dashed threshold line at voltage, labelled on the rail; its leader starts at anchorProgress (0..1). */
internal data class ThresholdMarker(
    val label: String,
    val voltage: Float,
    val color: Color,
    val anchorProgress: Float,
)

/** A labelled dot on the curve at progress; the label sits at textProgress, textOffsetY px from the dot. */
internal data class CurvePointMarker(
    val label: String,
    val voltage: Float,
    val progress: Float,
    val color: Color,
    val textProgress: Float,
    val textOffsetY: Float,
)

/**
 * Shows a card with a title, an info button, a clickable 260 dp chart preview, a note and a hint.
 * Tapping the chart or the info button sets the dialog flag and mode, and the dialog below is
 * composed from that state.
 */
@Composable
fun TheoreticalChargeCurveCard(
    config: BatteryConfig,
    language: String,
    modifier: Modifier = Modifier,
) {
    // Remembered across recompositions; true composes the Dialog at the end of this function, and
    // both dismiss paths set it back to false.
    val expandedChartState = remember { mutableStateOf(false) }
    var showExpandedChart by expandedChartState
    // Both click handlers set this to CURRENT_APP before opening, so the dialog always receives
    // that mode from this card.
    val expandedModeState = remember { mutableStateOf(ExpandedChartMode.CURRENT_APP) }
    var expandedMode by expandedModeState

    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = StringResources.getString("theoreticalChargeCurve", language),
                    color = Color(0xFF333333),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // The click sets the mode before the flag, so the dialog's first composition
                // already sees the chosen mode.
                IconButton(
                    onClick = {
                        expandedMode = ExpandedChartMode.CURRENT_APP
                        showExpandedChart = true
                    },
                ) {
                    TheoreticalChargeCurveExpandIcon(language = language)
                }
            }

            // The modifier order matters: background is drawn first, clickable then covers the
            // whole rounded box including the 8 dp inner padding, and padding applies only to the
            // chart inside.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(260.dp)
                    .background(Color(0xFFF8F9FA), RoundedCornerShape(8.dp))
                    .clickable {
                        expandedMode = ExpandedChartMode.CURRENT_APP
                        showExpandedChart = true
                    }
                    .padding(8.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // Uses the default isExpanded = false, so the smaller paddings, text sizes and
                // stroke widths of the canvas apply here.
                TheoreticalChargeCurveCanvas(
                    config = config,
                    language = language,
                    modifier = Modifier.fillMaxSize(),
                )
            }

            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Icon(
                    imageVector = Icons.Default.Info,
                    contentDescription = null,
                    modifier = Modifier
                        .size(14.dp)
                        .padding(top = 2.dp),
                    tint = Color(0xFF2196F3),
                )
                Text(
                    text = StringResources.getString("theoreticalCurveNote", language),
                    color = Color(0xFF666666),
                    fontSize = 11.sp,
                    lineHeight = 16.sp,
                )
            }

            Text(
                text = StringResources.getString("tapChartToExpand", language),
                color = Color(0xFF1976D2),
                fontSize = 11.sp,
            )
        }
    }

    // The dialog exists only while the flag is true; onDismissRequest (back press or outside tap)
    // and the content's close text both reset it.
    if (showExpandedChart) {
        Dialog(
            onDismissRequest = { showExpandedChart = false },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth(0.96f)
                    .fillMaxHeight(0.94f),
                shape = RoundedCornerShape(16.dp),
                color = MaterialTheme.colorScheme.surface,
            ) {
                TheoreticalChargeCurveCardContent(
                    config = config,
                    language = language,
                    showExpandedChart = expandedChartState,
                    expandedMode = expandedModeState,
                )()
            }
        }
    }
}

/**
 * Draws the theoretical charge curve with stage bands, a left voltage axis, dashed threshold
 * lines, three labelled curve points and a right-side threshold rail. All sizes are raw pixel
 * constants, chosen by isExpanded and by whether the language is exactly "en". Because they are
 * not dp, the same numbers cover a different physical size at each screen density.
 */
@Composable
private fun TheoreticalChargeCurveCanvas(
    config: BatteryConfig,
    language: String,
    modifier: Modifier = Modifier,
    isExpanded: Boolean = false,
) {
    Canvas(modifier = modifier) {
        // Only the exact code "en" counts as English; every other language gets the wider left
        // padding and larger text sizes.
        val isEnglish = language == "en"
        val width = size.width
        val height = size.height
        // Left padding holds the right-aligned axis labels, and right padding holds the threshold
        // callout text. Both are picked from a two-level if: expanded first, then language.
        val leftPadding = if (isExpanded) {
            if (isEnglish) 112f else 120f
        } else {
            if (isEnglish) 88f else 100f
        }
        val rightPadding = if (isExpanded) {
            if (isEnglish) 160f else 140f
        } else {
            if (isEnglish) 136f else 120f
        }
        val topPadding = if (isExpanded) 48f else 40f
        val bottomPadding = if (isExpanded) 72f else 64f

        // Plot width and height are not clamped, so they go negative if the canvas is smaller than
        // the paddings combined, for example a width under 224 px when not expanded and in
        // English.
        val plotWidth = width - leftPadding - rightPadding
        val plotHeight = height - topPadding - bottomPadding
        val plotRight = leftPadding + plotWidth
        val plotBottom = topPadding + plotHeight

        // Each ThresholdMarker carries the voltage for its dashed line and an anchorProgress, the
        // horizontal point (0..1 of plot width) where its rail leader line starts.
        val thresholds = mutableListOf(
            ThresholdMarker(
                label = StringResources.getString("nominalVoltageShort", language),
                voltage = config.nominalVoltage,
                color = Color(0xFF757575),
                anchorProgress = 0.08f,
            ),
            ThresholdMarker(
                label = StringResources.getString("fastReturnCompact", language),
                voltage = config.fastReturnVoltage,
                color = Color(0xFFFF9800),
                anchorProgress = 0.90f,
            ),
            ThresholdMarker(
                label = StringResources.getString("fullChargeCompact", language),
                voltage = config.fullChargeVoltage,
                color = Color(0xFF4CAF50),
                anchorProgress = 0.92f,
            ),
            ThresholdMarker(
                label = "OVP",
                voltage = config.overVoltageProtection,
                color = Color(0xFFEF5350),
                anchorProgress = 0.97f,
            ),
        )
        // Equalization is added only when positive. The same condition in allVoltages below keeps
        // the axis range consistent with the markers that are drawn.
        if (config.equalizationVoltage > 0f) {
            thresholds += ThresholdMarker(
                label = StringResources.getString("equalization", language),
                voltage = config.equalizationVoltage,
                color = Color(0xFF9C27B0),
                anchorProgress = 0.82f,
            )
        }

        // Collects every voltage that is plotted, so the axis range covers the curve points and
        // all thresholds. The list always has at least seven entries, so the min/max fallbacks
        // never apply here.
        val allVoltages = buildList {
            add(config.nominalVoltage)
            add(config.bulkChargeStartVoltage)
            add(config.fastChargeVoltage)
            add(config.floatChargeVoltage)
            add(config.fastReturnVoltage)
            add(config.fullChargeVoltage)
            add(config.overVoltageProtection)
            if (config.equalizationVoltage > 0f) add(config.equalizationVoltage)
        }
        // Adds a 0.8 V margin below and above, with the low end clamped at zero. Example: values
        // from 24.0 to 29.2 give rawLow 23.2, rawHigh 30.0 and voltageRange 6.8.
        val rawLow = max(0f, allVoltages.minOrNull()?.minus(0.8f) ?: 0f)
        val rawHigh = (allVoltages.maxOrNull() ?: 0f) + 0.8f
        // Keeps the divisor in mapY positive even when the computed span would be smaller.
        val voltageRange = (rawHigh - rawLow).coerceAtLeast(0.5f)

        // mapX turns a 0..1 stage progress into a pixel x. mapY turns a voltage into a pixel y
        // with rawHigh at the top and rawLow at the plot bottom. With the range above, 26.6 V
        // lands exactly mid-height.
        fun mapX(progress: Float): Float = leftPadding + progress * plotWidth
        fun mapY(voltage: Float): Float = topPadding + plotHeight - ((voltage - rawLow) / voltageRange) * plotHeight

        // Four stage bands split progress at 0.15, 0.45 and 0.75. The curve vertices below use the
        // same breakpoints, so each curve segment sits inside its band.
        val stageBands = listOf(
            Triple(0f, 0.15f, Color(0xFFBBDEFB)),
            Triple(0.15f, 0.45f, Color(0xFFC8E6C9)),
            Triple(0.45f, 0.75f, Color(0xFFFFECB3)),
            Triple(0.75f, 1f, Color(0xFFE1BEE7)),
        )

        // Bands are painted first so the grid, dashes and curve draw over them; the expanded view
        // uses stronger alpha.
        stageBands.forEach { (start, end, color) ->
            drawRect(
                color = color.copy(alpha = if (isExpanded) 0.46f else 0.36f),
                topLeft = Offset(mapX(start), topPadding),
                size = Size(mapX(end) - mapX(start), plotHeight),
            )
        }

        val labelSize = if (isExpanded) 31f else 27f
        // The loop runs 0..5 inclusive, giving six lines and five equal intervals from the top to
        // the bottom of the plot.
        val verticalGridLines = 5
        for (index in 0..verticalGridLines) {
            val y = topPadding + (plotHeight / verticalGridLines) * index
            drawLine(
                color = Color(0xFFE0E0E0),
                start = Offset(leftPadding, y),
                end = Offset(plotRight, y),
                strokeWidth = 1f,
            )
            // Label i is rawHigh minus i fifths of the range; with rawHigh 30.0 and range 6.8,
            // index 1 prints 28.6V. format without a Locale uses the device default, so the
            // decimal separator follows the device locale. The +8 px nudges the baseline to centre
            // the text on the line.
            drawContext.canvas.nativeCanvas.drawText(
                "%.1fV".format(rawHigh - voltageRange * index / verticalGridLines),
                leftPadding - 14f,
                y + 8f,
                textPaint(color = Color(0xFF666666), fontSize = labelSize, align = Paint.Align.RIGHT),
            )
        }

        // One 10 px on / 10 px off dash effect is created once and shared by every threshold line.
        val dashEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 10f), 0f)
        thresholds.forEach { marker ->
            val y = mapY(marker.voltage)
            drawLine(
                color = marker.color.copy(alpha = 0.45f),
                start = Offset(leftPadding, y),
                end = Offset(plotRight, y),
                strokeWidth = 2f,
                pathEffect = dashEffect,
            )
        }

        // Piecewise-linear curve: it rises from the start point to bulk start at 0.15, then to
        // fast charge at 0.45, holds flat until 0.75, moves to float at 0.81 and stays flat to the
        // right edge.
        val curvePath = Path().apply {
            moveTo(
                mapX(0f),
                mapY(config.nominalVoltage.coerceAtMost(config.bulkChargeStartVoltage - 0.4f)),
            )
            lineTo(mapX(0.15f), mapY(config.bulkChargeStartVoltage))
            lineTo(mapX(0.45f), mapY(config.fastChargeVoltage))
            lineTo(mapX(0.75f), mapY(config.fastChargeVoltage))
            lineTo(mapX(0.81f), mapY(config.floatChargeVoltage))
            lineTo(mapX(1f), mapY(config.floatChargeVoltage))
        }
        drawPath(
            path = curvePath,
            color = Color(0xFF2196F3),
            style = Stroke(width = if (isExpanded) 5f else 4f, cap = StrokeCap.Round),
        )

        // These markers sit on the curve vertices at progress 0.15, 0.45 and 0.81. textProgress
        // and textOffsetY place each label away from its dot to keep the text off the curve.
        val curveMarkers = listOf(
            CurvePointMarker(
                label = StringResources.getString("bulkStartCompact", language),
                voltage = config.bulkChargeStartVoltage,
                progress = 0.15f,
                color = Color(0xFF1976D2),
                textProgress = 0.07f,
                textOffsetY = -8f,
            ),
            CurvePointMarker(
                label = StringResources.getString("fastChargeCompact", language),
                voltage = config.fastChargeVoltage,
                progress = 0.45f,
                color = Color(0xFF1976D2),
                textProgress = 0.50f,
                textOffsetY = -34f,
            ),
            CurvePointMarker(
                label = StringResources.getString("floatChargeCompact", language),
                voltage = config.floatChargeVoltage,
                progress = 0.81f,
                color = Color(0xFF1976D2),
                textProgress = 0.93f,
                textOffsetY = -6f,
            ),
        )

        curveMarkers.forEach { marker ->
            val x = mapX(marker.progress)
            val y = mapY(marker.voltage)
            val labelX = mapX(marker.textProgress)
            // The label y follows the point's y plus the offset, clamped so the two text lines
            // stay inside the plot. The top limit leaves 26 px for the label above the baseline,
            // and the bottom limit leaves room for the voltage line.
            val labelY = (y + marker.textOffsetY).coerceIn(topPadding + 26f, plotBottom - 16f)
            // A larger white circle under a smaller coloured one gives each dot a white ring that
            // separates it from the curve.
            drawCircle(Color.White, radius = if (isExpanded) 9f else 8f, center = Offset(x, y))
            drawCircle(marker.color, radius = if (isExpanded) 5.5f else 5f, center = Offset(x, y))
            // The leader line ends 10 px above the label baseline, so it touches the text block
            // rather than running through it.
            drawLine(
                color = marker.color.copy(alpha = 0.85f),
                start = Offset(x, y),
                end = Offset(labelX, labelY - 10f),
                strokeWidth = if (isExpanded) 2f else 1.5f,
            )
            // Nested if-expressions: isExpanded picks the outer branch, then isEnglish picks the
            // size; non-English text is drawn larger.
            val textSize = if (isExpanded) if (isEnglish) 28f else 31f else if (isEnglish) 22f else 26f
            val valueSize = if (isExpanded) if (isEnglish) 26f else 29f else if (isEnglish) 21f else 25f
            drawContext.canvas.nativeCanvas.drawText(
                marker.label,
                labelX,
                labelY,
                textPaint(color = marker.color, fontSize = textSize, fakeBold = true, align = Paint.Align.CENTER),
            )
            drawContext.canvas.nativeCanvas.drawText(
                "%.1fV".format(marker.voltage),
                labelX,
                labelY + 24f,
                textPaint(color = marker.color, fontSize = valueSize, align = Paint.Align.CENTER),
            )
        }

        val labelSize2 = if (isExpanded) if (isEnglish) 24f else 26f else if (isEnglish) 20f else 22f
        val valueSize2 = if (isExpanded) if (isEnglish) 23f else 25f else if (isEnglish) 19f else 22f
        val stageSize = if (isExpanded) if (isEnglish) 24f else 28f else if (isEnglish) 20f else 24f

        // Rail labels are right-aligned at calloutLeft, so their text grows leftward from this x
        // into the right padding. The leader lines stop 10 px short of it.
        val calloutLeft = plotRight + if (isExpanded) if (isEnglish) 102f else 86f else if (isEnglish) 82f else 74f
        // Sorting by descending voltage means ascending y on screen, which the top-to-bottom push
        // in the loop relies on.
        val sortedForRail = thresholds.sortedWith(ThresholdMarkerVoltageComparator())
        val minLabelGap = if (isExpanded) 38f else 32f
        var previousLabelY = Float.NEGATIVE_INFINITY

        // Push each label below the previous one so callouts on the right never overlap.
        sortedForRail.forEach { marker ->
            val anchorY = mapY(marker.voltage)
            // The first label stays at its own line; later ones move down when needed. Example:
            // anchors at y 100 and 110 with a 32 px gap put the second label at 132.
            val labelY = if (previousLabelY == Float.NEGATIVE_INFINITY) {
                anchorY
            } else {
                max(anchorY, previousLabelY + minLabelGap)
            }.coerceAtMost(plotBottom - 8f)
            previousLabelY = labelY
            // The leader starts at the marker's anchorProgress on its dashed line and ends beside
            // its label, so a label that was pushed down still points to the right voltage.
            val anchorX = mapX(marker.anchorProgress)
            drawLine(
                color = marker.color.copy(alpha = 0.8f),
                start = Offset(anchorX, anchorY),
                end = Offset(calloutLeft - 10f, labelY),
                strokeWidth = 1.5f,
            )
            drawCircle(marker.color, radius = if (isExpanded) 4.5f else 4f, center = Offset(anchorX, anchorY))
            drawContext.canvas.nativeCanvas.drawText(
                marker.label,
                calloutLeft,
                labelY - 3f,
                textPaint(color = marker.color, fontSize = labelSize2, fakeBold = true, align = Paint.Align.RIGHT),
            )
            drawContext.canvas.nativeCanvas.drawText(
                "%.1fV".format(marker.voltage),
                calloutLeft,
                labelY + 16f,
                textPaint(color = marker.color, fontSize = valueSize2, align = Paint.Align.RIGHT),
            )
        }

        // Stage names are centred under each band: 0.075, 0.300, 0.600 and 0.875 are the midpoints
        // of the four band ranges.
        listOf(
            0.075f to "prechargeChart",
            0.300f to "bulkChart",
            0.600f to "absorptionChart",
            0.875f to "floatChart",
        ).forEach { (progress, key) ->
            drawContext.canvas.nativeCanvas.drawText(
                StringResources.getString(key, language),
                mapX(progress),
                plotBottom + 42f,
                textPaint(color = Color(0xFF333333), fontSize = stageSize, align = Paint.Align.CENTER),
            )
        }
    }
}

/**
 * Dialog-size variant of the charge-stage chart. Paddings and text sizes are in dp/sp converted
 * with toPx, so it scales with density, and the plot is clamped to at least 1 px. Curve point
 * labels are boxed by drawCallout, and threshold labels are laid out by drawThresholdRail rather
 * than by an inline loop.
 */
@Composable
internal fun ExpandedChargeStageCurveCanvas(
    config: BatteryConfig,
    language: String,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier = modifier) {
        // Each side padding is the smaller of a dp size and a fraction of the width, so narrow
        // canvases keep most of their width for the plot.
        val leftPadding = min(48.dp.toPx(), size.width * 0.13f)
        val rightPadding = min(88.dp.toPx(), size.width * 0.23f)
        val topPadding = 26.dp.toPx()
        val bottomPadding = 48.dp.toPx()

        // Clamping to 1 px keeps the plot size positive on tiny canvases, so mapX and mapY never
        // invert.
        val plotWidth = (size.width - leftPadding - rightPadding).coerceAtLeast(1f)
        val plotHeight = (size.height - topPadding - bottomPadding).coerceAtLeast(1f)
        val plotRight = leftPadding + plotWidth
        val plotBottom = topPadding + plotHeight

        val thresholds = mutableListOf(
            ThresholdMarker(
                label = StringResources.getString("nominalAxis", language),
                voltage = config.nominalVoltage,
                color = Color(0xFF777777),
                anchorProgress = 0.08f,
            ),
            ThresholdMarker(
                label = StringResources.getString("fastReturnCompact", language),
                voltage = config.fastReturnVoltage,
                color = Color(0xFFFF9800),
                anchorProgress = 0.90f,
            ),
            ThresholdMarker(
                label = StringResources.getString("fullChargeCompact", language),
                voltage = config.fullChargeVoltage,
                color = Color(0xFF43A047),
                anchorProgress = 0.92f,
            ),
            ThresholdMarker(
                label = "OVP",
                voltage = config.overVoltageProtection,
                color = Color(0xFFFF5252),
                anchorProgress = 0.97f,
            ),
        )
        if (config.equalizationVoltage > 0f) {
            thresholds += ThresholdMarker(
                label = StringResources.getString("equalizationCompact", language),
                voltage = config.equalizationVoltage,
                color = Color(0xFF8E5BD9),
                anchorProgress = 0.84f,
            )
        }

        // Non-finite voltages (NaN or infinity) are dropped so they cannot break the axis range;
        // the list can end up empty.
        val allVoltages = buildList {
            add(config.nominalVoltage)
            add(config.bulkChargeStartVoltage)
            add(config.fastChargeVoltage)
            add(config.floatChargeVoltage)
            add(config.fastReturnVoltage)
            add(config.fullChargeVoltage)
            add(config.overVoltageProtection)
            if (config.equalizationVoltage > 0f) add(config.equalizationVoltage)
        }.filter { it.isFinite() }
        val rawLow = max(0f, allVoltages.minOrNull()?.minus(0.8f) ?: 0f)
        // When no finite voltage remains, the high end falls back to rawLow + 0.5, so an empty
        // list yields rawLow 0, rawHigh 1.3 and range 1.3.
        val rawHigh = (allVoltages.maxOrNull() ?: rawLow + 0.5f) + 0.8f
        val voltageRange = (rawHigh - rawLow).coerceAtLeast(0.5f)

        fun mapX(progress: Float): Float = leftPadding + progress * plotWidth
        fun mapY(voltage: Float): Float = topPadding + plotHeight - ((voltage - rawLow) / voltageRange) * plotHeight

        // "a to b to c" builds Pair(Pair(a, b), c). The lambda destructures it into the progress
        // range and the colour, and then splits the range again.
        listOf(
            0f to 0.15f to Color(0xFFD9EEFB),
            0.15f to 0.45f to Color(0xFFDDF1E2),
            0.45f to 0.75f to Color(0xFFFFF4D3),
            0.75f to 1f to Color(0xFFF0DDF3),
        ).forEach { (range, color) ->
            val (start, end) = range
            drawRect(
                color = color,
                topLeft = Offset(mapX(start), topPadding),
                size = Size(mapX(end) - mapX(start), plotHeight),
            )
        }

        val axisTextPaint = textPaint(color = Color(0xFF5E6670), fontSize = 13.sp.toPx(), align = Paint.Align.RIGHT)
        for (index in 0..5) {
            val y = topPadding + plotHeight * index / 5f
            drawLine(
                color = Color(0xFFD9DDE1),
                start = Offset(leftPadding, y),
                end = Offset(plotRight, y),
                strokeWidth = 1.dp.toPx(),
            )
            drawContext.canvas.nativeCanvas.drawText(
                "%.1fV".format(Locale.US, rawHigh - voltageRange * index / 5f),
                leftPadding - 7.dp.toPx(),
                y + 5.dp.toPx(),
                axisTextPaint,
            )
        }

        // Thin vertical lines mark the same stage boundaries as the band edges.
        listOf(0.15f, 0.45f, 0.75f).forEach { progress ->
            val x = mapX(progress)
            drawLine(
                color = Color(0xFFE2E5E8),
                start = Offset(x, topPadding),
                end = Offset(x, plotBottom),
                strokeWidth = 1.dp.toPx(),
            )
        }

        val dashEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 6.dp.toPx()), 0f)
        thresholds.forEach { marker ->
            val y = mapY(marker.voltage)
            drawLine(
                color = marker.color.copy(alpha = 0.48f),
                start = Offset(leftPadding, y),
                end = Offset(plotRight, y),
                strokeWidth = 1.2f.dp.toPx(),
                pathEffect = dashEffect,
            )
        }

        // The curve vertices are stored so the path and the callouts share exact coordinates, and
        // each callout's leader line lands on its vertex.
        val bulkAnchor = Offset(mapX(0.15f), mapY(config.bulkChargeStartVoltage))
        val fastAnchor = Offset(mapX(0.45f), mapY(config.fastChargeVoltage))
        val floatAnchor = Offset(mapX(0.81f), mapY(config.floatChargeVoltage))
        val curvePath = Path().apply {
            // min here does the same job as coerceAtMost in the compact canvas: the curve starts
            // at most 0.4 V below bulk start.
            moveTo(
                mapX(0f),
                mapY(min(config.nominalVoltage, config.bulkChargeStartVoltage - 0.4f)),
            )
            lineTo(bulkAnchor.x, bulkAnchor.y)
            lineTo(fastAnchor.x, fastAnchor.y)
            lineTo(mapX(0.75f), mapY(config.fastChargeVoltage))
            lineTo(floatAnchor.x, floatAnchor.y)
            lineTo(mapX(1f), mapY(config.floatChargeVoltage))
        }
        drawPath(
            path = curvePath,
            color = Color(0xFF2196F3),
            style = Stroke(width = 4.dp.toPx(), cap = StrokeCap.Round),
        )

        // Each callout is asked to sit above its anchor and somewhat to the right. drawCallout
        // clamps the box into the plot bounds given here, so these positions are only preferred
        // spots.
        drawCallout(
            left = leftPadding,
            right = plotRight,
            top = topPadding,
            bottom = plotBottom,
            anchor = bulkAnchor,
            label = StringResources.getString("bulkStartCompact", language),
            voltage = config.bulkChargeStartVoltage,
            labelPosition = Offset(mapX(0.17f), bulkAnchor.y - 48.dp.toPx()),
        )
        drawCallout(
            left = leftPadding,
            right = plotRight,
            top = topPadding,
            bottom = plotBottom,
            anchor = fastAnchor,
            label = StringResources.getString("fastChargeCompact", language),
            voltage = config.fastChargeVoltage,
            labelPosition = Offset(mapX(0.60f), fastAnchor.y - 34.dp.toPx()),
        )
        drawCallout(
            left = leftPadding,
            right = plotRight,
            top = topPadding,
            bottom = plotBottom,
            anchor = floatAnchor,
            label = StringResources.getString("floatChargeCompact", language),
            voltage = config.floatChargeVoltage,
            labelPosition = Offset(mapX(0.90f), floatAnchor.y - 22.dp.toPx()),
        )
        // The rail sits 9 dp right of the plot. mapX and mapY are passed as the same mappings bound
        // to this plot, so anchorProgress 0..1 maps straight to the stage axis.
        drawThresholdRail(
            thresholds = thresholds,
            mapY = ExpandedChargeStageMapY(topPadding, plotHeight, rawLow, voltageRange),
            mapX = ExpandedChargeStageMapX(leftPadding, plotWidth),
            railX = plotRight + 9.dp.toPx(),
            top = topPadding,
            bottom = plotBottom,
            language = language,
        )

        // One bold paint is shared by all four stage labels, placed 28 dp below the plot at the
        // band midpoints.
        val stagePaint = textPaint(color = Color(0xFF343A40), fontSize = 13.sp.toPx(), fakeBold = true, align = Paint.Align.CENTER)
        listOf(
            0.075f to "prechargeChart",
            0.300f to "bulkChart",
            0.600f to "absorptionChart",
            0.875f to "floatChart",
        ).forEach { (progress, key) ->
            drawContext.canvas.nativeCanvas.drawText(
                StringResources.getString(key, language),
                mapX(progress),
                plotBottom + 28.dp.toPx(),
                stagePaint,
            )
        }
    }
}

/**
 * Draws a rounded white label box with a blue border, two centred text lines and a leader line to
 * a dot at the anchor. Draw order is line, box fill, box border, text, then dot, so the dot and
 * text sit above the line.
 */
private fun DrawScope.drawCallout(
    left: Float,
    right: Float,
    top: Float,
    bottom: Float,
    anchor: Offset,
    label: String,
    voltage: Float,
    labelPosition: Offset,
) {
    val color = Color(0xFF1976D2)
    val labelPaint = textPaint(color = color, fontSize = 14.sp.toPx(), fakeBold = true, align = Paint.Align.CENTER)
    val voltagePaint = textPaint(color = color, fontSize = 12.sp.toPx(), align = Paint.Align.CENTER)
    val voltageText = "%.1fV".format(Locale.US, voltage)
    // The box is as wide as the wider of the two text lines plus 20 dp of padding. Its height is
    // fixed at 48 dp.
    val boxWidth = max(labelPaint.measureText(label), voltagePaint.measureText(voltageText)) + 20.dp.toPx()
    val boxHeight = 48.dp.toPx()
    // Keep the callout box fully inside the plot area.
    val centeredX = labelPosition.x.coerceIn(left + boxWidth / 2 + 2.dp.toPx(), right - boxWidth / 2 - 2.dp.toPx())
    // coerceIn keeps a 2 dp margin from the plot edge; it needs the plot to be at least as wide
    // and tall as the box plus margins, otherwise its bounds cross.
    val centeredY = labelPosition.y.coerceIn(top + boxHeight / 2 + 2.dp.toPx(), bottom - boxHeight / 2 - 2.dp.toPx())
    val topLeft = Offset(centeredX - boxWidth / 2, centeredY - boxHeight / 2)
    // The leader line ends at the middle of the box edge that faces the anchor. A box above the
    // anchor (smaller y) uses its bottom edge, and a box below uses its top edge.
    val labelLineTarget = Offset(
        centeredX,
        centeredY + if (centeredY < anchor.y) boxHeight / 2 else -boxHeight / 2,
    )

    drawLine(
        color = color.copy(alpha = 0.75f),
        start = anchor,
        end = labelLineTarget,
        strokeWidth = 1.4f.dp.toPx(),
    )
    // The fill is nearly opaque white so grid and dashes behind the box are almost hidden, then
    // the border is stroked on top with the same geometry.
    drawRoundRect(
        color = Color.White.copy(alpha = 0.96f),
        topLeft = topLeft,
        size = Size(boxWidth, boxHeight),
        cornerRadius = CornerRadius(9.dp.toPx(), 9.dp.toPx()),
    )
    drawRoundRect(
        color = Color(0xFFB7D9F5),
        topLeft = topLeft,
        size = Size(boxWidth, boxHeight),
        cornerRadius = CornerRadius(9.dp.toPx(), 9.dp.toPx()),
        style = Stroke(width = 1.dp.toPx()),
    )
    drawContext.canvas.nativeCanvas.drawText(
        label,
        centeredX,
        centeredY - 2.dp.toPx(),
        labelPaint,
    )
    drawContext.canvas.nativeCanvas.drawText(
        voltageText,
        centeredX,
        centeredY + 15.dp.toPx(),
        voltagePaint,
    )
    drawCircle(Color.White, radius = 6.dp.toPx(), center = anchor)
    drawCircle(color, radius = 4.dp.toPx(), center = anchor)
}

/**
 * Shows a titled grid of the six SOC percentages with the voltage the SOC curve gives at each,
 * then a legend line. The 10 entry gets an orange-toned style to match the anchor dot in
 * SocCurveCanvas.
 */
@Composable
internal fun SocVoltageSummary(
    config: BatteryConfig,
    language: String,
) {
    // Keyed on config, so the curve is rebuilt only when the config is not equal to the previous
    // one, not on every recomposition.
    val curve = remember(config) { BatterySocCurve.from(config) }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            text = StringResources.getString("socVoltageSummary", language),
            color = Color(0xFF626A74),
            fontSize = 12.sp,
        )
        socDisplayPercentages.chunked(3).forEach { rowItems ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // weight(1f) gives each tile an equal share of its row, so both rows of three line
                // up in columns.
                rowItems.forEach { soc ->
                    val isAnchor = soc == 10f
                    val accent = if (isAnchor) Color(0xFFB85816) else Color(0xFF654DB0)
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .background(
                                if (isAnchor) Color(0xFFFFF5EB) else Color(0xFFFAF8FF),
                                RoundedCornerShape(9.dp),
                            )
                            .border(
                                1.dp,
                                if (isAnchor) Color(0xFFEFB98E) else Color(0xFFE6E0F2),
                                RoundedCornerShape(9.dp),
                            )
                            .padding(horizontal = 4.dp, vertical = 6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            text = "${soc.toInt()}%",
                            color = accent,
                            fontSize = 12.sp,
                        )
                        // Three decimals with Locale.US keep a dot separator. maxLines and
                        // softWrap=false keep the value on one line inside narrow tiles.
                        Text(
                            text = String.format(Locale.US, "%.3fV", curve.voltageAt(soc)),
                            color = accent,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            softWrap = false,
                        )
                    }
                }
            }
        }
        Text(
            text = StringResources.getString("socPointLegend", language),
            color = Color(0xFF626A74),
            fontSize = 11.sp,
            lineHeight = 14.sp,
        )
    }
}

/**
 * Plots the SOC-to-voltage curve over a 0–100 SOC axis, with horizontal voltage grid lines, a
 * shaded 0–10% strip, dashed thresholds, guide lines and dots at the display percentages, and the
 * threshold rail. The curve is remembered per config and shared by the points, dots and axis
 * range.
 */
@Composable
internal fun SocCurveCanvas(
    config: BatteryConfig,
    language: String,
    modifier: Modifier = Modifier,
) {
    val curve = remember(config) { BatterySocCurve.from(config) }
    Canvas(modifier = modifier) {
        val leftPadding = min(48.dp.toPx(), size.width * 0.13f)
        val rightPadding = min(88.dp.toPx(), size.width * 0.23f)
        val topPadding = 32.dp.toPx()
        val bottomPadding = 66.dp.toPx()

        val plotWidth = (size.width - leftPadding - rightPadding).coerceAtLeast(1f)
        val plotHeight = (size.height - topPadding - bottomPadding).coerceAtLeast(1f)
        val plotRight = leftPadding + plotWidth
        val plotBottom = topPadding + plotHeight

        // Every anchorProgress here is 1, so after the rail's scaling all leader lines start at
        // SOC 100, the right edge of the plot.
        val thresholds = mutableListOf(
            ThresholdMarker("BS", config.bulkChargeStartVoltage, Color(0xFF1976D2), 1f),
            ThresholdMarker(StringResources.getString("nominalAxis", language), config.nominalVoltage, Color(0xFF777777), 1f),
            ThresholdMarker("FR", config.fastReturnVoltage, Color(0xFFFF9800), 1f),
            ThresholdMarker(StringResources.getString("floatChargeCompact", language), config.floatChargeVoltage, Color(0xFF2FA653), 1f),
            ThresholdMarker(StringResources.getString("fullChargeCompact", language), config.fullChargeVoltage, Color(0xFF43A047), 1f),
            ThresholdMarker("OVP", config.overVoltageProtection, Color(0xFFFF5252), 1f),
        )
        if (config.equalizationVoltage > 0f) {
            thresholds += ThresholdMarker(
                label = StringResources.getString("equalizationCompact", language),
                voltage = config.equalizationVoltage,
                color = Color(0xFF8E5BD9),
                anchorProgress = 1f,
            )
        }

        // The axis range covers both the curve points and all thresholds, so no line or point
        // falls outside the plot.
        val allVoltages = curve.points.map { it.voltage } + thresholds.map { it.voltage }
        val finiteVoltages = allVoltages.filter { it.isFinite() }
        val rawLow = max(0f, finiteVoltages.minOrNull()?.minus(0.8f) ?: 0f)
        val rawHigh = (finiteVoltages.maxOrNull() ?: rawLow + 0.5f) + 0.8f
        val voltageRange = (rawHigh - rawLow).coerceAtLeast(0.5f)

        // SOC is clamped to 0..100 before mapping, so out-of-range points are drawn on the plot
        // edge. Example: SOC 50 on a 400 px plot is 200 px from the left.
        fun mapX(soc: Float): Float = leftPadding + soc.coerceIn(0f, 100f) / 100f * plotWidth
        fun mapY(voltage: Float): Float =
            topPadding + plotHeight - ((voltage - rawLow) / voltageRange) * plotHeight

        // The strip runs from the left edge to the 10% x position. Its width is clamped at zero so
        // Size never goes negative.
        val tenPercentX = mapX(10f)
        drawRect(
            color = Color(0xFFFF7A21).copy(alpha = 0.07f),
            topLeft = Offset(leftPadding, topPadding),
            size = Size((tenPercentX - leftPadding).coerceAtLeast(0f), plotHeight),
        )

        val yAxisPaint = textPaint(
            color = Color(0xFF5E6670),
            fontSize = 13.sp.toPx(),
            align = Paint.Align.RIGHT,
        )
        for (index in 0..5) {
            val y = topPadding + plotHeight * index / 5f
            drawLine(
                color = Color(0xFFD9DDE1),
                start = Offset(leftPadding, y),
                end = Offset(plotRight, y),
                strokeWidth = 1.dp.toPx(),
            )
            drawContext.canvas.nativeCanvas.drawText(
                "%.1fV".format(Locale.US, rawHigh - voltageRange * index / 5f),
                leftPadding - 7.dp.toPx(),
                y + 5.dp.toPx(),
                yAxisPaint,
            )
        }

        val progressPaint = textPaint(
            color = Color(0xFF343A40),
            fontSize = 13.sp.toPx(),
            fakeBold = true,
            align = Paint.Align.CENTER,
        )
        // Gridlines and labels at 0, 20, 40, 60, 80 and 100 percent; step 20 on the closed range
        // includes 100.
        for (progress in 0..100 step 20) {
            val x = mapX(progress.toFloat())
            drawLine(
                color = Color(0xFFE1E4E7),
                start = Offset(x, topPadding),
                end = Offset(x, plotBottom),
                strokeWidth = 1.dp.toPx(),
            )
            drawContext.canvas.nativeCanvas.drawText(
                "$progress%",
                x,
                plotBottom + 26.dp.toPx(),
                progressPaint,
            )
        }
        drawContext.canvas.nativeCanvas.drawText(
            "BCV",
            leftPadding,
            topPadding - 10.dp.toPx(),
            textPaint(color = Color(0xFF68717A), fontSize = 12.sp.toPx(), fakeBold = true),
        )

        val dashEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 6.dp.toPx()), 0f)
        thresholds.forEach { marker ->
            val y = mapY(marker.voltage)
            drawLine(
                color = marker.color.copy(alpha = 0.48f),
                start = Offset(leftPadding, y),
                end = Offset(plotRight, y),
                strokeWidth = 1.2f.dp.toPx(),
                pathEffect = dashEffect,
            )
        }

        val curveColor = Color(0xFF7650D8)
        val anchorColor = Color(0xFFF47721)
        // A path needs a start and at least one lineTo, so the curve is skipped when there are
        // fewer than two points.
        if (curve.points.size >= 2) {
            val curvePath = Path().apply {
                moveTo(mapX(curve.points.first().soc), mapY(curve.points.first().voltage))
                curve.points.drop(1).forEach { point ->
                    lineTo(mapX(point.soc), mapY(point.voltage))
                }
            }
            drawPath(
                path = curvePath,
                color = curveColor,
                style = Stroke(width = 3.5f.dp.toPx(), cap = StrokeCap.Round),
            )
        }

        val guideColor = curveColor.copy(alpha = 0.48f)
        val guideEffect = PathEffect.dashPathEffect(floatArrayOf(5.dp.toPx(), 5.dp.toPx()), 0f)
        // For each display SOC the voltage comes from curve.voltageAt, which is the same value the
        // summary grid prints. The dashed guide starts 4 dp below the dot so it does not cover it.
        socDisplayPercentages.forEach { soc ->
            val voltage = curve.voltageAt(soc)
            val x = mapX(soc)
            val y = mapY(voltage)
            drawLine(
                color = guideColor,
                start = Offset(x, y + 4.dp.toPx()),
                end = Offset(x, plotBottom),
                strokeWidth = 1.2f.dp.toPx(),
                pathEffect = guideEffect,
            )
            val isAnchor = soc == 10f
            // The anchor dot is larger and orange. The white circle 1.2 dp wider behind each dot
            // forms a ring, and only the anchor gets a text label beside it.
            val radius = if (isAnchor) 4.5f.dp.toPx() else 3.dp.toPx()
            drawCircle(Color.White, radius = radius + 1.2f.dp.toPx(), center = Offset(x, y))
            drawCircle(if (isAnchor) anchorColor else curveColor, radius = radius, center = Offset(x, y))
            if (isAnchor) {
                drawContext.canvas.nativeCanvas.drawText(
                    "10%",
                    x + 8.dp.toPx(),
                    y - 12.dp.toPx(),
                    textPaint(color = anchorColor, fontSize = 12.sp.toPx(), fakeBold = true),
                )
            }
        }

        // Threshold anchors use a 0..1 progress, so scale it to the 0..100 SOC axis.
        drawThresholdRail(
            thresholds = thresholds,
            mapY = SocCurveMapY(topPadding, plotHeight, rawLow, voltageRange),
            mapX = { progress -> mapX(progress * 100f) },
            railX = plotRight + 9.dp.toPx(),
            top = topPadding,
            bottom = plotBottom,
            language = language,
        )

        // The axis title is centred under the plot, below the percentage labels, at 52 dp under
        // the plot bottom.
        drawContext.canvas.nativeCanvas.drawText(
            StringResources.getString("socAxisTitle", language),
            leftPadding + plotWidth / 2f,
            plotBottom + 52.dp.toPx(),
            textPaint(color = curveColor, fontSize = 14.sp.toPx(), fakeBold = true, align = Paint.Align.CENTER),
        )
    }
}

/**
 * Builds a fresh anti-aliased Android Paint for native text drawing. fontSize is taken as pixels
 * as given, so callers convert sp with toPx where they want density scaling.
 */
private fun textPaint(
    color: Color,
    fontSize: Float,
    fakeBold: Boolean = false,
    align: Paint.Align = Paint.Align.LEFT,
): Paint = Paint().apply {
    this.color = color.toArgb()
    this.textSize = fontSize
    this.textAlign = align
    this.isFakeBoldText = fakeBold
    this.isAntiAlias = true
}

// Spreads sorted label positions so neighbours keep at least the gap while staying within [top, bottom].
private fun packedLabelYs(
    rawYs: List<Float>,
    top: Float,
    bottom: Float,
    gap: Float,
): List<Float> {
    // Empty input gives an empty result, and a single label is only clamped into [top, bottom].
    if (rawYs.isEmpty()) return emptyList()
    if (rawYs.size == 1) return listOf(rawYs.first().coerceIn(top, bottom))

    // The gap shrinks when the labels cannot all fit. Example: 7 labels over a 180 px span give
    // 180 / 6 = 30, so 30 is used instead of a requested 36.
    val minimumGap = min(gap, (bottom - top) / (rawYs.size - 1).coerceAtLeast(1))
    val packed = rawYs.map { it.coerceIn(top, bottom) }.toMutableList()

    // The forward pass pushes each label down to at least the gap below the previous one. With
    // input [380, 390, 395], gap 36 and bottom 400 it gives [380, 416, 452].
    for (index in 1 until packed.size) {
        packed[index] = max(packed[index], packed[index - 1] + minimumGap)
    }
    // If the last label ends past bottom, the whole column moves up by the overflow: [380, 416,
    // 452] shifted by 52 becomes [328, 364, 400].
    if (packed.last() > bottom) {
        val shift = packed.last() - bottom
        for (index in packed.indices) packed[index] -= shift
    }
    // The backward pass pulls earlier labels up where the shift or clamping left them closer than
    // the gap to the label below.
    for (index in packed.lastIndex - 1 downTo 0) {
        packed[index] = min(packed[index], packed[index + 1] - minimumGap)
    }
    // If the first label now sits above top, the whole column moves down by the difference,
    // keeping all spacing intact.
    if (packed.first() < top) {
        val shift = top - packed.first()
        for (index in packed.indices) packed[index] += shift
    }
    return packed
}

/**
 * Draws the threshold labels in a column at railX. Each label has a leader line from its anchor
 * point on the dashed threshold line and a small dot at that anchor. Positions come from
 * packedLabelYs, using 12 dp margins and a 36 dp preferred gap.
 */
private fun DrawScope.drawThresholdRail(
    thresholds: List<ThresholdMarker>,
    mapY: (Float) -> Float,
    mapX: (Float) -> Float,
    railX: Float,
    top: Float,
    bottom: Float,
    language: String,
) {
    // Sorting by pixel y (top to bottom) gives the ascending order packedLabelYs expects.
    // sortedThresholds, rawYs and labelYs then share indices.
    val sortedThresholds = thresholds.sortedBy { mapY(it.voltage) }
    val rawYs = sortedThresholds.map { mapY(it.voltage) }
    val labelYs = packedLabelYs(rawYs, top + 12.dp.toPx(), bottom - 12.dp.toPx(), 36.dp.toPx())
    // Labels are 12 sp for "en" or "vi" and 13 sp otherwise. Both paints are created once, and
    // their colour is reset per marker before each draw.
    val labelPaint = Paint().apply {
        textSize = if (language == "en" || language == "vi") 12.sp.toPx() else 13.sp.toPx()
        textAlign = Paint.Align.LEFT
        isFakeBoldText = true
        isAntiAlias = true
    }
    val voltagePaint = Paint().apply {
        textSize = 11.sp.toPx()
        textAlign = Paint.Align.LEFT
        isAntiAlias = true
    }

    sortedThresholds.forEachIndexed { index, marker ->
        val rawY = rawYs[index]
        val labelY = labelYs[index]
        // anchorProgress is clamped to 0..1 before the caller's mapX. In SocCurveCanvas that
        // lambda scales it to SOC, so 1 maps to 100%.
        val anchorX = mapX(marker.anchorProgress.coerceIn(0f, 1f))
        val lineEndX = railX - 4.dp.toPx()
        // The line runs from the true voltage height at the anchor to the packed label height, so
        // a moved label still points to its threshold.
        drawLine(
            color = marker.color.copy(alpha = 0.82f),
            start = Offset(anchorX, rawY),
            end = Offset(lineEndX, labelY),
            strokeWidth = 1.2f.dp.toPx(),
        )
        drawCircle(marker.color, radius = 2.2f.dp.toPx(), center = Offset(anchorX, rawY))
        labelPaint.color = marker.color.toArgb()
        drawContext.canvas.nativeCanvas.drawText(marker.label, railX, labelY - 2.dp.toPx(), labelPaint)
        voltagePaint.color = marker.color.toArgb()
        drawContext.canvas.nativeCanvas.drawText(
            "%.1fV".format(Locale.US, marker.voltage),
            railX,
            labelY + 13.dp.toPx(),
            voltagePaint,
        )
    }
}
