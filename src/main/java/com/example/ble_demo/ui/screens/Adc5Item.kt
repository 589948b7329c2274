/*
 * Renders a debug card with one button that reads ADC5 through the view model, and a panel that
 * shows the result. Two remembered states drive it. A click sets the loading flag and calls
 * readAdc5, and its callback stores the result string and clears the flag. The loading flag
 * disables the button and is handed to the button content. The result panel appears only once a
 * non-empty result exists.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Analytics
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.example.ble_demo.BluetoothViewModel
import com.example.ble_demo.ui.components.StringResources

@Composable
fun LazyItemScope.Adc5Item(language: String, bluetoothViewModel: BluetoothViewModel) {
    // An empty string means no result yet, and it also hides the panel if readAdc5 reports an
    // empty string. Remembered state lives with this lazy item, so it resets when the item leaves
    // composition.
    val adc5Result = remember { mutableStateOf("") }
    val adc5Loading = remember { mutableStateOf(false) }
    DebugCard(
        title = StringResources.getString("readAdc5Title", language),
        icon = Icons.Default.Analytics,
        iconColor = Color(0xFF9C27B0)
    ) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Button(
                            onClick = {
                                adc5Loading.value = true
                                bluetoothViewModel.readAdc5 { result ->
                                    adc5Result.value = result
                                    // The flag is cleared only inside the callback, so the button
                                    // stays disabled until readAdc5 calls back. If that callback
                                    // is never invoked, the button stays disabled.
                                    adc5Loading.value = false
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !adc5Loading.value
                        ) {
                            // The label content receives the state object itself rather than its
                            // value.
                            Adc5ButtonContent(language, adc5Loading)
                        }

                        // 结果栏（显示该单元操作结果）
                        if (adc5Result.value.isNotEmpty()) {
                            Card(
                                colors = CardDefaults.cardColors(
                                    containerColor = Color(0xFFF5F5F5)
                                )
                            ) {
                                // Shows the raw callback string after formatAdc5Result converts it
                                // for the current language.
                                Text(
                                    text = formatAdc5Result(adc5Result.value, language),
                                    modifier = Modifier.padding(12.dp),
                                    style = MaterialTheme.typography.bodyMedium,
                                    fontFamily = FontFamily.Monospace
                                )
                            }
                        }
    }
                }
}
