/*
 * Shows a full-screen page of device information with a top bar, a scrolling list of device
 * details, a factory-reset section and a confirmation dialog. All device data comes in as
 * parameters, and the page reports actions back through callbacks. The only local state is the
 * dialog-visibility flag: FactoryResetSection sets it through a callback, and the dialog clears
 * it. A version request is sent when the page enters composition. The reset itself is requested
 * only through onFactoryReset, after the user confirms in the dialog.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.RestartAlt
import com.example.ble_demo.FactoryResetState
import com.example.ble_demo.model.DeviceInfo
import com.example.ble_demo.ui.components.SettingsCard
import com.example.ble_demo.ui.components.StringResources
import com.example.ble_demo.ui.components.cards.SystemInfoCard
import com.example.ble_demo.utils.ProductCapabilities

/**
 * System information page
 * Displays device information in a full screen
 */
@Composable
fun SystemInfoPage(
    deviceInfo: com.example.ble_demo.model.DeviceInfo,
    productCapabilities: com.example.ble_demo.utils.ProductCapabilities,
    currentLanguage: String,
    onDismiss: () -> Unit,
    onRequestVersionInfo: () -> Unit,
    isConnected: Boolean,
    factoryResetState: FactoryResetState?,
    onFactoryReset: () -> Unit
) {
    val language = currentLanguage
    // Starts false, so the dialog is hidden at first; remember keeps the value across
    // recompositions of this page.
    var showFactoryResetConfirm by remember { mutableStateOf(false) }

    // Request the device version once when the page appears
    LaunchedEffect(Unit) {
        // The Unit key never changes, so recompositions do not repeat this request, but it runs
        // again each time the page leaves and re-enters composition.
        onRequestVersionInfo()
    }

    Surface(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding(), // Apply system bars padding at root level
        color = Color(0xFFF5F5F5)
    ) {
        // The app bar sits above the list in a plain Column, so only the LazyColumn below scrolls.
        Column {
            // TopAppBar
            TopAppBar(
                title = {
                    SystemInfoTitle(language = language)
                },
                navigationIcon = {
                    SystemInfoNavigationIcon(onDismiss = onDismiss)
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary
                )
            )

            // Main content area with LazyColumn for device info items and factory reset
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Device information details
                item {
                    // Both items are always present, so the details come first and the reset
                    // section comes last regardless of the device data.
                    SystemInfoDetails(
                        deviceInfo = deviceInfo,
                        productCapabilities = productCapabilities,
                        language = language
                    )
                }

                // Factory Reset Section (at bottom of list)
                item {
                    // The section never opens the dialog itself; it only writes the page's flag
                    // through this lambda, which makes the dialog below appear on the next
                    // recomposition.
                    FactoryResetSection(
                        isConnected = isConnected,
                        factoryResetState = factoryResetState,
                        showConfirmDialog = { showFactoryResetConfirm = it },
                        language = language
                    )
                }
            }
        }
    }

    // Factory Reset Confirmation Dialog
    if (showFactoryResetConfirm) {
        // Tapping outside, pressing back or pressing cancel only clears the flag. Only the confirm
        // button also calls onFactoryReset, and it closes the dialog before making the request.
        AlertDialog(
            onDismissRequest = { showFactoryResetConfirm = false },
            confirmButton = {
                Button(
                    onClick = {
                        showFactoryResetConfirm = false
                        onFactoryReset()
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error
                    )
                ) {
                    // The button label comes from a separate composable that is given the current
                    // language.
                    ResetButtonContent(language = language)
                }
            },
            dismissButton = {
                TextButton(onClick = { showFactoryResetConfirm = false }) {
                    // All dialog strings are looked up by key and language on every recomposition,
                    // so a language change updates an open dialog.
                    Text(StringResources.getString("factoryResetCancel", language))
                }
            },
            title = {
                Text(StringResources.getString("factoryResetTitle", language))
            },
            text = {
                Text(StringResources.getString("factoryResetMessage", language))
            }
        )
    }
}

@Composable
private fun SystemInfoTitle(language: String) {
    Text(StringResources.getString("systemInfo", language), color = MaterialTheme.colorScheme.onPrimary)
}

@Composable
private fun SystemInfoNavigationIcon(onDismiss: () -> Unit) {
    IconButton(onClick = onDismiss) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = MaterialTheme.colorScheme.onPrimary)
    }
}

/**
 * The device details are the SystemInfoCard.
 */
@Composable
private fun SystemInfoDetails(deviceInfo: DeviceInfo, productCapabilities: ProductCapabilities, language: String) {
    SystemInfoCard(deviceInfo = deviceInfo, productCapabilities = productCapabilities, language = language)
}

/**
 * Shows the state of the last factory reset (null counts as IDLE) and the button that opens the
 * confirmation dialog. The button is disabled while disconnected or while a reset runs.
 */
@Composable
private fun FactoryResetSection(
    isConnected: Boolean,
    factoryResetState: FactoryResetState?,
    showConfirmDialog: (Boolean) -> Unit,
    language: String
) {
    val running = factoryResetState == FactoryResetState.RUNNING
    SettingsCard(
        title = StringResources.getString("factoryResetTitle", language),
        icon = Icons.Default.RestartAlt,
        iconColor = MaterialTheme.colorScheme.error
    ) {
        val stateKey = when (factoryResetState) {
            FactoryResetState.RUNNING -> "factoryResetRunning"
            FactoryResetState.SUCCESS_REBOOTING -> "factoryResetReconnectTip"
            FactoryResetState.PARTIAL_FAILURE_REBOOTING -> "factoryResetPartialFailure"
            FactoryResetState.UNVERIFIED -> "factoryResetUnverified"
            FactoryResetState.FAILED -> "factoryResetFailed"
            FactoryResetState.IDLE, null -> null
        }
        if (stateKey != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (running) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                    Spacer(modifier = Modifier.width(8.dp))
                }
                Text(
                    text = StringResources.getString(stateKey, language),
                    style = MaterialTheme.typography.bodySmall,
                    color = if (factoryResetState == FactoryResetState.FAILED) MaterialTheme.colorScheme.error else Color.Gray
                )
            }
        }
        Button(
            onClick = { showConfirmDialog(true) },
            modifier = Modifier.fillMaxWidth(),
            enabled = isConnected && !running,
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
        ) {
            Text(StringResources.getString("factoryResetTitle", language))
        }
    }
}

@Composable
private fun ResetButtonContent(language: String) {
    Text(StringResources.getString("confirm", language))
}
