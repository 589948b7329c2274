package com.example.ble_demo.ble

import android.bluetooth.BluetoothDevice

/**
 * A device seen by the scan; name comes from the scan record or the cached device name.
 */
data class BleDevice(
    val name: String,
    val address: String,
    val rssi: Int,
    val device: BluetoothDevice
)
