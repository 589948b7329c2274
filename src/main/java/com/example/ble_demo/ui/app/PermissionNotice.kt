/*
 * File-private set of three permission notice states: explain, denied and settings.
 */
package com.example.ble_demo.ui.app

private enum class PermissionNotice {
    EXPLAIN,
    DENIED,
    SETTINGS
}
