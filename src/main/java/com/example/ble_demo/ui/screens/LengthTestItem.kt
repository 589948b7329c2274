/*
 * Renders a debug card where the user enters a byte count, asks the view model to run a
 * frame-length test of that size, and shows the outcome. Three remembered states work together:
 * the digit-only input text, a flag that disables the button while a test runs, and the result
 * text that makes the result card appear once it is non-empty. The callback given to
 * testFrameLength writes the result and clears the flag.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CompareArrows
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.ble_demo.BluetoothViewModel
import com.example.ble_demo.ui.components.CompactOutlinedInputField
import com.example.ble_demo.ui.components.StringResources

@Composable
fun LazyItemScope.LengthTestItem(
    bluetoothViewModel: BluetoothViewModel,
    language: String
) {
    // 帧长度测试状态
    val testLength = remember { mutableStateOf("128") }  // 默认测试 128 字节
    // Stays empty until the first callback arrives, so the result card is hidden before any test
    // completes.
    val testResult = remember { mutableStateOf("") }
    // Set before the test starts and cleared only inside the callback, so the button stays
    // disabled until the view model reports back.
    val isTesting = remember { mutableStateOf(false) }

    DebugCard(
        title = "蓝牙帧长度测试",
        icon = Icons.Default.CompareArrows,
        iconColor = Color(0xFFFF9800)
    ) {
        androidx.compose.foundation.layout.Column(verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(12.dp)) {
            // 测试长度输入
            CompactOutlinedInputField(
                value = testLength.value,
                onValueChange = { it: String ->
                    // 只允许数字输入
                    testLength.value = it.filter { c: Char -> c.isDigit() }
                },
                modifier = Modifier.fillMaxWidth(),
                label = { LengthTestLabel(language) },
                keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(
                    keyboardType = androidx.compose.ui.text.input.KeyboardType.Number
                )
            )

            // 发送测试按钮
            Button(
                onClick = {
                    val length = testLength.value.toIntOrNull() ?: 128
                    if (length > 0 && length <= 4096) {
                        // Reached only for lengths 1 to 4096. Blank input or a digit string too
                        // large for Int makes toIntOrNull return null, which falls back to 128. An
                        // entry such as 5000 or 0 does nothing.
                        isTesting.value = true
                        // The callback supplies success, bytes sent, bytes received and elapsed
                        // milliseconds. The time is shown only on success.
                        bluetoothViewModel.testFrameLength(length) { success, sent, received, time ->
                            testResult.value = if (success) {
                                "✅ 测试成功\n发送: ${sent}字节\n接收: ${received}字节\n耗时: ${time}ms"
                            } else {
                                "❌ 测试失败\n发送: ${sent}字节\n接收: ${received}字节"
                            }
                            // Runs on both outcomes, which re-enables the button.
                            isTesting.value = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isTesting.value
            ) {
                LengthTestButtonContent(isTesting)
            }

            // 显示结果
            if (testResult.value.isNotEmpty()) {
                Card(
                    colors = CardDefaults.cardColors(
                        containerColor = Color(0xFFF5F5F5)  // 浅灰色背景
                    )
                ) {
                    LengthTestResultContent(testResult)
                }
            }
        }
    }
}

@Composable
private fun LengthTestLabel(language: String) {
    Text(StringResources.getString("frameLengthBytes", language))
}

@Composable
private fun LengthTestButtonContent(isTesting: MutableState<Boolean>) {
    TestButtonContent(isTesting.value)
}

@Composable
private fun LengthTestResultContent(testResult: MutableState<String>) {
    TestResultContent(testResult.value)
}
