/*
 * Names the Bluetooth actions that the action launcher can be asked to perform.
 */
package com.example.ble_demo.ui.app

enum class BluetoothAction {
    SCAN,
    QUICK
}
