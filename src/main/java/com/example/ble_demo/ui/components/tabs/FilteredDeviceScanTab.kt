/*
 * Lays out the filtered scan tab from a FilteredDeviceList. While connected, an optional solar
 * data card comes first, then a target section and a collapsible section of other devices, each
 * with its own header. The component holds no state. Whether other devices are expanded comes only
 * from showOtherDevices, so the toggle callback takes effect only once the caller supplies a list
 * with that flag changed.
 */
package com.example.ble_demo.ui.components.tabs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ble_demo.ble.BleDevice
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.ble.ConnectionState
import com.example.ble_demo.ble.FilteredDeviceList

/**
 * 过滤后的设备扫描标签页
 */
@Composable
fun FilteredDeviceScanTab(
    filteredDevices: FilteredDeviceList,
    connectionState: ConnectionState,
    solarData: BluetoothSolarData,
    onDeviceClick: (BleDevice) -> Unit,
    onToggleOtherDevices: () -> Unit,
    language: String = "zh" // 语言参数
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // 连接状态和太阳能数据
        if (connectionState == ConnectionState.CONNECTED) {
            item {
                FilteredConnectedSolarDataItem(solarData)
            }
        }

        // Only totalDevicesCount decides whether the placeholder appears; when it is nonzero, each
        // section still appears only if its own list is non-empty.
        if (filteredDevices.totalDevicesCount == 0) {
            // 没有任何设备
            item {
                FilteredNoDevicesItem(language)
            }
        } else {
            // 目标设备区域
            if (filteredDevices.targetDevices.isNotEmpty()) {
                item {
                    TargetDevicesHeader(language, filteredDevices)
                }
                items(filteredDevices.targetDevices) { device ->
                    FilteredDeviceItem(
                        device = device,
                        isTarget = true,
                        onDeviceClick = onDeviceClick,
                        language = language
                    )
                }
            }

            // 其他设备区域（可折叠）
            if (filteredDevices.otherDevices.isNotEmpty()) {
                item {
                    // The header stays visible while the section is collapsed, which keeps the
                    // toggle reachable; it receives the whole list, not just the other devices.
                    OtherDevicesHeader(onToggleOtherDevices, language, filteredDevices)
                }

                if (filteredDevices.showOtherDevices) {
                    // isTarget false sets these rows apart from the target rows, which use the
                    // same component.
                    items(filteredDevices.otherDevices) { device ->
                        FilteredDeviceItem(
                            device = device,
                            isTarget = false,
                            onDeviceClick = onDeviceClick,
                            language = language
                        )
                    }
                }
            }
        }
    }
}
