/*
 * Renders a list card that shows the solar-current extra gain reported over Bluetooth, accepts a
 * new value, and sends set or reset configuration commands through the view model. The input text,
 * status message and error flag are MutableState objects owned by the caller, so they survive
 * recomposition and can be shared with it. The card only reads bluetoothData and connectionState.
 * Each edit clears the message, a rejected input sets it with the error flag, and a sent command
 * clears it.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.example.ble_demo.BluetoothViewModel
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.ble.ConnectionState
import com.example.ble_demo.ui.components.CompactOutlinedInputField
import com.example.ble_demo.ui.components.StringResources

import java.util.Locale

@Composable
fun LazyItemScope.ExtraGainItem(
    language: String,
    bluetoothData: State<BluetoothSolarData>,
    scExtraGainInput: MutableState<String>,
    scExtraGainMessage: MutableState<String>,
    bluetoothViewModel: BluetoothViewModel,
    scExtraGainMessageIsError: MutableState<Boolean>,
    connectionState: State<ConnectionState>
) {
    DebugCard(
        title = StringResources.getString("scExtraGainTitle", language),
        icon = Icons.Default.Tune,
        iconColor = androidx.compose.ui.graphics.Color(0xFF00897B)
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The value is formatted with Locale.US to two decimals, so 1.5 shows as "1.50" with a
            // dot whatever the device locale.
            DebugInfoRow(
                label = StringResources.getString("scExtraGainCurrent", language),
                value = String.format(Locale.US, "%.2f", bluetoothData.value.solarCurrentExtraGain)
            )
            // Only digits, dots and commas are kept, and the text is cut to five characters, so
            // "1,25x" becomes "1,25". Clearing the message on every edit hides feedback from an
            // earlier attempt.
            CompactOutlinedInputField(
                value = scExtraGainInput.value,
                onValueChange = {
                    scExtraGainInput.value = it.filter { c -> c.isDigit() || c == '.' || c == ',' }.take(5)
                    scExtraGainMessage.value = ""
                },
                label = { Text(StringResources.getString("scExtraGainLabel", language)) },
                supportingText = { Text(StringResources.getString("scExtraGainUnit", language)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                modifier = Modifier.fillMaxWidth()
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Worked cases: "1,255" normalizes to "1.255" and fails the pattern because it has
                // three fraction digits. "0.4" matches but is below the range. ".5" fails because
                // the pattern needs a leading digit. "2" passes and is sent as F=2.00. The button
                // is enabled only while connected.
                Button(
                    onClick = {
                        // Accept a decimal with at most two fraction digits, within 0.5..2.0
                        val normalized = scExtraGainInput.value.replace(',', '.')
                        val isValidInput = normalized.matches(Regex("\\d+(?:\\.\\d{1,2})?"))
                        val value = normalized.toFloatOrNull()
                        if (!isValidInput || value == null || value.isNaN() || value.isInfinite() || value !in 0.5f..2.0f) {
                            // The flag is set before the message, so the message first appears in
                            // the error colour; return@Button leaves the click lambda without
                            // sending anything.
                            scExtraGainMessageIsError.value = true
                            scExtraGainMessage.value = StringResources.getString("scExtraGainInvalid", language)
                            return@Button
                        }
                        scExtraGainMessage.value = ""
                        bluetoothViewModel.sendCommand("\$CFG,SET_SC_EXTRA_GAIN:F=${String.format(Locale.US, "%.2f", value)}")
                    },
                    modifier = Modifier.weight(1f),
                    enabled = connectionState.value == ConnectionState.CONNECTED
                ) {
                    Text(StringResources.getString("scExtraGainSet", language))
                }
                // Reset sends a command with no argument and leaves the typed input and the error
                // flag unchanged.
                OutlinedButton(
                    onClick = {
                        scExtraGainMessage.value = ""
                        bluetoothViewModel.sendCommand("\$CFG,RESET_SC_EXTRA_GAIN")
                    },
                    modifier = Modifier.weight(1f),
                    enabled = connectionState.value == ConnectionState.CONNECTED
                ) {
                    Text(StringResources.getString("scExtraGainReset", language))
                }
            }
            // The message row exists only while the text is non-empty; its colour comes from the
            // error flag, with green when the flag is false.
            if (scExtraGainMessage.value.isNotEmpty()) {
                Text(
                    text = scExtraGainMessage.value,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (scExtraGainMessageIsError.value) MaterialTheme.colorScheme.error else androidx.compose.ui.graphics.Color(0xFF2E7D32)
                )
            }
            // The impact note is always shown under the controls, whatever the connection or
            // message state.
            Text(
                text = StringResources.getString("scExtraGainImpact", language),
                style = MaterialTheme.typography.bodySmall,
                color = androidx.compose.ui.graphics.Color.Gray
            )
        }
    }
}
