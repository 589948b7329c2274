/*
 * Maps each history time state to an integer wire code and back.
 */
package com.example.ble_demo.model

enum class HistoryTimeState(val wire: Int) {
    UNSYNCED(0),
    SYNCED(1),
    UNKNOWN(2);

    companion object {
        /**
         * Unknown codes throw IllegalArgumentException.
         */
        fun fromWire(value: Int): HistoryTimeState =
            values().firstOrNull { it.wire == value }
                ?: throw IllegalArgumentException("invalid history time state")
    }
}
