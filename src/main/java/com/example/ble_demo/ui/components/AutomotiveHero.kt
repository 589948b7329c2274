/*
 * Draws the home-screen hero card: a dark gradient panel with the title and state label, battery
 * estimate, vehicle state, voltage and charge readings, energy totals, a canvas picture of sun,
 * panel, charge flow and car, and a tappable start-up assessment row. AutomotiveHero holds only
 * the layout; it hands each reading to the private helpers HeroMetric, HeroEnergy and
 * HeroStartupAssessment. Every label comes from StringResources by key and language, so the
 * language argument must reach each helper. One animated value, used only while solarActive is
 * true, moves the flow dots; everything else is redrawn from the arguments alone.
 */
package com.example.ble_demo.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.LocalParking
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.ble.KeyRecordCurve
import com.example.ble_demo.ble.VehicleState
import com.example.ble_demo.ble.analyzeKeyRecord
import com.example.ble_demo.ble.startupResistance
import com.example.ble_demo.ui.screens.formatEnergy
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Takes every reading from the caller and keeps no state of its own, apart from the flow
 * animation; onOpenBattery is passed on unchanged to the assessment row.
 */
@Composable
fun AutomotiveHero(
    solarActive: Boolean, language: String, stateLabel: String, vehicleState: VehicleState,
    batteryVoltage: Float, solarVoltage: Float, chargeBranchCurrent: Float,
    chargeBranchPower: Float, stateOfCharge: Int?, socUnavailableReason: String,
    todaySolarGeneration: Float, totalSolar: Float, curve: KeyRecordCurve?,
    onOpenBattery: () -> Unit
) {
    // While solarActive is true, flow runs linearly from 0 to 1 every 2400 ms and then restarts at
    // 0. When it is false, flow stays at 0, and the flow dots below are skipped anyway.
    val flow = if (solarActive) rememberInfiniteTransition(label = "solarFlow")
        .animateFloat(0f, 1f, infiniteRepeatable(tween(2400, easing = LinearEasing)), label = "flow").value else 0f
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Brush.linearGradient(listOf(Color(0xFF102A43), Color(0xFF194E64))), RoundedCornerShape(22.dp))
            .padding(16.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The left column's weight is 1.15 against 1 for the right, so it gets about 53% of
            // the row width left after the 12 dp gap.
            Column(
                modifier = Modifier.weight(1.15f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    text = StringResources.getString("homePurposeTitle", language),
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                )
                Row(
                    modifier = Modifier
                        .background(Color.White.copy(alpha = 0.09f), RoundedCornerShape(10.dp))
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    // Using weight with fill = false lets a long state label shrink and wrap, so
                    // the help icon after it stays visible.
                    Text(
                        stateLabel,
                        style = MaterialTheme.typography.labelMedium,
                        color = Color(0xFFB8D5E1),
                        modifier = Modifier.weight(1f, fill = false),
                    )
                    HelpTooltipIcon(StringResources.getString("cn3767Help", language), language)
                }
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.End,
            ) {
                CompactBatteryEstimate(stateOfCharge, socUnavailableReason, language)
                // Only DRIVING gets the accent colour; any other state uses the muted tone.
                val vehicleColor = Color(if (vehicleState == VehicleState.DRIVING) 0xFF80DFC3 else 0xFFB8D5E1)
                Row(
                    modifier = Modifier
                        .background(vehicleColor.copy(alpha = 0.12f), RoundedCornerShape(10.dp))
                        .padding(horizontal = 8.dp, vertical = 5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    // The icon test differs from the colour test: PARKED shows the parking icon
                    // and every other state shows the car icon.
                    Icon(if (vehicleState == VehicleState.PARKED) Icons.Default.LocalParking else Icons.Default.DirectionsCar, null, Modifier.size(16.dp), vehicleColor)
                    // The key is built from the enum constant's name, so each VehicleState value
                    // needs a matching "vehicle_<NAME>" string resource.
                    Text(StringResources.getString("vehicle_${vehicleState.name}", language), style = MaterialTheme.typography.labelMedium, color = vehicleColor)
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            HeroMetric("solarVoltageLabel", solarVoltage, "V", 2, language, Modifier.weight(1f))
            // Only this metric sets showHelp, so it is the only one that shows the battery-voltage
            // help text.
            HeroMetric("batteryVoltage", batteryVoltage, "V", 2, language, Modifier.weight(1f), alignEnd = true, showHelp = true)
        }
        // Sun, solar panel, animated charge flow and the car.
        Canvas(modifier = Modifier.fillMaxWidth().height(88.dp)) {
            // Every coordinate is a fraction of w or h, so the picture stretches with the card
            // width while its height stays 88 dp.
            val w = size.width
            val h = size.height
            val sunCenter = Offset(w * 0.105f, h * 0.22f)
            drawCircle(Brush.radialGradient(listOf(Color(0x55FFD078), Color.Transparent), sunCenter, h * 0.23f), h * 0.23f, sunCenter)
            // Eight rays are spaced π/4 (45°) apart. Each runs from 0.145h to 0.18h out from the
            // sun's centre, which puts it outside the 0.1h disc and inside the 0.23h glow.
            repeat(8) { i ->
                val a = i * PI.toFloat() / 4f
                val dir = Offset(cos(a), sin(a))
                drawLine(Color(0xCCF8CB73), sunCenter + dir * (h * 0.145f), sunCenter + dir * (h * 0.18f), 1.dp.toPx(), StrokeCap.Round)
            }
            drawCircle(
                Brush.linearGradient(
                    listOf(Color(0xFFFFE8AC), Color(0xFFF2B452)),
                    sunCenter - Offset(h * 0.1f, h * 0.1f),
                    sunCenter + Offset(h * 0.1f, h * 0.1f),
                ),
                h * 0.1f,
                sunCenter,
            )
            // This trapezoid has its top edge from 0.025w to 0.22w at 0.46h and its wider bottom
            // edge from 0 to 0.25w at 0.76h.
            val panel = Path().apply {
                moveTo(w * 0.025f, h * 0.46f)
                lineTo(w * 0.22f, h * 0.46f)
                lineTo(w * 0.25f, h * 0.76f)
                lineTo(0f, h * 0.76f)
                close()
            }
            drawPath(
                panel,
                Brush.linearGradient(
                    listOf(Color(0xFF245D89), Color(0xFF173C62)),
                ),
            )
            drawPath(panel, Color(0xFF96C9DB), style = Stroke(1.3f.dp.toPx()))
            // t takes the values 0.25, 0.5 and 0.75, and each divider joins matching points on the
            // top and bottom edges, so it follows the slanted sides. For t = 0.5, the top x is
            // 0.025 + 0.0975 = 0.1225w and the bottom x is 0.125w.
            repeat(3) { i ->
                val t = (i + 1) / 4f
                drawLine(
                    Color(0xFF6BA5BF),
                    Offset(w * (0.025f + 0.195f * t), h * 0.46f),
                    Offset(w * (0.25f * t), h * 0.76f),
                    0.6f.dp.toPx()
                )
            }
            // This horizontal bar at 0.61h reaches slightly past the slanted sides at that height.
            drawLine(Color(0xFF6BA5BF), Offset(w * 0.0125f, h * 0.61f), Offset(w * 0.235f, h * 0.61f), 0.6f.dp.toPx())
            // A vertical post hangs from just below the panel at its centre, 0.125w, down to the
            // base line drawn next.
            drawLine(
                Color(0xFF749CAD),
                Offset(w * 0.125f, h * 0.77f),
                Offset(w * 0.125f, h * 0.88f),
                1.5f.dp.toPx()
            )
            drawLine(
                Color(0xFF749CAD),
                Offset(w * 0.075f, h * 0.88f),
                Offset(w * 0.175f, h * 0.88f),
                1.5f.dp.toPx(),
                StrokeCap.Round
            )
            // This is the track the flow dots move along, from 0.28w to 0.46w at 0.65h.
            drawLine(Color(0xFF3A6174), Offset(w * 0.28f, h * 0.65f), Offset(w * 0.46f, h * 0.65f), 3f.dp.toPx())
            // The three dots are offset by thirds of a cycle and wrap with % 1, so they stay
            // evenly spaced. For example, with flow = 0.8 and i = 1, (0.8 + 0.333) % 1 ≈ 0.133, so
            // x ≈ 0.28 + 0.024 = 0.304w.
            if (solarActive) repeat(3) { i ->
                val x = w * (0.28f + ((flow + i / 3f) % 1f) * 0.18f)
                drawCircle(Color(0xFF64DFC3), 3f.dp.toPx(), Offset(x, h * 0.65f))
            }
            // The car body spans 0.48w to 0.98w, and its flat bottom sits at 0.76h, where the
            // wheels later cover it.
            val carBody = Path().apply {
                moveTo(w * 0.48f, h * 0.69f)
                lineTo(w * 0.51f, h * 0.51f)
                lineTo(w * 0.59f, h * 0.48f)
                lineTo(w * 0.65f, h * 0.29f)
                lineTo(w * 0.83f, h * 0.29f)
                lineTo(w * 0.91f, h * 0.49f)
                lineTo(w * 0.98f, h * 0.56f)
                lineTo(w * 0.98f, h * 0.76f)
                lineTo(w * 0.48f, h * 0.76f)
                close()
            }
            // The shadow is drawn before the body so the body paints over its top. Its bounding
            // box starts at (0.49w, 0.86h) and is 0.49w by 0.055h.
            drawOval(Color(0x22000000), Offset(w * 0.49f, h * 0.86f), Size(w * 0.49f, h * 0.055f))
            drawPath(
                carBody,
                Brush.verticalGradient(
                    listOf(Color(0xFF285B72), Color(0xFF14394F))
                )
            )
            // The outline is stroked after the fill, so it stays visible on top of the gradient.
            drawPath(carBody, Color(0xFFDEEDF4), style = Stroke(2.5f.dp.toPx()))
            // The window lies inside the body's roof line, from 0.335h down to 0.48h.
            val window = Path().apply {
                moveTo(w * 0.62f, h * 0.48f)
                lineTo(w * 0.66f, h * 0.335f)
                lineTo(w * 0.82f, h * 0.335f)
                lineTo(w * 0.88f, h * 0.48f)
                close()
            }
            drawPath(
                window,
                Brush.linearGradient(
                    listOf(Color(0xFF83BDCC), Color(0xFF335F7C)),
                )
            )
            drawPath(window, Color(0xFF9ABDCB), style = Stroke(0.7f.dp.toPx()))
            // A vertical line splits the window and body at 0.74w; it is drawn after the window so
            // it stays on top.
            drawLine(Color(0xFF193D53), Offset(w * 0.74f, h * 0.33f), Offset(w * 0.74f, h * 0.70f), 1f.dp.toPx())
            drawLine(Color(0xFF578498), Offset(w * 0.62f, h * 0.54f), Offset(w * 0.85f, h * 0.54f), 0.7f.dp.toPx())
            // Two short strokes of length 0.025w are drawn at 0.70w and 0.82w, one on each side of
            // the 0.74w split line.
            listOf(0.70f, 0.82f).forEach {
                drawLine(
                    Color(0xFFCAE1EA),
                    Offset(w * it, h * 0.57f),
                    Offset(w * (it + 0.025f), h * 0.57f),
                    1.3f.dp.toPx(),
                    StrokeCap.Round
                )
            }
            // This short diagonal stroke sits at the front (right) end of the body; the next one
            // sits at the rear (left) end.
            drawLine(Color(0xFFFFE5AF), Offset(w * 0.943f, h * 0.56f), Offset(w * 0.975f, h * 0.60f), 2.6f.dp.toPx(), StrokeCap.Round)
            drawLine(Color(0xFFE79483), Offset(w * 0.497f, h * 0.57f), Offset(w * 0.492f, h * 0.63f), 2f.dp.toPx(), StrokeCap.Round)
            // The wheels are centred at 0.59w and 0.89w on 0.77h. The dark 0.11h disc covers the
            // body's bottom edge at 0.76h; the 0.08h ring and the 0.024h hub are then drawn on top
            // of it.
            listOf(0.59f, 0.89f).forEach { x ->
                val c = Offset(w * x, h * 0.77f)
                drawCircle(Color(0xFF102A43), h * 0.11f, c)
                drawCircle(Color(0xFF9DBBC9), h * 0.08f, c, style = Stroke(1.3f.dp.toPx()))
                drawCircle(Color(0xFF91B4C5), h * 0.024f, c)
                // Five spokes are spaced 2π/5 (72°) apart. Each is 0.065h long, which keeps it
                // inside the 0.08h ring.
                repeat(5) { i ->
                    val a = i * PI.toFloat() * 2f / 5f
                    val dir = Offset(cos(a), sin(a))
                    drawLine(Color(0xFF91B4C5), c, c + dir * (h * 0.065f), 0.7f.dp.toPx())
                }
            }
        }
        HorizontalDivider(color = Color.White.copy(alpha = 0.16f))
        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            HeroMetric("chargeBranchCurrent", chargeBranchCurrent, "A", 2, language, Modifier.weight(1f))
            // Power is shown with one decimal place; the voltage and current metrics use two.
            HeroMetric("chargeBranchPower", chargeBranchPower, "W", 1, language, Modifier.weight(1f), alignEnd = true)
        }
        Spacer(Modifier.height(14.dp))
        Row(
            Modifier
                .fillMaxWidth()
                .background(Color.White.copy(alpha = 0.07f), RoundedCornerShape(14.dp))
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            HeroEnergy("todaySolarGeneration", todaySolarGeneration, language, Modifier.weight(1f))
            HeroEnergy("totalSolar", totalSolar, language, Modifier.weight(1f))
        }
        Spacer(Modifier.height(10.dp))
        HeroStartupAssessment(curve, language, onOpenBattery)
    }
}

@Composable
private fun HeroStartupAssessment(curve: KeyRecordCurve?, language: String, onOpenBattery: () -> Unit) {
    // grade is null when there is no curve or when startupResistance gives no grade; both cases
    // fall to the neutral colour and to the chip's fallback text below.
    val grade = curve?.let(::startupResistance)?.grade
    // The == true comparison turns a null curve into false, so the variation-source suffix appears
    // only when analyzeKeyRecord reports an estimated result.
    val estimated = curve?.let(::analyzeKeyRecord)?.estimated == true
    val color = when (grade) {
        "startupGood" -> Color(0xFF79D7C4)
        "startupFair" -> Color(0xFFFFDB96)
        "startupWeak" -> Color(0xFFFFB3A7)
        else -> Color(0xFFB8D5E1)
    }
    // A timestamp of 0 is shown as unsynced. Any other value is treated as seconds and multiplied
    // by 1000 to get the milliseconds that Date expects, then formatted in the device's default
    // locale. The trailing if expression is the last operand of the concatenation, so with
    // estimated false it adds nothing.
    val summary = if (curve == null) StringResources.getString("homeStartupEmpty", language)
    else StringResources.getString("homeStartupSynced", language) +
            " · " + (
                if (curve.info.timestamp == 0L) StringResources.getString("krUnsynced", language)
                else SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                    .format(Date(curve.info.timestamp * 1000))
            ) + " · #" + curve.info.id +
            if (estimated) " · " + StringResources.getString("homeVariationSource", language) else ""
    // The whole row opens the battery view; the trailing chip shows the grade.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White.copy(alpha = 0.06f), RoundedCornerShape(14.dp))
            .clickable(role = Role.Button, onClick = onOpenBattery)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                StringResources.getString("homeLatestAssessment", language),
                style = MaterialTheme.typography.labelLarge,
                color = Color.White,
            )
            Text(
                summary,
                style = MaterialTheme.typography.labelSmall,
                color = Color(0xFFB8D5E1),
            )
        }
        // With no curve the chip shows a dash. Otherwise the grade string itself is used as a
        // resource key, so each grade needs a matching string; a null grade falls back to
        // "startupUnavailable". widthIn caps the chip at 100 dp so a long translation wraps
        // instead of squeezing the summary.
        Text(
            if (curve == null) "—" else StringResources.getString(grade ?: "startupUnavailable", language),
            modifier = Modifier
                .widthIn(max = 100.dp)
                .background(color.copy(alpha = 0.12f), RoundedCornerShape(8.dp))
                .padding(horizontal = 8.dp, vertical = 6.dp),
            style = MaterialTheme.typography.labelLarge,
            color = color,
            fontWeight = FontWeight.SemiBold,
        )
        // The chevron is decorative (contentDescription is null); the clickable row already
        // carries the Button role for accessibility.
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color(0xFFB8D5E1),
        )
    }
}

/**
 * Shows a labelled energy total in a large accent style; label is a resource key, not display
 * text.
 */
@Composable
private fun HeroEnergy(label: String, value: Float, language: String, modifier: Modifier) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Text(
            StringResources.getString(label, language),
            style = MaterialTheme.typography.labelMedium,
            color = Color(0xFFB8D5E1),
        )
        // NaN, infinite and negative totals all show "— Wh" instead of a number, so -1f, for
        // example, never reaches formatEnergy.
        Text(
            if (value.isNaN() || value.isInfinite() || value < 0f) "— Wh" else formatEnergy(value),
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
            color = Color(0xFFFFDB96),
        )
    }
}

/**
 * Draws one labelled reading with its unit. alignEnd right-aligns the whole column, for the
 * right-hand metric of a pair.
 */
@Composable
private fun HeroMetric(
    labelKey: String, value: Float, unit: String, decimals: Int,
    language: String, modifier: Modifier,
    alignEnd: Boolean = false, showHelp: Boolean = false,
) {
    Column(
        modifier = modifier,
        horizontalAlignment = if (alignEnd) Alignment.End else Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // fill = false lets a long label take less than the full row width, so the help icon
            // after it is not pushed out.
            Text(StringResources.getString(labelKey, language), Modifier.weight(1f, fill = false), style = MaterialTheme.typography.labelMedium, color = Color(0xFFB8D5E1))
            // The help text always comes from the battery-voltage key, whatever labelKey is
            // passed.
            if (showHelp) HelpTooltipIcon(StringResources.getString("homeBatteryVoltageHelp", language), language)
        }
        // The unit comes after a space, so a value of 12.5 with "V" and two decimals reads as the
        // formatted number followed by " V".
        Text(
            text = formatMeasuredValue(value, decimals) + " $unit",
            fontSize = 28.sp,
            fontWeight = FontWeight.SemiBold,
            color = Color.White,
        )
    }
}

/**
 * Formats a live reading with the given number of decimals in the device locale; a NaN or infinite
 * value, which HomeTab passes while disconnected, shows a dash.
 */
private fun formatMeasuredValue(value: Float, decimals: Int): String =
    if (value.isNaN() || value.isInfinite()) "—" else String.format(Locale.getDefault(), "%.${decimals}f", value)
