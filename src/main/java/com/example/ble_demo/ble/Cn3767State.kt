/*
 * Maps a charge-state name to an enum value.
 */
package com.example.ble_demo.ble

enum class Cn3767State {
    UNKNOWN,
    CHARGING,
    FLOAT,
    INACTIVE,
    INVALID;

    val charging: Boolean get() = this == CHARGING || this == FLOAT

    companion object {
        /**
         * Exact, case-sensitive name match; any other string yields UNKNOWN.
         */
        fun parse(value: String): Cn3767State =
            entries.firstOrNull { it.name == value } ?: UNKNOWN
    }
}
