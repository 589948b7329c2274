/*
 * Enumerates the six states a battery configuration can be in.
 */
package com.example.ble_demo.model

enum class BatteryConfigState {
    LOADING,
    SETUP_REQUIRED,
    READY,
    WRITING,
    COMMITTED_UNVERIFIED,
    ERROR
}
