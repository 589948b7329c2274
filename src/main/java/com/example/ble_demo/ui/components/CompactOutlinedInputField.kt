/*
 * A single-line outlined text field with less inner padding than OutlinedTextField, for narrow
 * inputs in settings rows. The slots (label, placeholder, supporting text, suffix, icons) are those
 * of the Material outlined field, and onFocusChanged reports each focus gain and loss.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

/**
 * The field is always single-line and always shows text as typed, since the caller cannot pass a
 * visual transformation. onFocusChanged is attached to the caller's modifier and gets true on each
 * focus gain and false on each loss.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CompactOutlinedInputField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    label: (@Composable () -> Unit)? = null,
    placeholder: (@Composable () -> Unit)? = null,
    supportingText: (@Composable () -> Unit)? = null,
    suffix: (@Composable () -> Unit)? = null,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    isError: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    textStyle: TextStyle = LocalTextStyle.current,
    shape: Shape = OutlinedTextFieldDefaults.shape,
    onFocusChanged: (Boolean) -> Unit = {}
) {
    // The text field, the decoration box and the container all share this one interaction source.
    // That lets focus and press state drive the label, outline and colours together. remember
    // keeps the same source across recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    // The same colours object goes to the text, cursor, decoration and container, so every part of
    // the field follows one colour scheme.
    val colors = OutlinedTextFieldDefaults.colors()
    // A style without its own colour takes the field's text colour for the current state.
    val textColor = textStyle.color.takeOrElse {
        // The fallback colour is picked in a fixed order: disabled wins over error, and error wins
        // over normal. The focused text colour is never chosen, so focused and unfocused text
        // share unfocusedTextColor.
        when {
            !enabled -> colors.disabledTextColor
            isError -> colors.errorTextColor
            else -> colors.unfocusedTextColor
        }
    }
    // merge keeps a colour the caller set, because textColor equals that colour whenever it is
    // specified. The cursor switches to the error colour while isError is true.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.onFocusChanged { onFocusChanged(it.isFocused) },
        enabled = enabled,
        textStyle = textStyle.merge(TextStyle(color = textColor)),
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = true,
        interactionSource = interactionSource,
        cursorBrush = SolidColor(if (isError) colors.errorCursorColor else colors.cursorColor)
    ) { innerTextField ->
        OutlinedTextFieldDefaults.DecorationBox(
            value = value,
            innerTextField = innerTextField,
            enabled = enabled,
            singleLine = true,
            visualTransformation = VisualTransformation.None,
            interactionSource = interactionSource,
            isError = isError,
            label = label,
            placeholder = placeholder,
            leadingIcon = leadingIcon,
            trailingIcon = trailingIcon,
            suffix = suffix,
            supportingText = supportingText,
            colors = colors,
            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp),
            container = {
                OutlinedTextFieldDefaults.Container(
                    enabled = enabled,
                    isError = isError,
                    interactionSource = interactionSource,
                    colors = colors,
                    shape = shape
                )
            }
        )
    }
}
