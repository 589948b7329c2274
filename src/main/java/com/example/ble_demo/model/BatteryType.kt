package com.example.ble_demo.model

/**
 * Lead-acid battery types. protocolId is the device's numeric type code ($CFG,BAT_TYPE=n and the
 * T field of battery frames): 0 sealed, 1 gel, 3 flooded, 6 AGM.
 */
enum class BatteryType(val protocolId: Int) {
    SEALED(0),
    GEL(1),
    FLOODED(3),
    AGM(6);

    companion object {
        /** Null for a code that names no type here (e.g. 2 lithium, 7 sodium-ion). */
        fun fromProtocolId(id: Int): BatteryType? = entries.firstOrNull { it.protocolId == id }
    }
}
