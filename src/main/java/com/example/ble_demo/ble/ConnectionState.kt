/*
 * Four states of the Bluetooth link that the top bar and connection card switch on.
 */
package com.example.ble_demo.ble

enum class ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    DISCONNECTING
}
