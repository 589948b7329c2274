/*
 * Renders a scrollable battery page made of two cards: a row with the localized voltage label and
 * the current voltage reading, followed by a key-record card. Labels are looked up through
 * StringResources with the language argument. The voltage shown comes only from
 * displayBatteryVoltage, and connection state decides whether a number or a dash appears. The
 * record card receives its inputs and callback unchanged.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.ui.components.KeyRecordCard
import com.example.ble_demo.ui.components.StringResources
import com.example.ble_demo.ui.theme.getAppPageBackgroundBrush
import java.util.Locale

@Composable
fun BatteryTab(
    bluetoothData: BluetoothSolarData,
    isConnected: Boolean,
    deviceId: String?,
    displayBatteryVoltage: Float,
    language: String,
    onSendCommand: (String) -> Unit,
    onRecordCommand: (String, (String?, Boolean) -> Unit) -> Unit
) {
    // A local helper, so every label lookup uses the language passed to this composable.
    fun batteryTabText(key: String): String = StringResources.getString(key, language)

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(getAppPageBackgroundBrush())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surface
                )
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives the label all width the value does not need, which pushes
                    // the voltage text to the row's end.
                    Text(
                        text = batteryTabText("batteryPageVoltage"),
                        style = MaterialTheme.typography.titleSmall,
                        modifier = Modifier.weight(1f)
                    )

                    // A dash is shown when disconnected or when the reading is not a positive
                    // finite number, so 0f, -1.5f, NaN and infinity all give "—", while 12.345f
                    // gives "12.35 V".
                    val batteryText =
                        if (!isConnected ||
                            displayBatteryVoltage.isInfinite() ||
                            displayBatteryVoltage.isNaN() ||
                            displayBatteryVoltage <= 0f
                        ) {
                            "—"
                        } else {
                            // Locale.getDefault() makes the decimal separator follow the device
                            // locale, so a locale using commas shows "12,35 V".
                            String.format(Locale.getDefault(), "%.2f V", displayBatteryVoltage)
                        }

                    Text(
                        text = batteryText,
                        style = MaterialTheme.typography.headlineMedium,
                        color = MaterialTheme.colorScheme.primary
                    )
                }
            }
        }

        item {
            // Connection state, language, device id and the record callback are passed through
            // unchanged.
            KeyRecordCard(
                connected = isConnected,
                language = language,
                deviceId = deviceId,
                send = onRecordCommand
            )
        }
    }
}
