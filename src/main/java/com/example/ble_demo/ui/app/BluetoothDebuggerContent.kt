/*
 * Builds the debugger screen: a connection card sits above a five-tab row, and below it one body
 * is shown, chosen by the selected tab. Every tab body reads view-model flows collected here, so a
 * new emission recomposes only what uses it. User actions go back to the view model, or to onScan
 * for scanning. The selected tab and the typed ASCII text are held in remember state, so they
 * survive recomposition but reset when this composable leaves the composition.
 */
package com.example.ble_demo.ui.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.example.ble_demo.BluetoothViewModel
import com.example.ble_demo.ble.ConnectionState
import com.example.ble_demo.ui.components.StringResources
import com.example.ble_demo.ui.components.cards.ConnectionStatusCard
import com.example.ble_demo.ui.components.tabs.AsciiCommunicationTab
import com.example.ble_demo.ui.components.tabs.DataReceiveTab
import com.example.ble_demo.ui.components.tabs.FilteredDeviceScanTab
import com.example.ble_demo.ui.components.tabs.LogTab
import com.example.ble_demo.ui.components.tabs.SolarControllerTab

/**
 * 蓝牙调试器内容
 */
@Composable
fun BluetoothDebuggerContent(
    viewModel: BluetoothViewModel,
    onScan: () -> Unit,
    modifier: Modifier = Modifier,
    language: String = "zh"
) {
    // collectAsState subscribes to each flow for as long as this composable is composed. Each read
    // through these delegates sees the latest value.
    val connectionState by viewModel.connectionState.collectAsState()
    val discoveredDevices by viewModel.discoveredDevices.collectAsState()
    val filteredDevices by viewModel.filteredDevices.collectAsState()
    val receivedData by viewModel.receivedData.collectAsState()
    val asciiData by viewModel.asciiData.collectAsState()
    val logs by viewModel.logMessages.collectAsState()

    // The indices 0 to 4 must match both the order of the Tab calls and the branches of the when
    // below. A tab without a matching branch would show an empty body.
    var selectedTab by remember { mutableStateOf(0) }
    // This text is hoisted here, not into the ASCII tab, so it survives switching tabs. Each tab
    // body leaves the composition whenever another tab is selected.
    var inputText by remember { mutableStateOf("") }

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        ConnectionStatusCard(
            connectionState = connectionState,
            onScan = onScan,
            onDisconnect = { viewModel.disconnect() }
        )

        // TabRow underlines the tab whose index equals selectedTab, so that value has to stay
        // within 0 to 4.
        TabRow(
            selectedTabIndex = selectedTab
        ) {
            Tab(
                selected = selectedTab == 0,
                onClick = { selectedTab = 0 },
                text = { filteredScanTabLabel(language) }
            )
            Tab(
                selected = selectedTab == 1,
                onClick = { selectedTab = 1 },
                text = { solarTabLabel(language) }
            )
            Tab(
                selected = selectedTab == 2,
                onClick = { selectedTab = 2 },
                text = { asciiTabLabel(language) }
            )
            Tab(
                selected = selectedTab == 3,
                onClick = { selectedTab = 3 },
                text = { dataTabLabel(language) }
            )
            Tab(
                selected = selectedTab == 4,
                onClick = { selectedTab = 4 },
                text = { logTabLabel(language) }
            )
        }

        when (selectedTab) {
            0 -> {
                // solarData is collected only inside this branch. Its subscription starts when tab
                // 0 is shown and stops when another tab is chosen.
                val solarData by viewModel.solarData.collectAsState()

                FilteredDeviceScanTab(
                    filteredDevices = filteredDevices,
                    connectionState = connectionState,
                    solarData = solarData,
                    onDeviceClick = { device ->
                        viewModel.connectToDevice(device)
                    },
                    onToggleOtherDevices = {
                        viewModel.toggleShowOtherDevices()
                    }
                )
            }

            1 -> {
                // isConnected is true only for ConnectionState.CONNECTED. Every other state counts
                // as not connected.
                SolarControllerTab(
                    isConnected = connectionState == ConnectionState.CONNECTED,
                    onSendCommand = { command ->
                        viewModel.sendCommand(command)
                    }
                )
            }

            2 -> {
                // The field shows inputText, and each edit flows back through onInputChange into
                // the hoisted state. Sends go through the same viewModel.sendCommand as the solar
                // tab.
                AsciiCommunicationTab(
                    asciiData = asciiData,
                    isConnected = connectionState == ConnectionState.CONNECTED,
                    inputText = inputText,
                    onInputChange = { inputText = it },
                    onSendCommand = { command ->
                        viewModel.sendCommand(command)
                    }
                )
            }

            3 -> {
                // This tab only displays data; it gets no callbacks.
                DataReceiveTab(
                    receivedData = receivedData
                )
            }

            4 -> {
                // Clearing logs and checking permissions are passed straight to the view model.
                // The logs list updates through the flow collected above.
                LogTab(
                    logs = logs,
                    onClearLogs = { viewModel.clearLogs() },
                    onCheckPermissions = { viewModel.checkPermissionStatus() }
                )
            }
        }
    }
}

// 五个标签页的标题，顺序与上面的 Tab 一致
@Composable
private fun filteredScanTabLabel(language: String) = Text(StringResources.getString("deviceScanTab", language), fontSize = 12.sp)

@Composable
private fun solarTabLabel(language: String) = Text(StringResources.getString("controllerTab", language), fontSize = 12.sp)

@Composable
private fun asciiTabLabel(language: String) = Text("ASCII", fontSize = 12.sp)

@Composable
private fun dataTabLabel(language: String) = Text(StringResources.getString("data", language), fontSize = 12.sp)

@Composable
private fun logTabLabel(language: String) = Text(StringResources.getString("logTab", language), fontSize = 12.sp)
