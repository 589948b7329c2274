/*
 * The connection card shared by the debugger and the Bluetooth page: the state, the connected
 * device's name and address when known, and one button. While disconnected the button scans;
 * while connected it disconnects; while a connection is being made or dropped it waits.
 */
package com.example.ble_demo.ui.components.cards

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.BluetoothConnected
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.ble.ConnectionState
import com.example.ble_demo.ui.components.StringResources

/**
 * 连接状态卡片
 */
@Composable
fun ConnectionStatusCard(
    connectionState: ConnectionState,
    onScan: () -> Unit,
    onDisconnect: () -> Unit,
    deviceName: String = "",
    deviceAddress: String = "",
    language: String = "zh"
) {
    // Only CONNECTED shows the device details and the disconnect button. The other three states
    // show the scan button instead.
    val connected = connectionState == ConnectionState.CONNECTED
    // There are 16dp of padding outside the card and 16dp inside the row, so the content sits 32dp
    // from the parent's edge.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
    ) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = if (connected) Icons.Default.BluetoothConnected else Icons.Default.Bluetooth,
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = if (connected) Color(0xFF4CAF50) else Color.Gray
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column the space left between the icon and the button,
            // which pushes the button to the end of the row.
            Column(modifier = Modifier.weight(1f)) {
                // The when has no else branch, so it must cover every ConnectionState. Adding a
                // state breaks compilation until it gets a string key here.
                Text(
                    text = StringResources.getString(
                        when (connectionState) {
                            ConnectionState.CONNECTED -> "connected"
                            ConnectionState.CONNECTING -> "connecting"
                            ConnectionState.DISCONNECTING -> "disconnecting"
                            ConnectionState.DISCONNECTED -> "disconnected"
                        },
                        language
                    ),
                    fontWeight = FontWeight.Bold
                )
                // The name and address are shown only while connected and only when not blank.
                // Blank values leave just the state line.
                if (connected && deviceName.isNotBlank()) Text(deviceName, fontSize = 14.sp)
                if (connected && deviceAddress.isNotBlank()) Text(deviceAddress, fontSize = 12.sp, color = Color.Gray)
            }
            if (connected) {
                OutlinedButton(onClick = onDisconnect) { Text(StringResources.getString("disconnect", language)) }
            } else {
                // During CONNECTING and DISCONNECTING the scan button is still shown but disabled,
                // so no scan can start while the link is changing.
                Button(onClick = onScan, enabled = connectionState == ConnectionState.DISCONNECTED) {
                    Text(StringResources.getString("scanDevices", language))
                }
            }
        }
    }
}
