/*
 * Temperature status values; TemperatureData uses NORMAL as its default.
 */
package com.example.ble_demo.model

enum class TemperatureStatus {
    HIGH,
    LOW,
    NORMAL
}
