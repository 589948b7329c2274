/*
 * Builds a full-screen Compose page for managing a Bluetooth connection, with a top bar that has a
 * back action, a connection status card and two tabs. State comes from BluetoothViewModel flows
 * collected with collectAsStateWithLifecycle, so each new emission recomposes the page. User
 * actions go back to the view models as plain calls: connect, disconnect, toggle other devices,
 * pause recording and the two clears. The selected tab is local remembered state. Index 0 shows
 * the filtered device list, whose "other devices" expanded flag lives in the view model's filtered
 * list. Index 1 shows the data tab, and every label is looked up in StringResources by the
 * language argument.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.BluetoothSearching
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ble_demo.BluetoothViewModel
import com.example.ble_demo.SolarControllerViewModel
import com.example.ble_demo.ble.BleDevice
import com.example.ble_demo.ble.FilteredDeviceList
import com.example.ble_demo.ui.components.StringResources
import com.example.ble_demo.ui.components.cards.ConnectionStatusCard
import com.example.ble_demo.ui.components.tabs.FilteredDeviceItem
import com.example.ble_demo.ui.theme.solarPrimary

/**
 * 蓝牙管理页面 - 不使用 AnimatedContent
 */
@Composable
fun BluetoothManagerPage(
    bluetoothViewModel: BluetoothViewModel,
    solarViewModel: SolarControllerViewModel,
    language: String,
    // Without the required permissions a tap does nothing here, and no request is made from this
    // screen; the app passes its permission launcher instead.
    onScanDevices: () -> Unit = {
        if (bluetoothViewModel.hasRequiredPermissions()) {
            bluetoothViewModel.startScan()
        }
    },
    onDismiss: () -> Unit
) {
    // These collections are lifecycle-aware, so they pause while the lifecycle is below STARTED
    // and resume with the flow's latest value. Each delegated val reads the current state value at
    // the point of use.
    val connectionState by bluetoothViewModel.connectionState.collectAsStateWithLifecycle()
    val connectedDeviceName by bluetoothViewModel.connectedDeviceName.collectAsStateWithLifecycle()
    val connectedDeviceAddress by bluetoothViewModel.connectedDeviceAddress.collectAsStateWithLifecycle()
    val discoveredDevices by bluetoothViewModel.discoveredDevices.collectAsStateWithLifecycle()
    val filteredDeviceList by bluetoothViewModel.filteredDevices.collectAsStateWithLifecycle()
    val receivedData by bluetoothViewModel.receivedData.collectAsStateWithLifecycle()
    val asciiData by bluetoothViewModel.asciiData.collectAsStateWithLifecycle()
    val isProtocolRecordPaused by bluetoothViewModel.isProtocolRecordPaused.collectAsStateWithLifecycle()

    // Plain remember keeps the index across recompositions but not across configuration changes or
    // leaving composition. In either of those cases the page reopens on tab 0, the device scan.
    var selectedTabIndex by remember { mutableStateOf(0) }

    // 简单的容器，不使用 AnimatedContent
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        // The content Box below takes weight(1f), so it gets only the height left after the top
        // bar, the status card and the tab row. That gives the LazyColumn inside it a bounded
        // height to scroll within.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 顶部导航栏
            TopAppBar(
                title = { BluetoothManagerTitle(language) },
                navigationIcon = {
                    BluetoothManagerNavigationIcon(onDismiss)
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = solarPrimary,
                    navigationIconContentColor = Color.White,
                    titleContentColor = Color.White
                )
            )

            // 连接状态卡片
            ConnectionStatusCard(
                connectionState = connectionState,
                deviceName = connectedDeviceName,
                deviceAddress = connectedDeviceAddress,
                onScan = onScanDevices,
                onDisconnect = { bluetoothViewModel.disconnect() },
                language = language
            )

            // Tab 选择
            TabRow(selectedTabIndex = selectedTabIndex) {
                // TabRow uses the same selectedTabIndex to place its indicator, and the tabs
                // report their index back through onTabSelected. The indicator and the when below
                // therefore always agree on which tab is active.
                BluetoothManagerTabs(
                    selectedTabIndex = selectedTabIndex,
                    onTabSelected = { selectedTabIndex = it },
                    language = language
                )
            }

            // 内容区
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // Only 0 and 1 have branches, so any other index would leave the content area
                // empty. BluetoothManagerTabs only ever produces these two indices.
                when (selectedTabIndex) {
                    0 -> {
                        // A tap hands the tapped BleDevice to connectToDevice. Toggling changes
                        // showOtherDevices in the view model, and the page sees the change only
                        // when filteredDevices emits a new list and this tab recomposes.
                        FilteredDeviceScanTab(
                            filteredDevices = filteredDeviceList,
                            onDeviceClick = { device ->
                                bluetoothViewModel.connectToDevice(device)
                            },
                            onToggleOtherDevices = { bluetoothViewModel.toggleOtherDevices() },
                            language = language
                        )
                    }
                    // The realtime flows are collected inside this branch, so they are only
                    // observed while tab 1 is composed. Switching back to tab 0 drops these
                    // collections.
                    1 -> {
                        // 获取实时数据点和统计
                        val realtimeDataPoints by solarViewModel.realtimeDataPoints.collectAsStateWithLifecycle()
                        // Each recomposition passes the latest point list and statistics straight
                        // through to DataReceiveTab without transforming them here.
                        val realtimeStatistics by solarViewModel.realtimeStatistics.collectAsStateWithLifecycle()

                        // There are two separate clears. onClearData acts on the Bluetooth logs
                        // (receivedData and asciiData), and onClearRealtimeData acts on the realtime
                        // points and statistics owned by solarViewModel.
                        DataReceiveTab(
                            receivedData = receivedData,
                            asciiData = asciiData,
                            realtimeDataPoints = realtimeDataPoints,
                            realtimeStatistics = realtimeStatistics,
                            isProtocolRecordPaused = isProtocolRecordPaused,
                            onToggleProtocolRecordPause = { bluetoothViewModel.toggleProtocolRecordPause() },
                            onClearData = { bluetoothViewModel.clearLogs() },
                            onClearRealtimeData = { solarViewModel.clearRealtimeData() },
                            language = language
                        )
                    }
                }
            }
        }
    }
}

/**
 * 设备扫描列表标签页（已过滤）
 */
@Composable
fun FilteredDeviceScanTab(
    filteredDevices: com.example.ble_demo.ble.FilteredDeviceList,
    onDeviceClick: (BleDevice) -> Unit,
    onToggleOtherDevices: () -> Unit,
    language: String
) {
    // The items are built in a fixed order: target header, target rows, other-devices header, then
    // the other rows if expanded. For example, with 2 targets, 3 others and the group collapsed,
    // the list has 4 entries (header, 2 rows, header). Expanding it makes 7.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The empty card depends on totalDevicesCount, not on the two list sizes. If that count
        // were non-zero while both lists were empty, the column would render no items at all.
        if (filteredDevices.totalDevicesCount == 0) {
            item { EmptyDeviceView(language) }
        }
        else {
            // 目标设备区域
            if (filteredDevices.targetDevices.isNotEmpty()) {
                item {
                    TargetDeviceHeader(deviceCount = filteredDevices.targetDevices.size, language = language)
                }
                // Each target row gets its own click lambda that captures its device, so the row's
                // onClick needs no argument.
                items(filteredDevices.targetDevices) { device ->
                    TargetDeviceItem(
                        device = device,
                        onClick = { onDeviceClick(device) },
                        language = language
                    )
                }
            }

            // 其他设备区域（可折叠）
            if (filteredDevices.otherDevices.isNotEmpty()) {
                // The header is shown whenever other devices exist, even when collapsed. This
                // keeps the count visible and the toggle reachable.
                item {
                    OtherDevicesHeader(
                        deviceCount = filteredDevices.otherDevices.size,
                        isExpanded = filteredDevices.showOtherDevices,
                        onToggle = onToggleOtherDevices,
                        language = language
                    )
                }

                // When collapsed, none of the other devices' rows are composed. Only the header
                // above stays in the list.
                if (filteredDevices.showOtherDevices) {
                    items(filteredDevices.otherDevices) { device ->
                        OtherDeviceItem(
                            device = device,
                            onClick = { onDeviceClick(device) },
                            language = language
                        )
                    }
                }
            }
        }
    }
}

/**
 * 设备扫描列表标签页（未过滤）
 */
@Composable
fun DeviceScanTab(
    devices: List<BleDevice>,
    onDeviceClick: (BleDevice) -> Unit,
    language: String
) {
    // This variant takes an unfiltered list and renders it in the given order. Every entry uses
    // the same non-target row style, and there is no grouping or collapsing.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        if (devices.isEmpty()) {
            item { EmptyDeviceView(language) }
        } else {
            items(devices) { device ->
                DeviceItem(device, onClick = { onDeviceClick(device) }, language = language)
            }
        }
    }
}

/**
 * Shown as the only list item when there are no devices. It has a search icon, a title line and a
 * hint line, both taken from StringResources.
 */
@Composable
private fun EmptyDeviceView(language: String) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color(0xFFF5F5F5))
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(32.dp),
            contentAlignment = Alignment.Center
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.BluetoothSearching,
                    contentDescription = null,
                    modifier = Modifier.size(64.dp),
                    tint = Color.Gray
                )
                Spacer(Modifier.height(16.dp))
                Text(
                    text = StringResources.getString("noDevicesFound", language),
                    color = Color.Gray,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Medium
                )
                Text(
                    text = StringResources.getString("clickSearchToScan", language),
                    color = Color.Gray,
                    fontSize = 14.sp
                )
            }
        }
    }
}

/**
 * The title has weight(1f, fill = false), so it takes only the width it needs, up to its share,
 * and ellipsizes on one line. The weighted Spacer after it then pushes the count to the right
 * edge. The count reads as the number, a space and the localized "units" string, for example "2 "
 * followed by that string.
 */
@Composable
private fun TargetDeviceHeader(deviceCount: Int, language: String) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = solarPrimary.copy(alpha = 0.1f))
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Default.Star,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = solarPrimary
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = StringResources.getString("targetDevices", language),
                    modifier = Modifier.weight(1f, fill = false),
                    color = solarPrimary,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Spacer(Modifier.weight(1f))
                Text(
                    text = "$deviceCount ${StringResources.getString("units", language)}",
                    color = solarPrimary,
                    fontSize = 12.sp,
                    maxLines = 1
                )
            }
        }
    }
}

/**
 * The whole card is clickable and calls onToggle, so a tap anywhere on the header expands or
 * collapses the group. The chevron only mirrors isExpanded; it does not change it.
 */
@Composable
private fun OtherDevicesHeader(
    deviceCount: Int,
    isExpanded: Boolean,
    onToggle: () -> Unit,
    language: String
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onToggle),
        colors = CardDefaults.cardColors(containerColor = Color(0xFFF5F5F5))
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Default.Devices,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = Color.Gray
            )
            Spacer(Modifier.width(12.dp))
            // The title fills the remaining width (weight 1f with fill), so the count and chevron
            // stay right-aligned however long the localized title is.
            Text(
                text = StringResources.getString("otherDevices", language),
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Text(
                text = "$deviceCount ${StringResources.getString("units", language)}",
                color = Color.Gray,
                fontSize = 12.sp
            )
            Spacer(Modifier.width(8.dp))
            // ExpandLess is shown while the group is open and ExpandMore while it is closed.
            Icon(
                imageVector = if (isExpanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                contentDescription = null,
                tint = Color.Gray
            )
        }
    }
}

/**
 * The top bar title comes from the "bluetoothManager" key in StringResources, in the page's
 * language.
 */
@Composable
private fun BluetoothManagerTitle(language: String) {
    Text(StringResources.getString("bluetoothManager", language))
}

/**
 * Back calls onDismiss directly. Its contentDescription is the fixed literal "Back" and is not
 * looked up in StringResources.
 */
@Composable
private fun BluetoothManagerNavigationIcon(onDismiss: () -> Unit) {
    IconButton(onClick = onDismiss) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }
}

// Tab 0 is the device scan and tab 1 the data view, the two branches of the page's when.
@Composable
private fun BluetoothManagerTabs(selectedTabIndex: Int, onTabSelected: (Int) -> Unit, language: String) {
    // Each tab's position in this list is its index, so reordering or adding keys changes which
    // when-branch of the page a tab opens. A new tab also needs a matching branch there.
    listOf("deviceScanTab", "dataReceiveTab").forEachIndexed { index, key ->
        Tab(
            selected = selectedTabIndex == index,
            onClick = { onTabSelected(index) },
            text = { Text(StringResources.getString(key, language)) }
        )
    }
}

// The device rows are the debugger's rows (ui.components.tabs), which take the device back on a tap.
@Composable
private fun TargetDeviceItem(device: BleDevice, onClick: () -> Unit, language: String) =
    FilteredDeviceItem(device = device, isTarget = true, onDeviceClick = { onClick() }, language = language)

/**
 * The wrapper turns the row's device callback into a no-argument call and ignores the device it is
 * passed. The caller's onClick has already captured the right device.
 */
@Composable
private fun OtherDeviceItem(device: BleDevice, onClick: () -> Unit, language: String) =
    FilteredDeviceItem(device = device, isTarget = false, onDeviceClick = { onClick() }, language = language)

/**
 * This renders exactly like OtherDeviceItem, with isTarget false and the device argument ignored
 * in favour of the captured onClick.
 */
@Composable
private fun DeviceItem(device: BleDevice, onClick: () -> Unit, language: String) =
    FilteredDeviceItem(device = device, isTarget = false, onDeviceClick = { onClick() }, language = language)
