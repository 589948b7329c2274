/*
 * Shows the ADC5 result in a monospace font, using text produced by formatAdc5Result from the
 * stored result and the language.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun ColumnScope.Adc5ResultText(language: String, adc5Result: MutableState<String>) {
    // Reads adc5Result.value here, so this text recomposes whenever the result state changes.
    Text(
        text = formatAdc5Result(adc5Result.value, language),
        modifier = Modifier.padding(12.dp),
        fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
        style = MaterialTheme.typography.bodyMedium
    )
}
