package com.example.ble_demo.ble

/**
 * Scan results split into target (BSM) devices and the others; totalDevicesCount counts every
 * discovered device.
 */
data class FilteredDeviceList(
    val targetDevices: List<BleDevice>,
    val otherDevices: List<BleDevice>,
    val showOtherDevices: Boolean,
    val totalDevicesCount: Int
)
