/*
 * Renders one editable parameter: a small grey title (with help text when given) above a compact
 * outlined input that can show a unit suffix. The field keeps its own draft of the text, seeded
 * from `value`, so outside updates do not overwrite what the user is typing. Focus changes set an
 * editing flag that decides whether incoming values replace the draft. Every keystroke is still
 * passed straight to the caller.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A labelled outlined text input with optional help text and unit suffix,
 * driven by an editing state.
 */
@Composable
fun ParameterInputField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    helpText: String = "",
    unit: String = "",
    keyboardType: KeyboardType = KeyboardType.Decimal,
    lang: String = "zh"
) {
    // Local draft shown in the input; `remember` keeps it across recompositions, and it changes
    // only through typing, the effect below or the blur handler.
    var inputText by remember { mutableStateOf(value) }
    var isEditing by remember { mutableStateOf(false) }
    
    // Runs again whenever `value` changes, but copies it into the draft only while the field is
    // unfocused, so a value arriving mid-typing is ignored until blur.
    LaunchedEffect(value) {
        if (!isEditing) {
            inputText = value
        }
    }
    
    // 提取标签名称（用于输入框标题，不包含单位）
    // 如果标签包含 " (" 且以 ")" 结尾，则认为包含单位，需要分离
    val labelOnly = if (label.contains(" (") && label.endsWith(")")) {
        // For example "Voltage (V)" becomes "Voltage", while "Voltage(V)" has no " (" and is shown
        // whole.
        label.substringBefore(" (")
    } else {
        label
    }
    
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // 输入框标题（使用标签标题，单位在输入框后缀中显示）
        if (helpText.isNotEmpty()) {
            ParameterLabelWithHelp(
                label = labelOnly,
                helpText = helpText,
                fontSize = 11.sp,
                lang = lang
            )
        } else {
            Text(
                labelOnly,
                color = Color(0xFF666666),
                fontSize = 11.sp
            )
        }
        
        // 输入框
        val keyboardOptions = KeyboardOptions(keyboardType = keyboardType)
        val textStyle = TextStyle(
            color = Color(0xFF212121),
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
        val shape = RoundedCornerShape(12.dp)
        
        // On blur the draft is reset if it differs from `value`, for example a typed "1a" reverts
        // to "12" when the caller kept "12".
        CompactOutlinedInputField(
            value = inputText,
            onValueChange = {
                inputText = it
                onValueChange(it)
            },
            modifier = Modifier.fillMaxWidth(),
            suffix = unit.takeIf { it.isNotEmpty() }?.let {
                {
                    // The suffix slot gets a lambda only when `unit` is non-empty; otherwise
                    // `takeIf` yields null and no suffix is drawn.
                    Text(
                        text = it,
                        color = Color(0xFF2F80ED),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            },
            keyboardOptions = keyboardOptions,
            textStyle = textStyle,
            shape = shape,
            onFocusChanged = { focused ->
                isEditing = focused
                if (!focused && inputText != value) {
                    // On blur, show the committed value again
                    inputText = value
                }
            }
        )
    }
}
