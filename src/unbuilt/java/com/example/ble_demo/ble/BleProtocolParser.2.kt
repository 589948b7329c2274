/*
 * Builds a BatteryConfig from a map of protocol parameter strings plus a battery voltage class.
 * The battery type is resolved first from its protocol id. The voltage class is then mapped onto a
 * system voltage, and every other setting is read as an Int or Float through requiredInt or
 * requiredFloat.
 */
package com.example.ble_demo.ble

import com.example.ble_demo.model.BatteryConfig
import com.example.ble_demo.model.BatteryType
import com.example.ble_demo.model.BatteryVoltageClass
import com.example.ble_demo.model.SystemVoltage

class BleProtocolParser {

    private fun parseBatteryProfile(
        params: Map<String, String>,
        voltageClass: BatteryVoltageClass
    ): BatteryConfig {
        // When fromProtocolId yields null, error throws IllegalStateException, so no config is
        // built for an unrecognised type id.
        val batteryType = BatteryType.fromProtocolId(requiredInt(params, "")) ?: error("invalid T")
        return BatteryConfig(
            type = batteryType,
            systemVoltage = when (voltageClass) {
                BatteryVoltageClass.V12 -> SystemVoltage.V12
                BatteryVoltageClass.V24 -> SystemVoltage.V24
                // Only the 12 V and 24 V classes get a fixed system voltage; 36 V and 48 V both
                // fall back to AUTO.
                BatteryVoltageClass.V36, BatteryVoltageClass.V48 -> SystemVoltage.AUTO
            },
            ratedQ = requiredFloat(params, ""),
            lowVoltageLoadOut = requiredFloat(params, ""),
            absorptionMinutes = requiredInt(params, ""),
            fvOffset = requiredFloat(params, ""),
            fv = requiredFloat(params, ""),
            ovDropReconnect = requiredFloat(params, ""),
            ov = requiredFloat(params, ""),
            eqv = requiredFloat(params, ""),
            ueqrt = requiredFloat(params, ""),
            oeqrt = requiredFloat(params, ""),
            equalizeIntervalDays = requiredInt(params, ""),
            overdischargeMaxDays = requiredInt(params, ""),
            lowVoltageReconnect = requiredFloat(params, ""),
            hvdReconnect = requiredFloat(params, ""),
            ovp = requiredFloat(params, ""),
            uvp = requiredFloat(params, "")
        )
    }

}
