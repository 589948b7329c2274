/*
 * Builds the Compose pieces that show battery status from BluetoothSolarData: a checked SOC value,
 * a compact four-segment estimate badge, a larger icon drawn from SOC or voltage, a charging-stage
 * progress row, and a lead-acid equalization control. estimatedBatterySoc decides which SOC
 * CompactBatteryEstimate receives, returning null whenever the reading is unusable, so the badge
 * falls back to a "?" and a dash. All visible text comes from StringResources, keyed by the
 * caller's language string. EqualizationControlButton holds the only local state, a confirmation
 * flag, and reports start and stop through callbacks instead of acting on the device itself.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.ui.theme.batteryNormal
import com.example.ble_demo.ui.theme.chargingColor

/** Lead-acid battery types where manual equalization charging is available. */
private val LEAD_ACID_BATTERY_TYPES = setOf(0, 1, 3, 6)

/**
 * Returns the reported SOC only when the device is connected, the battery voltage is a finite
 * positive number and the SOC lies in 0..100, and returns null otherwise.
 */
fun estimatedBatterySoc(bluetoothData: BluetoothSolarData, connected: Boolean): Int? {
    // A null batterySoc returns before the voltage is examined at all.
    val soc = bluetoothData.batterySoc ?: return null
    // Example: connected with 12.6 V and soc 105 gives null, and connected with soc 80 but a NaN
    // voltage also gives null; a disconnected device always gives null.
    if (!connected || bluetoothData.batteryVoltage.isNaN() || bluetoothData.batteryVoltage.isInfinite() || bluetoothData.batteryVoltage <= 0f || soc !in 0..100) {
        return null
    }
    return soc
}

/**
 * Right-aligned two-row badge: a label with a help tooltip, then a drawn battery beside a text
 * value. When soc is null, the battery outline is drawn without segments, a "?" is laid over it,
 * the value reads as a dash, and the localized unavailableReason is put in front of the help text.
 */
@Composable
fun CompactBatteryEstimate(
    soc: Int?,
    unavailableReason: String,
    language: String,
    modifier: Modifier = Modifier
) {
    // The trailing newline keeps the reason on its own line above the standard help text in the
    // same tooltip string.
    val tooltipPrefix = if (soc == null) "${StringResources.getString(unavailableReason, language)}\n" else ""
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.End
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // weight(1f, fill = false) lets a long label shrink to the room left in the Row
            // without forcing it to fill, so the tooltip icon stays visible.
            Text(
                text = StringResources.getString("homeSocEstimate", language),
                style = MaterialTheme.typography.labelMedium,
                color = Color(0xFFB8D5E1),
                textAlign = TextAlign.End,
                modifier = Modifier.weight(1f, fill = false)
            )
            HelpTooltipIcon(
                helpText = tooltipPrefix + StringResources.getString("estimatedSocHelp", language),
                language = language
            )
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Box(
                modifier = Modifier.size(38.dp, 22.dp),
                contentAlignment = Alignment.Center
            ) {
                Canvas(modifier = Modifier.fillMaxSize()) {
                    val w = size.width
                    val h = size.height
                    // The cap takes 4dp of the width, leaving body for the outline. The outline is
                    // inset 1dp and shortened by 2dp, so its 1.5dp stroke, centred on the path, is
                    // not clipped at the canvas edge.
                    val cap = 4.dp.toPx()
                    val body = w - cap
                    val stroke = 1.5.dp.toPx()
                    drawRoundRect(
                        color = Color(0xFFB8D5E1),
                        topLeft = Offset(1.dp.toPx(), 1.dp.toPx()),
                        size = Size(body - 2.dp.toPx(), h - 2.dp.toPx()),
                        cornerRadius = CornerRadius(3.dp.toPx()),
                        style = Stroke(width = stroke)
                    )
                    // The terminal nub starts at x = body and is 3dp wide. It begins at 32% of the
                    // height and is 36% tall, so it ends at 68% and stays vertically centred.
                    drawRoundRect(
                        color = Color(0xFFB8D5E1),
                        topLeft = Offset(body, h * 0.32f),
                        size = Size(3.dp.toPx(), h * 0.36f),
                        cornerRadius = CornerRadius(1.dp.toPx())
                    )
                    // Segments are drawn only for a known SOC, so a null value leaves an empty
                    // outline under the "?" text.
                    if (soc != null) {
                        // One segment per started 25 %
                        val fillSegments = (soc + 24) / 25
                        val innerPad = 4.dp.toPx()
                        val gap = 2.dp.toPx()
                        // Four segments and three 2dp gaps share the body width after 4dp of
                        // padding on each side. On the 38dp box, body is 34dp, so each segment is
                        // (34 - 8 - 6) / 4 = 5dp wide.
                        val segmentW = (body - innerPad * 2 - gap * 3) / 4
                        repeat(4) { index ->
                            drawRoundRect(
                                color = if (index < fillSegments) Color(0xFF79D7C4) else Color.White.copy(alpha = 0.12f),
                                topLeft = Offset(innerPad + index * (segmentW + gap), innerPad),
                                size = Size(segmentW, h - innerPad * 2),
                                cornerRadius = CornerRadius(1.dp.toPx())
                            )
                        }
                    }
                }
                // The Box centres this text over the Canvas, so the "?" sits inside the empty
                // outline.
                if (soc == null) {
                    Text(
                        text = "?",
                        fontSize = 12.sp,
                        color = Color(0xFFB8D5E1)
                    )
                }
            }
            // approxSoc is filled by plain string replacement rather than formatting: "%d" becomes
            // the number and "%%" collapses to a single percent sign.
            Text(
                text = if (soc != null) StringResources.getString("approxSoc", language).replace("%d", soc.toString()).replace("%%", "%") else "—",
                style = MaterialTheme.typography.labelMedium,
                color = Color(0xFFB8D5E1),
                textAlign = TextAlign.End,
                modifier = Modifier.weight(1f, fill = false)
            )
        }
    }
}

/**
 * Decorative bottom element for the Battery Information stats card.
 * Shows three dots on a horizontal line, the middle one larger.
 */
@Composable
fun BatteryCardBottomDecoration() {
    // The 60dp horizontal padding shrinks the drawing area, so size.width is the padded width. The
    // line and the dots at 25%, 50% and 75% are placed relative to it, and the middle dot's radius
    // is 6.5dp.
    Canvas(modifier = Modifier
        .fillMaxWidth()
        .height(20.dp)
        .padding(horizontal = 60.dp, vertical = 0.dp)) {
        val lineY = size.height / 2f
        val dotColor = Color(0xFF4CAF50)
        val dotRadius = 5.dp.toPx()
        // Divider line
        drawLine(
            color = dotColor,
            start = Offset(0f, lineY),
            end = Offset(size.width, lineY),
            strokeWidth = 3.dp.toPx()
        )
        drawCircle(
            color = dotColor,
            radius = dotRadius,
            center = Offset(size.width * 0.25f, lineY)
        )
        drawCircle(
            color = dotColor,
            radius = dotRadius * 1.3f,
            center = Offset(size.width * 0.5f, lineY)
        )
        drawCircle(
            color = dotColor,
            radius = dotRadius,
            center = Offset(size.width * 0.75f, lineY)
        )
    }
}

/**
 * 电池图标组件
 */
@Composable
fun BatteryIcon(
    voltage: Float,
    isCharging: Boolean,
    soc: Int? = null,
    modifier: Modifier = Modifier
) {
    // The fixed 48x24dp size is applied after the caller's modifier. The drawing is a DrawScope
    // extension, so any Canvas can call it.
    Canvas(
        modifier = modifier.size(48.dp, 24.dp)
    ) {
        drawBatteryIcon(voltage, isCharging, soc)
    }
}

/**
 * 绘制电池图标
 */
fun DrawScope.drawBatteryIcon(voltage: Float, isCharging: Boolean, soc: Int? = null) {
    // The body is 80% of the width and 60% of the height, centred in the canvas. On 48x24dp that
    // is 38.4x14.4dp, starting at (4.8dp, 4.8dp).
    val batteryWidth = size.width * 0.8f
    val batteryHeight = size.height * 0.6f
    val x = (size.width - batteryWidth) / 2
    val y = (size.height - batteryHeight) / 2
    
    // 绘制电池外框
    drawRoundRect(
        color = batteryNormal,
        topLeft = Offset(x, y),
        size = Size(batteryWidth, batteryHeight),
        cornerRadius = CornerRadius(4.dp.toPx())
    )
    
    // 绘制电池正极
    val positiveWidth = size.width * 0.05f
    // The positive terminal is 5% of the canvas width and 40% of the body height. It sits flush
    // against the body's right edge, centred vertically on the body.
    val positiveHeight = batteryHeight * 0.4f
    drawRoundRect(
        color = batteryNormal,
        topLeft = Offset(x + batteryWidth, y + (batteryHeight - positiveHeight) / 2),
        size = Size(positiveWidth, positiveHeight),
        cornerRadius = CornerRadius(2.dp.toPx())
    )
    
    // 绘制电池电量指示 - 优先使用SOC，其次电压换算
    val voltageRatio = if (soc != null) {
        (soc / 100f).coerceIn(0f, 1f)
    } else {
        ((voltage - 10f) / (14.4f - 10f)).coerceIn(0f, 1f)
    }
    // The fill ratio uses SOC when one is given. Otherwise it maps voltage linearly from 10 to
    // 14.4, clamped to 0..1, so 12.2 gives 2.2 / 4.4 = 0.5. The 0.9 factor keeps a full bar inside
    // 5% margins, so a ratio of 0.5 on a 38.4dp body gives a 17.28dp bar.
    val levelWidth = batteryWidth * 0.9f * voltageRatio
    
    // A ratio of zero (SOC 0, or a voltage at or below 10) draws no bar at all instead of a
    // zero-width rectangle.
    if (levelWidth > 0) {
        // The body above is drawn with the default fill, so it is a solid batteryNormal block. The
        // level bar is painted over it in chargingColor, inset 5% from the left and 10% from the
        // top.
        drawRoundRect(
            color = chargingColor,
            topLeft = Offset(x + batteryWidth * 0.05f, y + batteryHeight * 0.1f),
            size = Size(levelWidth, batteryHeight * 0.8f),
            cornerRadius = CornerRadius(2.dp.toPx())
        )
    }
    
}

/**
 * Localized short name for a battery type.
 */
fun getBatteryTypeShortName(batteryType: Int, language: String): String {
    // Codes 0, 1, 3 and 6 are the same set as LEAD_ACID_BATTERY_TYPES and all share one lead-acid
    // label; any other code resolves the "unknown" key.
    val titleKey = when (batteryType) {
        in LEAD_ACID_BATTERY_TYPES -> "batteryTypeLeadAcid"
        else -> "unknown"
    }
    return StringResources.getString(titleKey, language)
}

/**
 * Shows five stages from left to right, each with a dot and a short label, separated by arrows.
 * Every stage up to and including the current one is green, and the current one is bold.
 */
@Composable
fun ChargingStageProgressIndicator(currentStage: String, language: String) {
    val stageShortLabels = listOf(
        "PRECHARGE" to "stagePreShort",
        "BULK" to "stageBulkShort",
        "ABSORPTION" to "stageAbsShort",
        "FLOAT" to "stageFloatShort",
        "EQUALIZATION" to "stageEqShort"
    ).map { (key, resId) -> key to StringResources.getString(resId, language) }

    val normalized = currentStage.uppercase()
    // Matching ignores case. "bulk" gives index 1, so precharge and bulk are green and bulk is
    // bold. COMPLETE marks stages through absorption, leaving float and equalization grey.
    // PROTECTION, IDLE and unknown names, for which indexOfFirst gives -1, leave everything grey.
    val currentIndex = when (normalized) {
        "COMPLETE" -> stageShortLabels.indexOfFirst { it.first == "ABSORPTION" }
        "PROTECTION", "IDLE" -> -1
        else -> stageShortLabels.indexOfFirst { it.first == normalized }
    }
    val reachedColor = Color(0xFF66BB6A)
    val pendingColor = Color(0xFFBDBDBD)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each stage gets weight 1, so the five labels share the width left after the unweighted
        // arrows equally. Labels wrap to two lines and then end in an ellipsis.
        stageShortLabels.forEachIndexed { index, (_, label) ->
            val done = currentIndex >= 0 && index <= currentIndex
            val textColor = if (done) reachedColor else pendingColor
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .background(textColor, RoundedCornerShape(50))
                )
                Spacer(modifier = Modifier.width(4.dp))
                Text(
                    text = label,
                    fontSize = 12.sp,
                    color = textColor,
                    fontWeight = if (currentIndex == index) FontWeight.Bold else FontWeight.Normal,
                    maxLines = 2,
                    lineHeight = 13.sp,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // The arrow after stage i is green only when the current stage lies beyond it, so the
            // arrow leading out of the current stage stays grey. No arrow follows the last stage.
            if (index < stageShortLabels.size - 1) {
                Text(
                    text = "→",
                    fontSize = 12.sp,
                    color = if (currentIndex >= 0 && index < currentIndex) reachedColor else pendingColor,
                    modifier = Modifier.padding(horizontal = 2.dp)
                )
            }
        }
    }
}

/**
 * Manual equalization control for lead-acid battery types.
 * Shows a button to start equalization with user confirmation.
 * When equalization is running/paused, shows a "Stop Equalization" button.
 */
@Composable
fun EqualizationControlButton(
    bluetoothData: BluetoothSolarData,
    language: String,
    onStart: () -> Unit,
    onStop: () -> Unit
) {
    // This uses the same type codes that getBatteryTypeShortName labels as lead-acid.
    val isLeadAcid = bluetoothData.batteryType in LEAD_ACID_BATTERY_TYPES
    val isEqualizationActive = bluetoothData.equalizationState == "RUNNING" || bluetoothData.equalizationState == "PAUSED"
    // The dialog flag is set only by the start button. Confirm, cancel and outside dismissal all
    // clear it.
    var showConfirmDialog by remember { mutableStateOf(false) }

    // Other battery types render nothing, not even a pending dialog.
    if (!isLeadAcid) return

    if (showConfirmDialog) {
        // Confirm closes the dialog before calling onStart. Nothing here changes
        // equalizationState, so the stop view appears only once bluetoothData reports RUNNING or
        // PAUSED.
        AlertDialog(
            onDismissRequest = { showConfirmDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showConfirmDialog = false
                    onStart()
                }) {
                    Text(StringResources.getString("confirm", language), color = Color(0xFF4CAF50), fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { showConfirmDialog = false }) {
                    Text(StringResources.getString("cancel", language), color = Color(0xFF888888))
                }
            },
            title = { Text(StringResources.getString("equalizationConfirmTitle", language), fontWeight = FontWeight.Bold) },
            text = { Text(StringResources.getString("equalizationConfirmBody", language)) }
        )
    }

    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        // Any other state value, including unrecognized strings, shows the start button.
        if (isEqualizationActive) {
            // Show current state and stop button
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                val stateText = if (bluetoothData.equalizationState == "PAUSED")
                    StringResources.getString("equalizationPaused", language)
                else
                    StringResources.getString("equalizationRunning", language)
                Text(
                    text = stateText,
                    fontSize = 13.sp,
                    color = Color(0xFF9C27B0),
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(modifier = Modifier.height(6.dp))
                // Stop calls onStop directly, with no confirmation step, unlike start.
                Button(
                    onClick = onStop,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF9C27B0))
                ) {
                    Text(StringResources.getString("stopEqualization", language), fontSize = 14.sp)
                }
            }
        } else {
            // Show start equalization button
            val equalizationColor = Color(0xFF9C27B0)
            OutlinedButton(
                onClick = { showConfirmDialog = true },
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = equalizationColor
                ),
                border = BorderStroke(1.dp, equalizationColor)
            ) {
                Text(StringResources.getString("startEqualization", language), fontSize = 14.sp)
            }
        }
    }
}
