/*
 * Shows the charge-target voltage setting of a battery configuration in Compose and turns typed
 * text into a checked target. ChargeTargetVoltageRow keeps the field text and an error flag in
 * remembered state. commitTarget parses and range-checks the text, reports the value through
 * onTargetChange and rewrites the field, while a LaunchedEffect resets both whenever the stored
 * full-charge voltage or the auto flag changes. The editable field appears only in auto mode once
 * a preset target exists; otherwise a read-only voltage text is shown, and the status lines and
 * restore button follow the same flags.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.model.BatteryConfig

import java.util.Locale

// Charge target voltage row: label, tooltip, adjusted badge, input field, status texts
// and restore button, together with the commit logic for the entered target.
@Composable
private fun ChargeTargetVoltageRow(
    config: BatteryConfig,
    presetTarget: Float?,
    minimumTarget: Float,
    isAuto: Boolean,
    isAdjusted: Boolean,
    showFullOnly: Boolean,
    onTargetChange: (Float) -> Unit,
    onRestorePreset: () -> Unit,
    language: String
) {
    val focusManager = LocalFocusManager.current
    // Seeded from config.fullChargeVoltage only on first composition, because remember keeps the
    // value across recompositions; the LaunchedEffect below re-seeds it when that voltage changes.
    var inputText by remember { mutableStateOf(formatDecimalInput(config.fullChargeVoltage, 2)) }
    var validationError by remember { mutableStateOf(false) }

    // Accepts the input only within [minimumTarget, presetTarget], with a small tolerance
    fun commitTarget(): Boolean {
        val parsed = inputText.toFloatOrNull()
        val target = presetTarget
        // Empty text or a lone "." parses to null and is rejected, as is a missing preset. The
        // 0.0005 margin absorbs float rounding at the bounds: with minimumTarget 4.10, typing
        // "4.10" stays accepted even if the two floats differ in a low bit, while "4.09" is 0.01
        // below and still fails.
        if (parsed == null || target == null || parsed < minimumTarget - 0.0005f || parsed > target + 0.0005f) {
            validationError = true
            return false
        }
        validationError = false
        // The callback gets the parsed value before the field is rewritten from that same value,
        // so an entry such as "4.2" is shown in the formatted form afterwards.
        onTargetChange(parsed)
        inputText = formatDecimalInput(parsed, 2)
        return true
    }

    // Runs again when the parent stores a new voltage or the mode flips. It replaces the field
    // text with the stored value and clears the error, so any uncommitted typing is discarded.
    LaunchedEffect(config.fullChargeVoltage, isAuto) {
        inputText = formatDecimalInput(config.fullChargeVoltage, 2)
        validationError = false
    }

    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                SettingsLabelText(
                    text = StringResources.getString("targetChargeVoltage", language),
                    modifier = Modifier.weight(1f, fill = false),
                    fontSize = 14.sp,
                    color = Color(0xFF666666)
                )
                HelpTooltipIcon(StringResources.getString("targetChargeVoltageHint", language), language)
                if (isAdjusted) {
                    Text(
                        StringResources.getString("targetChargeAdjusted", language),
                        modifier = Modifier
                            .background(Color(0xFFFFF3E0), RoundedCornerShape(8.dp))
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        color = Color(0xFFE65100),
                        fontSize = 10.sp
                    )
                }
            }
            // Editing needs a known preset because commitTarget uses presetTarget as the upper
            // bound and fails while it is null.
            if (isAuto && presetTarget != null) {
                CompactOutlinedInputField(
                    value = inputText,
                    onValueChange = {
                        if (Regex("^\\d*(\\.\\d{0,2})?$").matches(it)) {
                            inputText = it
                            validationError = false
                        }
                    },
                    modifier = Modifier.width(112.dp),
                    isError = validationError,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = {
                        if (commitTarget()) focusManager.clearFocus()
                    }),
                    textStyle = TextStyle(color = Color(0xFF333333), fontSize = 14.sp, fontWeight = FontWeight.Medium),
                    trailingIcon = {
                        IconButton(onClick = {
                            if (commitTarget()) focusManager.clearFocus()
                        }, modifier = Modifier.size(32.dp)) {
                            Icon(Icons.Default.Check, null, tint = Color.Unspecified)
                        }
                    }
                )
            } else {
                // Locale.US makes the decimal separator a dot on every device locale. Without
                // showFullOnly, both the fast-charge (FV) and full-charge (UV) voltages are
                // listed.
                Text(
                    if (showFullOnly) String.format(Locale.US, "%.2fV", config.fullChargeVoltage) else "FV ${String.format(Locale.US, "%.2fV", config.fastChargeVoltage)} / UV ${String.format(Locale.US, "%.2fV", config.fullChargeVoltage)}",
                    color = Color(0xFF333333),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }

        if (isAuto) {
            // In auto mode with no preset yet, a pending notice takes the place of the range hint.
            if (presetTarget == null) {
                Text(StringResources.getString("targetChargeAutoPending", language), color = Color(0xFFE65100), fontSize = 11.sp)
            } else {
                // The allowed-range hint turns red while validationError is set.
                Text(localizedTemplate("targetChargeRange", language, String.format(Locale.US, "%.2fV", minimumTarget), String.format(Locale.US, "%.2fV", presetTarget)),
                    color = if (validationError) Color(0xFFD32F2F) else Color(0xFF666666),
                    fontSize = 11.sp
                )
                if (validationError) {
                    Text(StringResources.getString("targetChargeInvalid", language), color = Color(0xFFD32F2F), fontSize = 11.sp)
                }
            }
        }

        // Whenever the two voltages are shown separately, a warning with both values is added
        // below.
        if (!showFullOnly) {
            Text(
                localizedTemplate("targetChargeInconsistent", language, String.format(Locale.US, "%.2fV", config.fastChargeVoltage), String.format(Locale.US, "%.2fV", config.fullChargeVoltage)),
                color = Color(0xFFE65100),
                fontSize = 11.sp
            )
        }

        // The button only calls onRestorePreset. If the parent then changes fullChargeVoltage, the
        // effect above reloads the field.
        if (isAdjusted && presetTarget != null) {
            TextButton(
                onClick = onRestorePreset,
                contentPadding = PaddingValues(horizontal = 0.dp, vertical = 0.dp)
            ) {
                Text(StringResources.getString("restorePreset", language), fontSize = 11.sp)
            }
        }
    }
}
