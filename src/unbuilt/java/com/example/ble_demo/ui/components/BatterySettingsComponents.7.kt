/*
 * Shows a full-width row with a label, an optional help icon and a narrow decimal input bound to a
 * Float. The field keeps its own text copy of the value. While enabled, each keystroke is
 * filtered, parsed, clamped and sent through onValueChange. When focus is lost, the text is parsed
 * and clamped again, then rewritten in normalized form. The isEditing flag, set from focus, stops
 * parent updates from overwriting text the user is typing.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/*
 * Inline editable row: a label with an optional help icon beside a compact
 * numeric input that stays in sync with the given value.
 */
@Composable
fun InlineEditableCurrentRow(
    label: String,
    tooltip: String = "",
    value: Float,
    onValueChange: (Float) -> Unit,
    enabled: Boolean = false,
    unit: String = "0",
    minLimit: Float? = null,
    maxLimit: Float? = null,
    language: String = "zh"
) {
    // Whole numbers drop the fraction, so 5f gives "5" and 2.5f gives "2.5".
    fun formatValue(v: Float): String =
        if (v % 1f == 0f) v.toInt().toString() else v.toString()

    // This is remembered without a key, so later changes to value reach the text only through the
    // LaunchedEffect below.
    var inputText by remember { mutableStateOf(formatValue(value)) }
    // This is true only while the input field has focus, because it is set solely by the
    // onFocusChanged callback.
    var isEditing by remember { mutableStateOf(false) }

    // Sync local state when parent value changes (only when not editing)
    LaunchedEffect(value) {
        // Without this check, the parent echoing a committed value would replace partial text, for
        // example turning "1." back into "1" mid-edit.
        if (!isEditing) {
            inputText = formatValue(value)
        }
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1 gives the label column all leftover width, so the 88dp input stays pinned to
        // the right edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // With fill = false the label takes only its text width, so the help icon sits
                // right beside it instead of at the far end.
                SettingsLabelText(label, modifier = Modifier.weight(1f, fill = false))
                if (tooltip.isNotEmpty()) {
                    HelpTooltipIcon(tooltip, language)
                }
            }
        }

        CompactOutlinedInputField(
            value = inputText,
            onValueChange = { newValue ->
                inputText = newValue
                if (enabled) {
                    // Validate and commit immediately
                    val filtered = newValue.filter { it.isDigit() || it == '.' }
                    // Typing "12a" shows "12" and sends no value on that keystroke. The filter
                    // keeps every dot, so "1.2.3" survives here but parses to null below.
                    if (filtered != newValue) {
                        inputText = filtered
                        return@CompactOutlinedInputField
                    }
                    // Empty text, ".", or text with more than one dot gives null, so nothing is
                    // committed and the text stays as typed.
                    val floatValue = filtered.toFloatOrNull()
                    if (floatValue != null) {
                        val clamped = floatValue.let { v ->
                            when {
                                // With min 0 and max 100, typing "150" sends 100 while the field
                                // still shows "150" until focus leaves.
                                minLimit != null && v < minLimit -> minLimit
                                maxLimit != null && v > maxLimit -> maxLimit
                                else -> v
                            }
                        }
                        // The value is committed on every accepted keystroke, not only when
                        // editing ends.
                        onValueChange(clamped)
                    }
                }
            },
            modifier = Modifier.width(88.dp),
            suffix = {
                Text(
                    text = unit,
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (enabled) MaterialTheme.colorScheme.onSurface
                             else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
                )
            },
            placeholder = {
                Text(
                    text = "0",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f)
                )
            },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            textStyle = TextStyle(
                color = Color(0xFF333333),
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            ),
            onFocusChanged = { hasFocus ->
                isEditing = hasFocus
                if (!hasFocus) {
                    // Lost focus – finalize value
                    val finalValue = inputText.toFloatOrNull()?.let { v ->
                        when {
                            // This clamp runs whether or not the row is enabled.
                            minLimit != null && v < minLimit -> minLimit
                            maxLimit != null && v > maxLimit -> maxLimit
                            else -> v
                        }
                    }
                    if (finalValue != null) {
                        // Text such as "150" becomes "100" and "3.0" becomes "3", so the field
                        // shows exactly the value that was sent.
                        inputText = formatValue(finalValue)
                        // The parent receives the final value again, even if it matches the last
                        // keystroke commit.
                        onValueChange(finalValue!!)
                    } else {
                        // Revert to original value if invalid
                        inputText = formatValue(value)
                    }
                }
            }
        )
    }
}
