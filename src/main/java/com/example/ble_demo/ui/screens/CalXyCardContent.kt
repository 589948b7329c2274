/*
 * Lays out the X/Y calibration button and its result. A click sets the shared loading flag and
 * asks the view model for readCalXy10. When its callback delivers text, the code stores it and
 * clears the flag. The button stays disabled in between, so only one read at a time is started
 * from this button.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.ble_demo.BluetoothViewModel

/**
 * 校准 x 和 y 卡片内容
 */
class CalXyCardContent(
    private val bluetoothViewModel: BluetoothViewModel,
    private val calXyLoading: MutableState<Boolean>,
    private val calXyResult: MutableState<String>,
    private val language: String
) {
    @Composable
    fun Content() {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = {
                    calXyLoading.value = true
                    bluetoothViewModel.readCalXy10 { result ->
                        calXyResult.value = result
                        // Because the flag is cleared only here, the button re-enables only once
                        // the callback has run.
                        calXyLoading.value = false
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !calXyLoading.value
            ) {
                CalXyButtonLabel(language, calXyLoading)
            }

            // 显示校准结果
            if (calXyResult.value.isNotEmpty()) {
                Card(
                    colors = CardDefaults.cardColors(containerColor = Color(0xFFF5F5F5))
                ) {
                    CalXyResultText(language, calXyResult)
                }
            }
        }
    }
}
