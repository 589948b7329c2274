/*
 * Helpers for an inline numeric text field that keeps its draft text in a MutableState<String> and
 * its editing flag in a MutableState<Boolean>. While the user types, the text-change handler
 * filters and stores the draft, and commits a clamped value whenever the draft parses. On focus
 * loss, the focus handler rewrites the draft into formatted or fallback text and commits the final
 * value. BatteryParameterRow is a separate read-only row showing a label, an optional help icon
 * and a value.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.text.Regex
import kotlin.text.isBlank
import kotlin.text.toFloatOrNull

private fun inlineEditableCurrentRowFormatValue(value: Float): String {
    return formatDecimalInput(value, 2)
}

private fun inlineEditableCurrentRowNormalizeValue(
    allowZero: Boolean,
    minValueRaw: Float?,
    maxValueRaw: Float?,
    value: Float,
): Float {
    // Zero returns before clamping, so it survives even when minValueRaw is above zero.
    if (allowZero && value == 0f) return 0f
    // Missing bounds leave the value unchanged on that side
    val lower = minValueRaw ?: value
    val upper = maxValueRaw ?: value
    // The lower clamp runs before the upper one. With min 1 and max 5, an input of 7 gives 5 and
    // an input of 0.5 gives 1.
    return value.coerceAtLeast(lower).coerceAtMost(upper)
}

private fun MutableState<String>.readInlineText(): String = value

private fun MutableState<Boolean>.readInlineFlag(): Boolean = value

private fun MutableState<Boolean>.writeInlineFlag(value: Boolean) {
    this.value = value
}

private fun MutableState<String>.onInlineTextChanged(
    allowZero: Boolean,
    minValueRaw: Float?,
    maxValueRaw: Float?,
    onCommit: (Float) -> Unit,
    newValue: String,
) {
    // Accept only digits with at most one decimal point
    if (newValue.isEmpty() || newValue.matches(Regex("^\\d*\\.?\\d*$"))) {
        setInlineEditableText(newValue)
        // A partial entry such as "." parses to null, so the text is stored but nothing is
        // committed.
        newValue.toFloatOrNull()?.let { parsed ->
            if (allowZero || parsed > 0f) {
                // The draft keeps the raw typed text while the committed value is clamped. Typing
                // "9" with max 5 shows "9" and commits 5.
                onCommit(
                    inlineEditableCurrentRowNormalizeValue(
                        allowZero = allowZero,
                        minValueRaw = minValueRaw,
                        maxValueRaw = maxValueRaw,
                        value = parsed,
                    ),
                )
            }
        }
    }
}

private fun onInlineFocusChanged(
    currentBound: Float,
    allowZero: Boolean,
    onCommit: (Float) -> Unit,
    inlineEditing: MutableState<Boolean>,
    draftValue: MutableState<String>,
    minValueRaw: Float?,
    maxValueRaw: Float?,
    focused: Boolean,
) {
    // The editing flag follows focus, so it is set on focus gain as well as cleared on loss.
    inlineEditing.writeInlineFlag(focused)
    if (!focused) {
        // A blank draft reverts to currentBound's formatted text without calling onCommit.
        if (draftValue.readInlineText().isBlank()) {
            draftValue.setInlineEditableText(inlineEditableCurrentRowFormatValue(currentBound))
            return
        }

        val parsed = draftValue.readInlineText().toFloatOrNull()
        if (parsed == null) {
            draftValue.setInlineEditableText(inlineEditableCurrentRowFormatValue(currentBound))
        } else if (allowZero && parsed == 0f) {
            // Zero, when allowed, is shown as plain "0" and onCommit is not called in this branch.
            draftValue.setInlineEditableText("0")
        } else {
            val finalValue = inlineEditableCurrentRowNormalizeValue(
                allowZero = allowZero,
                minValueRaw = minValueRaw,
                maxValueRaw = maxValueRaw,
                value = parsed,
            )
            // The draft is replaced by the clamped value formatted to two decimals before
            // committing, so "7" with max 5 shows the formatted 5.
            draftValue.setInlineEditableText(inlineEditableCurrentRowFormatValue(finalValue))
            onCommit(finalValue)
        }
    }
}

/**
 * The outer row pushes the label group and the value to opposite ends. The label's weight lets it
 * take the remaining width, and the help icon appears only when tooltip is non-empty.
 */
@Composable
fun BatteryParameterRow(
    label: String,
    value: String,
    tooltip: String = "",
    tooltipLang: String = "zh"
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            SettingsLabelText(
                label,
                Modifier.weight(1f),
                fontSize = 14.sp,
                color = Color(0xFF666666)
            )
            if (tooltip.isNotEmpty()) {
                HelpTooltipIcon(tooltip, tooltipLang)
            }
        }
        Text(
            text = value,
            color = Color(0xFF333333),
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
