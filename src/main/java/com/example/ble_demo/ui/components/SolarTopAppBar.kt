/*
 * The product app's top bar: the localized app name, then quick connect, the Bluetooth page and
 * the system settings dialog as icon buttons.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.BluetoothConnected
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.ble.ConnectionState
import com.example.ble_demo.ui.theme.solarPrimary

/**
 * The bar holds no state of its own: every action is a callback, and the title is looked up by
 * appNameKey in currentLanguage. The caller owns navigation, connection and quick-connect state.
 */
@Composable
fun SolarTopAppBar(
    appNameKey: String,
    currentLanguage: String,
    onSettingsClick: () -> Unit,
    onBluetoothClick: () -> Unit,
    onQuickConnectClick: () -> Unit,
    connectionState: ConnectionState,
    isQuickConnectBusy: Boolean
) {
    // Only CONNECTED counts here, so CONNECTING and DISCONNECTING show the same plain icon as
    // DISCONNECTED.
    val connected = connectionState == ConnectionState.CONNECTED
    // Actions appear left to right as quick connect, Bluetooth, then settings. The title stays on
    // one line and ends with an ellipsis when it is too long.
    TopAppBar(
        title = {
            Text(
                text = StringResources.getString(appNameKey, currentLanguage),
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        },
        actions = {
            // While a quick connect scans or connects, the button shows a spinner and takes no
            // second tap.
            IconButton(onClick = onQuickConnectClick, enabled = !isQuickConnectBusy) {
                if (isQuickConnectBusy) {
                    // A 20dp spinner with a 2dp stroke takes the place of the flash icon inside
                    // the same button.
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    // The flash icon's accessibility description is the localized quickConnect
                    // text.
                    Icon(
                        imageVector = Icons.Default.FlashOn,
                        contentDescription = StringResources.getString("quickConnect", currentLanguage)
                    )
                }
            }
            // The Bluetooth icon turns green while a device is connected.
            IconButton(onClick = onBluetoothClick) {
                // While connected, the icon becomes BluetoothConnected in green. Otherwise it is
                // the plain Bluetooth icon tinted with the theme's solarPrimary.
                Icon(
                    imageVector = if (connected) Icons.Default.BluetoothConnected else Icons.Default.Bluetooth,
                    contentDescription = StringResources.getString("bluetoothManager", currentLanguage),
                    tint = if (connected) Color(0xFF43A047) else solarPrimary
                )
            }
            IconButton(onClick = onSettingsClick) {
                // The settings button has no enabled flag, so it can be tapped in any connection
                // or quick-connect state.
                Icon(
                    imageVector = Icons.Default.Settings,
                    contentDescription = StringResources.getString("systemSettings", currentLanguage)
                )
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.White)
    )
}
