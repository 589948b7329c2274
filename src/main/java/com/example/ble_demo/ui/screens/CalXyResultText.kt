/*
 * Displays the CalXy result held in the caller's state, converted by formatCalXy10Result for the
 * given language.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

@Composable
fun ColumnScope.CalXyResultText(
    language: String,
    calXyResult: MutableState<String>
) {
    // Nothing here checks for an empty value, so the formatter receives whatever string the state
    // holds. Reading .value makes this text recompose on each change.
    Text(
        text = formatCalXy10Result(calXyResult.value, language),
        modifier = Modifier.padding(12.dp),
        style = MaterialTheme.typography.bodyMedium,
        fontFamily = FontFamily.Monospace
    )
}
