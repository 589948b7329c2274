/*
 * Compile-time constants for app version name, version code and BLE protocol version.
 */
package com.example.ble_demo

object ProjectVersions {
    const val APP_VERSION_NAME = "0.1.11"
    const val APP_VERSION_CODE = 12
    const val BLE_PROTOCOL_VERSION = "0.1.7"
}
