/*
 * Shows the device's current SC extra gain, takes a new value from the user, and sends set or
 * reset commands through the view model. The caller owns the input text, the message text and the
 * error flag as MutableStates. Typing in the field clears the message. An invalid Apply shows an
 * error message. A valid Apply and a Reset both clear the message before sending. Both buttons
 * work only while the connection state is CONNECTED.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.example.ble_demo.BluetoothViewModel
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.ble.ConnectionState
import com.example.ble_demo.ui.components.CompactOutlinedInputField
import com.example.ble_demo.ui.components.StringResources

import java.util.Locale

/**
 * 调试页：SC Extra Gain
 *
 * UI：当前值显示 + 输入框 + 应用/重置 + 提示信息
 * 发送：
 *   Apply:  $CFG,SET_SC_EXTRA_GAIN:F=1.10
 *   Reset:  $CFG,RESET_SC_EXTRA_GAIN
 */
@Composable
fun DebugPageExtraGainContent(
    language: String,
    bluetoothData: State<BluetoothSolarData>,
    scExtraGainInput: MutableState<String>,
    scExtraGainMessage: MutableState<String>,
    bluetoothViewModel: BluetoothViewModel,
    scExtraGainMessageIsError: MutableState<Boolean>,
    connectionState: State<ConnectionState>
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Locale.US keeps '.' as the decimal separator whatever the device locale, so a gain of
        // 1.1 shows as "1.10".
        DebugInfoRow(
            label = StringResources.getString("scExtraGainCurrent", language),
            value = String.format(
                Locale.US,
                "%.2f",
                bluetoothData.value.solarCurrentExtraGain
            )
        )

        // 输入
        CompactOutlinedInputField(
            value = scExtraGainInput.value,
            onValueChange = { value ->
                val filtered = value.filter { it.isDigit() || it == '.' || it == ',' }
                scExtraGainInput.value = filtered.take(5)
                scExtraGainMessage.value = ""
            },
            modifier = Modifier.fillMaxWidth(),
            label = { ExtraGainInputLabel(language = language) },
            placeholder = { ExtraGainInputPlaceholder(language = language) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        )

        // 操作按钮：Apply / Reset
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Keyed on language so the error text follows a language switch. The input is read
            // from scExtraGainInput at click time, so edits need no new lambda.
            val onApplyExtraGain = remember(language, bluetoothViewModel) {
                applyGain@{
                    // A comma is accepted as the decimal mark, so "1,25" is checked and parsed as
                    // "1.25".
                    val value = scExtraGainInput.value.replace(',', '.')

                    // Needs one or more digits with an optional fraction of one or two digits.
                    // "1", "0.5" and "1.25" pass, while "1.", ".5", "1.234" and "1.2.3" fail even
                    // though the input filter lets those characters through.
                    val regex = Regex("""\d+(?:\.\d{1,2})?""")
                    val validFormat = regex.matches(value)
                    val numericValue = value.toFloatOrNull()

                    // The range is inclusive. "0.50" and "2" are accepted, while "0.49" and "2.01"
                    // are rejected with the localized invalid message.
                    if (!validFormat || numericValue == null || numericValue.isNaN() || numericValue.isInfinite() ||
                        numericValue !in 0.5f..2.0f
                    ) {
                        // The flag is set before the text so the message renders in the error
                        // colour.
                        scExtraGainMessageIsError.value = true
                        scExtraGainMessage.value = StringResources.getString("scExtraGainInvalid", language)
                        return@applyGain
                    }

                    // After validation the value is re-formatted to exactly two decimals, so input
                    // "1.1" sends "$CFG,SET_SC_EXTRA_GAIN:F=1.10".
                    scExtraGainMessage.value = ""
                    bluetoothViewModel.sendCommand(
                        "\$CFG,SET_SC_EXTRA_GAIN:F=${String.format(Locale.US, "%.2f", numericValue)}"
                    )
                }
            }
            // Stays disabled unless connected, so no command is queued while disconnected.
            Button(
                onClick = onApplyExtraGain,
                modifier = Modifier.weight(1f),
                enabled = (connectionState.value == ConnectionState.CONNECTED)
            ) {
                ApplyExtraGainLabel(language = language)
            }

            // Keyed only on the view model because reset uses neither the input nor the language.
            val onResetExtraGain = remember(bluetoothViewModel) {
                {
                    scExtraGainMessage.value = ""
                    // Sends a fixed reset command and leaves the typed input as it is.
                    bluetoothViewModel.sendCommand("\$CFG,RESET_SC_EXTRA_GAIN")
                }
            }
            OutlinedButton(
                onClick = onResetExtraGain,
                modifier = Modifier.weight(1f),
                enabled = (connectionState.value == ConnectionState.CONNECTED)
            ) {
                ResetExtraGainLabel(language = language)
            }
        }

        // Only shown while non-empty. It uses the error colour when the flag is set and a fixed
        // green otherwise.
        if (scExtraGainMessage.value.isNotEmpty()) {
            Text(
                text = scExtraGainMessage.value,
                color = if (scExtraGainMessageIsError.value) MaterialTheme.colorScheme.error else Color(0xFF2E7D32),
                style = MaterialTheme.typography.bodySmall
            )
        }

        // A gray explanatory note from StringResources that is always shown below the controls.
        Text(
            text = StringResources.getString("scExtraGainImpact", language),
            color = Color.Gray,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * This and the three helpers below each render a single localized string looked up by key.
 */
@Composable
private fun ExtraGainInputLabel(language: String) {
    Text(StringResources.getString("scExtraGainLabel", language))
}

@Composable
private fun ExtraGainInputPlaceholder(language: String) {
    Text(StringResources.getString("scExtraGainUnit", language))
}

@Composable
private fun ApplyExtraGainLabel(language: String) {
    Text(StringResources.getString("scExtraGainSet", language))
}

@Composable
private fun ResetExtraGainLabel(language: String) {
    Text(StringResources.getString("scExtraGainReset", language))
}
