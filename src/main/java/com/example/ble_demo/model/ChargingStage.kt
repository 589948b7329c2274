package com.example.ble_demo.model

/**
 * Charging stages of the device's charge state (see BleConstants.convertChargeStateToEnum).
 */
enum class ChargingStage {
    PRECHARGE,
    BULK,
    ABSORPTION,
    FLOAT,
    EQUALIZATION,
    PROTECTION,
    COMPLETE
}
