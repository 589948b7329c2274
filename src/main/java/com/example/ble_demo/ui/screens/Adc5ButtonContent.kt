/*
 * Builds the label for the ADC5 read button inside a Row. While loading, it shows a small spinner
 * and the "reading" text, otherwise the "readAdc5Btn" text, both looked up for the given language.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.ble_demo.ui.components.StringResources

@Composable
fun RowScope.Adc5ButtonContent(language: String, adc5Loading: MutableState<Boolean>) {
    // The spinner and its 8 dp gap appear only while loading, so the label shifts right during a
    // read.
    if (adc5Loading.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            strokeWidth = 2.dp
        )
        Spacer(modifier = Modifier.width(8.dp))
    }
    Text(
        if (adc5Loading.value) StringResources.getString("reading", language) 
        else StringResources.getString("readAdc5Btn", language)
    )
}
