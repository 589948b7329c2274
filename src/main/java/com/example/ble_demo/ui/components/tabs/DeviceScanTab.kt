/*
 * Builds the scrollable device list for the scan tab. While connected, an optional solar data card
 * comes first, followed by either a placeholder for no devices or one row per scanned device.
 * Device taps are forwarded unchanged to onDeviceClick.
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

/**
 * 设备扫描标签页
 */
@Composable
fun DeviceScanTab(
    devices: List<BleDevice>,
    connectionState: ConnectionState,
    solarData: BluetoothSolarData,
    onDeviceClick: (BleDevice) -> Unit,
    language: String = "zh" // 语言参数，默认中文
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // 如果已连接，显示连接状态和太阳能数据
        if (connectionState == ConnectionState.CONNECTED) {
            // This card comes first and appears even when the device list is empty, so it and the
            // placeholder can show together.
            item {
                ConnectedSolarDataItem(solarData)
            }
        }
        
        // 设备扫描列表
        if (devices.isEmpty()) {
            item {
                EmptyDevicesItem(language)
            }
        } else {
            // Rows follow the order of devices and carry no key, so they are tracked by position.
            items(devices) { device ->
                DeviceItem(
                    device = device,
                    onDeviceClick = onDeviceClick,
                    language = language
                )
            }
        }
    }
}
