package com.example.ble_demo

/**
 * Progress of the quick auto-connect: scan, connect to the picked device, then Connected or Failed
 * (reason is a string key such as bsmScanEmpty, or text).
 */
sealed class QuickConnectStatus {
    data object Idle : QuickConnectStatus()
    data object Scanning : QuickConnectStatus()
    data class Connecting(val deviceName: String, val deviceAddress: String) : QuickConnectStatus()
    data class Connected(val deviceName: String, val deviceAddress: String) : QuickConnectStatus()
    data class Failed(val reason: String) : QuickConnectStatus()
}
