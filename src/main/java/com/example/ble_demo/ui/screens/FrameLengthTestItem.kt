/*
 * Renders a debug card where the user enters a byte count and runs a frame length test through
 * BluetoothViewModel.testFrameLength. Three remembered states tie the pieces together: the
 * digit-only input text, a busy flag that disables the button from the click until the test
 * callback fires, and the result text that the callback fills. The result is drawn in a grey card
 * only once it is non-empty, and the button body shows a spinner while the busy flag is set.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CompareArrows
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.example.ble_demo.BluetoothViewModel
import com.example.ble_demo.ui.components.CompactOutlinedInputField
import com.example.ble_demo.ui.components.StringResources

@Composable
fun LazyItemScope.FrameLengthTestItem(
    bluetoothViewModel: BluetoothViewModel,
    language: String
) {
    // Held as text so the field can be edited freely; it is parsed only when the button is
    // clicked.
    var testLength by remember { mutableStateOf("128") }
    var testResult by remember { mutableStateOf("") }
    var isTesting by remember { mutableStateOf(false) }

    DebugCard("蓝牙帧长度测试", Icons.Default.CompareArrows, Color(0xFFFF9800)) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            CompactOutlinedInputField(
                value = testLength,
                onValueChange = { testLength = it.filter { c -> c.isDigit() } },
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                label = { FrameLengthLabel(language) }
            )

            Button(
                onClick = {
                    val length = testLength.toIntOrNull() ?: 128
                    // Lengths outside 1..4096 are ignored
                    if (length > 0 && length <= 4096) {
                        // Set before the call so the button stays disabled until the callback
                        // clears it; a rejected length such as 5000 never sets it.
                        isTesting = true
                        // The callback reports success, bytes sent, bytes received and elapsed
                        // milliseconds; the time appears only in the success text.
                        bluetoothViewModel.testFrameLength(length) { success, sent, received, time ->
                            testResult = if (success) {
                                "✅ 测试成功\n发送: ${sent}字节\n接收: ${received}字节\n耗时: ${time}ms"
                            } else {
                                "❌ 测试失败\n发送: ${sent}字节\n接收: ${received}字节"
                            }
                            // Without this reset the button would stay disabled after the first
                            // test.
                            isTesting = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isTesting
            ) {
                TestButtonContent(isTesting)
            }

            // Before the first test the result is empty, so no card is drawn.
            if (testResult.isNotEmpty()) {
                Card(
                    colors = CardDefaults.cardColors(
                        containerColor = Color(0xFFF5F5F5)
                    )
                ) {
                    TestResultContent(testResult)
                }
            }
        }
    }
}

@Composable
private fun FrameLengthLabel(language: String) {
    Text(StringResources.getString("frameLengthBytes", language))
}

/**
 * The test button's label; like the card's title and result, its text is not localized.
 */
@Composable
internal fun TestButtonContent(isTesting: Boolean) {
    // The spinner is tinted with onPrimary so it contrasts with the button's fill.
    if (isTesting) {
        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = MaterialTheme.colorScheme.onPrimary)
        Spacer(modifier = Modifier.width(8.dp))
        Text("测试中...")
    } else {
        Text("发送测试")
    }
}

@Composable
internal fun TestResultContent(testResult: String) {
    Text(text = testResult, modifier = Modifier.padding(12.dp), style = MaterialTheme.typography.bodyMedium)
}
