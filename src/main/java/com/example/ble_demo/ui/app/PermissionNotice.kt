/*
 * Set of three permission notice states: explain, denied and settings, shown by bluetoothActionLauncher.
 */
package com.example.ble_demo.ui.app

internal enum class PermissionNotice {
    EXPLAIN,
    DENIED,
    SETTINGS
}
