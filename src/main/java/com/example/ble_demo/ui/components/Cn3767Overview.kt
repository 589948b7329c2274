/*
 * Shows a two-card explainer for charging a 12 V battery. The first card is a gradient summary of
 * fixed voltages and localized text. The second holds a drawn voltage curve above a tappable
 * four-stage list. The only state is selectedStage. Tapping a stage row writes it, and the
 * recomposition moves the highlighted band in Cn3767VoltageCurve, the row colors and the
 * explanation box together. All words go through label with the caller's language, while voltages
 * are fixed literals. The curve's text is painted by drawLabel through the native Android canvas
 * with one shared Paint.
 */
package com.example.ble_demo.ui.components

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun Cn3767Overview(language: String) {
    // Index of the chosen stage, 0..3, starting on the second stage. rememberSaveable keeps it
    // across activity recreation. It is only ever set from stageTitles.indices, which keeps every
    // stageX[selectedStage] lookup below in range.
    var selectedStage by rememberSaveable { mutableIntStateOf(1) }
    // The four key lists are parallel and indexed by stage. They must stay the same length and
    // order as each other and as the four bands drawn by repeat(4) in the curve. A shorter list
    // would make the row loop or the explanation box throw on indexing.
    val stageTitles = listOf(
        "simpleStageRecovery",
        "simpleStageCharge",
        "simpleStageNearFull",
        "simpleStageMaintain",
    )
    val stageVoltages = listOf(
        "simpleVoltageLow",
        "simpleVoltageRising",
        "simpleVoltageHold",
        "simpleVoltageMaintain",
    )
    val stageCurrents = listOf(
        "simpleCurrentLow",
        "simpleCurrentTarget",
        "simpleCurrentFalling",
        "simpleCurrentDemand",
    )
    val stageDetails = listOf(
        "simpleDetailRecovery",
        "simpleDetailCharge",
        "simpleDetailNearFull",
        "simpleDetailMaintain",
    )

    // The gradient background comes before the padding in the modifier chain, so it fills the
    // whole card including the 18 dp inset.
    Card(shape = RoundedCornerShape(22.dp)) {
        Column(
            Modifier
                .fillMaxWidth()
                .background(
                    Brush.linearGradient(
                        listOf(Color(0xFF173C53), Color(0xFF235B6A)),
                    ),
                )
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                label(language, "simpleMpptTitle"),
                color = Color.White,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
            )
            Column {
                Text("12 V", color = Color.White, style = MaterialTheme.typography.headlineLarge)
                Text(
                    label(language, "simpleLeadAcid"),
                    color = Color(0xFFC3DCE4),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Text(
                label(language, "simpleChargeIntro"),
                color = Color(0xFFD1E5E9),
                style = MaterialTheme.typography.bodySmall,
            )
            HorizontalDivider(color = Color.White.copy(alpha = 0.12f))
            // Each pair is (label key, shown value). The key is translated at display time. The
            // value is shown as given, so the first one is already translated here while the other
            // two are fixed voltage strings.
            listOf(
                "simpleCurrentLabel" to label(language, "simpleCurrentTarget"),
                "simpleTargetLabel" to "14.80 V",
                "simpleMaintainLabel" to "13.55 V",
            ).forEach { (labelKey, value) ->
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Weight 1f makes the label take all free width, which pushes the value text
                    // to the row's right edge.
                    Text(
                        label(language, labelKey),
                        modifier = Modifier.weight(1f),
                        color = Color(0xFFC3DCE4),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text(
                        value,
                        color = Color.White,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
            }
            // A translucent white panel lets the card's gradient show through behind the three
            // text lines.
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(Color.White.copy(alpha = 0.07f), RoundedCornerShape(12.dp))
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    label(language, "simpleMpptHeading"),
                    color = Color(0xFFA9E3CC),
                    style = MaterialTheme.typography.labelLarge,
                )
                Text(
                    label(language, "simpleMpptBody"),
                    color = Color(0xFFD1E5E9),
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    label(language, "simpleMpptMethod"),
                    color = Color(0xFFA8C7D0),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Text(
                label(language, "simpleReference"),
                color = Color(0xFFA8C7D0),
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }

    Card(
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                label(language, "simpleCurveTitle"),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge,
            )
            Text(
                label(language, "simpleCurveSubtitle"),
                color = Color(0xFF627E90),
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                label(language, "simpleTheory"),
                color = Color(0xFF627E90),
                style = MaterialTheme.typography.labelMedium,
            )
            // The curve gets the same selectedStage as the list, so its highlighted band always
            // matches the highlighted row.
            Cn3767VoltageCurve(selectedStage)
            Text(
                label(language, "simpleProcessAxis"),
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xFF748A98),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.labelSmall,
            )
            // Rows are built from stageTitles.indices. Clicking a row writes its index into
            // selectedStage, and the next composition recolors every row and refreshes the
            // explanation box.
            stageTitles.indices.forEach { index ->
                val selected = selectedStage == index
                // The selected semantics property lets accessibility services report which stage
                // row is current. mergeDescendants = false leaves the row's texts as separate
                // nodes.
                Surface(
                    onClick = { selectedStage = index },
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics(mergeDescendants = false) { this.selected = selected },
                    shape = RoundedCornerShape(10.dp),
                    color = if (selected) Color(0xFFEDF7FB) else Color.White,
                ) {
                    Row(
                        Modifier.padding(horizontal = 8.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // RoundedCornerShape(50) means 50 percent corners, which makes a
                        // pill-shaped badge. The badge shows the 1-based stage number, for example
                        // "2" for index 1.
                        Surface(
                            shape = RoundedCornerShape(50),
                            color = if (selected) Color(0xFF2785B6) else Color(0xFFF0F5F8),
                        ) {
                            Text(
                                "${index + 1}",
                                Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                                color = if (selected) Color.White else Color(0xFF6D8797),
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                        Column(
                            Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            Text(
                                label(language, stageTitles[index]),
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            Text(
                                label(language, stageVoltages[index]),
                                color = Color(0xFF708B9B),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // After the badge, the free width is split 1 : 0.48 between the title
                        // column and this text, so the current text gets about 0.48/1.48, roughly
                        // a third.
                        Text(
                            label(language, stageCurrents[index]),
                            modifier = Modifier.weight(0.48f),
                            color = Color(0xFF477389),
                            textAlign = TextAlign.End,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(Color(0xFFF3F7FA), RoundedCornerShape(12.dp))
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                // Joins two lookups with a middle dot: the fixed heading followed by the selected
                // stage's title.
                Text(
                    "${label(language, "simpleStageExplanation")} · ${label(language, stageTitles[selectedStage])}",
                    style = MaterialTheme.typography.labelLarge,
                )
                Text(
                    label(language, stageDetails[selectedStage]),
                    color = Color(0xFF627E90),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Text(
                label(language, "simpleCurveNote"),
                color = Color(0xFF748A98),
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * A thin wrapper whose parameter order, language then key, is the reverse of
 * StringResources.getString(key, language).
 */
private fun label(language: String, key: String): String =
    StringResources.getString(key, language)

/** The same lookup under the name Cn3767OverviewItem uses. */
internal fun cn3767OverviewLabel(language: String, key: String): String = label(language, key)

/**
 * Draws a 220 dp chart of voltage against charging progress. It has four equal stage bands, with
 * the band at selectedStage tinted. It adds gridlines every 2 V from 8 to 16, a fixed curve with a
 * gradient fill under it, and three marked points with voltage labels. Any selectedStage outside
 * 0..3 simply leaves every band untinted.
 */
@Composable
fun Cn3767VoltageCurve(selectedStage: Int) {
    val blue = Color(0xFF227FB8)
    Canvas(
        Modifier
            .fillMaxWidth()
            .height(220.dp),
    ) {
        // Margins reserve room for the text: 28 dp on the left for the voltage labels, 28 dp at
        // the bottom for the stage numbers, and 25 dp at the top for the "V" unit.
        val left = 28.dp.toPx()
        val right = size.width - 8.dp.toPx()
        val top = 25.dp.toPx()
        val bottom = size.height - 28.dp.toPx()
        // A Paint is created on each draw pass. Every drawLabel call overwrites its color and
        // alignment, so one instance serves all the text. For example, y(16f) equals top, y(8f)
        // equals bottom, and y(12f) falls midway between them.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 11.dp.toPx() }
        // Maps a 0..1 progress fraction onto the plot width.
        fun x(value: Float) = left + value * (right - left)
        // Maps a voltage in the 8..16 V range onto the plot height.
        fun y(value: Float) = bottom - ((value - 8f) / 8f) * (bottom - top)

        // Four equal-width stage bands, the selected one highlighted.
        repeat(4) { index ->
            drawRect(
                if (index == selectedStage) Color(0xFFDDF1F4) else Color(0xFFF4F9FC),
                Offset(x(index / 4f), top),
                Size((right - left) / 4f, bottom - top),
            )
            // Each stage number is centered in its band. For index 1 the center is x((1 + 0.5) /
            // 4) = x(0.375), and the baseline sits 19 dp below the plot.
            drawLabel(
                native = this,
                paint = paint,
                text = "${index + 1}",
                x = x((index + 0.5f) / 4f),
                y = bottom + 19.dp.toPx(),
                color = Color(0xFF698799),
                align = Paint.Align.CENTER,
            )
        }
        // The loop yields 8, 10, 12, 14 and 16, so the outer lines lie exactly on the plot's
        // bottom and top edges. The +4 dp baseline offset on the labels roughly centers the digits
        // on each line.
        for (volt in 8..16 step 2) {
            drawLine(
                Color(0xFFE1EBF2),
                Offset(left, y(volt.toFloat())),
                Offset(right, y(volt.toFloat())),
                strokeWidth = 1.dp.toPx(),
            )
            drawLabel(
                native = this,
                paint = paint,
                text = "$volt",
                x = left - 6.dp.toPx(),
                y = y(volt.toFloat()) + 4.dp.toPx(),
                color = Color(0xFF8196A3),
                align = Paint.Align.RIGHT,
            )
        }
        // The unit letter is drawn left-aligned at the plot's left edge, 10 dp above the top line.
        drawLabel(this, paint, "V", left, top - 10.dp.toPx(), Color(0xFF698799), Paint.Align.LEFT)

        // The curve is built in progress fraction and volts, and its segments line up with the
        // 0.25-wide bands. It rises from 9 V to 11.1 V by 0.25 and reaches 14.8 V at 0.50. It
        // holds flat until 0.75, then drops to 13.55 V by 0.80 and stays flat to the end. The 0.77
        // control points repeat the endpoint voltages, which turns the drop into a short S-shaped
        // step.
        val curve = Path().apply {
            moveTo(x(0f), y(9f))
            cubicTo(x(0.07f), y(9.6f), x(0.17f), y(10.3f), x(0.25f), y(11.1f))
            cubicTo(x(0.34f), y(12.0f), x(0.41f), y(14.2f), x(0.50f), y(14.8f))
            lineTo(x(0.75f), y(14.8f))
            cubicTo(x(0.77f), y(14.8f), x(0.77f), y(13.55f), x(0.80f), y(13.55f))
            lineTo(x(1.00f), y(13.55f))
        }
        // The fill copies the curve and closes it along the plot bottom. Because the curve ends at
        // x(1f) == right, the first lineTo falls straight down. The gradient fades from 14 percent
        // blue at top to transparent at bottom.
        drawPath(
            Path().apply {
                addPath(curve)
                lineTo(right, bottom)
                lineTo(left, bottom)
                close()
            },
            brush = Brush.verticalGradient(
                listOf(blue.copy(alpha = 0.14f), Color.Transparent),
                startY = top,
                endY = bottom,
            ),
        )
        // The stroke is drawn after the fill so the line stays on top of the shaded area.
        drawPath(curve, blue, style = Stroke(2.5f.dp.toPx()))
        // Each marker is a white disc under a blue ring of the same radius, which reads as a
        // hollow dot over the line. At 0.62 and 0.91 the curve is flat at 14.8 V and 13.55 V, and
        // 0.25 is a segment endpoint at 11.1 V, so every dot sits exactly on the curve.
        listOf(0.25f to 11.1f, 0.62f to 14.8f, 0.91f to 13.55f).forEach { (px, value) ->
            drawCircle(Color.White, 3.5f.dp.toPx(), Offset(x(px), y(value)))
            drawCircle(
                blue,
                3.5f.dp.toPx(),
                Offset(x(px), y(value)),
                style = Stroke(1.5f.dp.toPx()),
            )
        }
        // The first two labels are centered 12 dp above their dots. The 13.55 V label is instead
        // right-aligned at the plot's right edge, 20 dp below its line.
        drawLabel(this, paint, "11.10 V", x(0.25f), y(11.1f) - 12.dp.toPx(), blue, Paint.Align.CENTER)
        drawLabel(this, paint, "14.80 V", x(0.62f), y(14.8f) - 12.dp.toPx(), blue, Paint.Align.CENTER)
        drawLabel(this, paint, "13.55 V", right, y(13.55f) + 20.dp.toPx(), blue, Paint.Align.RIGHT)
    }
}

/**
 * Sets the shared paint's color and alignment on every call, so no caller needs to reset them. It
 * then draws the text with y as the baseline, as Android's Canvas.drawText does.
 */
private fun drawLabel(
    native: DrawScope,
    paint: Paint,
    text: String,
    x: Float,
    y: Float,
    color: Color,
    align: Paint.Align,
) {
    paint.color = color.toArgb()
    paint.textAlign = align
    // drawIntoCanvas exposes the Compose canvas behind this DrawScope, and nativeCanvas unwraps it
    // to the android.graphics.Canvas that takes a Paint.
    native.drawIntoCanvas {
        it.nativeCanvas.drawText(text, x, y, paint)
    }
}
