/*
 * Renders a debug settings panel: a localized connection-status row, a clock reading and two
 * labeled switches. Every displayed value is read from State objects passed in by the caller, so
 * the panel recomposes when they change. Each switch only calls a setter on its view model, either
 * BluetoothViewModel or SolarControllerViewModel, and shows its new position once the caller's
 * State reflects the change.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.ble_demo.BluetoothViewModel
import com.example.ble_demo.SolarControllerViewModel
import com.example.ble_demo.ble.ConnectionState
import com.example.ble_demo.ui.components.StringResources

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Reading .value inside the body subscribes this composable to each State; language picks the
 * StringResources text for every label.
 */
@Composable
fun DebugPageContent(
    language: String,
    connectionState: State<ConnectionState>,
    bluetoothViewModel: BluetoothViewModel,
    autoSyncTimeOnConnect: State<Boolean>,
    solarViewModel: SolarControllerViewModel,
    voltageDisplayFilterEnabled: State<Boolean>
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The when has one branch per ConnectionState value, so it needs no else. DISCONNECTING
        // reuses the "disconnected" text, so no separate closing state is shown.
        DebugInfoRow(StringResources.getString("status", language), when (connectionState.value) {
            ConnectionState.CONNECTED -> StringResources.getString("connected", language)
            ConnectionState.CONNECTING -> StringResources.getString("connecting", language)
            ConnectionState.DISCONNECTED -> StringResources.getString("disconnected", language)
            ConnectionState.DISCONNECTING -> StringResources.getString("disconnected", language)
        })
        
        // Formatted again on every recomposition, so it shows when this panel last recomposed, not
        // the time of any device reading. Uses 24-hour hours:minutes:seconds.
        val timestamp = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        DebugInfoRow("Last Update", timestamp)

        HorizontalDivider(color = Color(0xFFE6E6E6))

        // Auto Sync Time on Connect Setting
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text all width left after the switch, so a long hint wraps
            // instead of squeezing the switch.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text(
                    text = StringResources.getString("autoSyncOnConnect", language),
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Medium
                )
                Text(
                    text = StringResources.getString("autoSyncOnConnectHint", language),
                    style = MaterialTheme.typography.bodySmall,
                    color = Color.Gray
                )
            }
            
            // Keeps no toggle state of its own: checked mirrors autoSyncTimeOnConnect, so a tap
            // that leaves that State unchanged snaps back.
            Switch(
                checked = autoSyncTimeOnConnect.value,
                onCheckedChange = { enabled ->
                    bluetoothViewModel.setAutoSyncTimeOnConnect(enabled)
                }
            )
        }

        HorizontalDivider(color = Color(0xFFE6E6E6))

        // Voltage Display Filter Setting
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text(
                    text = StringResources.getString("voltageDisplayFilter", language),
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Medium
                )
                Text(
                    text = StringResources.getString("voltageDisplayFilterHint", language),
                    style = MaterialTheme.typography.bodySmall,
                    color = Color.Gray
                )
            }
            
            // This follows the same pattern, except the setter goes to the solar view model while
            // checked comes from voltageDisplayFilterEnabled.
            Switch(
                checked = voltageDisplayFilterEnabled.value,
                onCheckedChange = { enabled ->
                    solarViewModel.setVoltageDisplayFilterEnabled(enabled)
                }
            )
        }
    }
}
