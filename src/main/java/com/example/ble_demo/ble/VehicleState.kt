/*
 * Vehicle state, parsed from an exact case-sensitive constant name; null or unmatched input yields
 * UNKNOWN.
 */
package com.example.ble_demo.ble

enum class VehicleState {
    UNKNOWN,
    DRIVING,
    PARKED;

    companion object {
        fun parse(value: String?): VehicleState =
            entries.firstOrNull { it.name == value } ?: UNKNOWN
    }
}
