package com.example.ble_demo.model

/**
 * Nominal battery voltage class of a stored profile (the SV= field of battery frames).
 */
enum class BatteryVoltageClass(val volts: Int) {
    V12(12),
    V24(24),
    V36(36),
    V48(48);

    companion object {
        /** Null for any volts value that is not a class, 0 included. */
        fun fromVolts(volts: Int): BatteryVoltageClass? = entries.firstOrNull { it.volts == volts }
    }
}
