/*
 * Maps battery types to display names and drawables, and derives from a BatteryData snapshot what
 * the voltage section shows and whether a configuration write may start. Each public function
 * reads BatteryData on its own and keeps no state, so they can be called in any order.
 */
package com.example.ble_demo.ui.components

import androidx.annotation.DrawableRes
import com.example.ble_demo.R
import com.example.ble_demo.model.BatteryConfigState
import com.example.ble_demo.model.BatteryData
import com.example.ble_demo.model.BatteryType
import com.example.ble_demo.model.BatteryVoltageMode
import com.example.ble_demo.model.SystemVoltage
import java.util.Locale

// Battery settings helpers: display names, image resources, number formatting, and the
// rules that decide voltage display and whether configuration can be written.

fun getBatteryDisplayName(type: BatteryType, language: String = "zh"): String =
    localizedBatteryTypeName(type, language)

/**
 * The when has no else branch, so adding a BatteryType value fails compilation until it gets a
 * drawable here.
 */
@DrawableRes
fun getBatteryImageResource(type: BatteryType): Int = when (type) {
    BatteryType.SEALED -> R.drawable.battery_sla
    BatteryType.GEL -> R.drawable.battery_gel
    BatteryType.FLOODED -> R.drawable.battery_fla
    BatteryType.AGM -> R.drawable.battery_agm
}

/**
 * Only FLOODED returns true; SEALED, GEL and AGM all return false.
 */
private fun supportsEqualization(type: BatteryType): Boolean = type == BatteryType.FLOODED

/**
 * Locale.US keeps a dot as the separator on any device; for example, 12.46 becomes "12.5V".
 */
private fun formatVoltageDisplay(value: Float): String = "%.1fV".format(Locale.US, value)

// Trailing zeros are only stripped from the fractional part.
private fun formatDecimalInput(value: Float, maxFractionDigits: Int): String =
    "%.${maxFractionDigits}f".format(Locale.US, value)
        .let { if ('.' in it) it.trimEnd('0').trimEnd('.') else it }

/**
 * Voltage info counts as present once the mode is set or a setup type was picked. Branch order
 * matters: UNSET wins even while loading, and a known active voltage beats the LOADING/WRITING
 * check. For example, mode set, active AUTO and state LOADING gives DETECTING.
 */
fun resolveBatteryVoltageDisplayPolicy(batteryData: BatteryData): BatteryVoltageDisplayPolicy {
    val hasVoltageInfo = batteryData.voltageMode != BatteryVoltageMode.UNSET || batteryData.setupTypeSelected
    val display = when {
        batteryData.voltageMode == BatteryVoltageMode.UNSET ->
            BatteryVoltageRecognitionDisplay.PENDING_CONFIGURATION
        batteryData.activeSystemVoltage == SystemVoltage.V12 ->
            BatteryVoltageRecognitionDisplay.RESOLVED_12V
        batteryData.activeSystemVoltage == SystemVoltage.V24 ->
            BatteryVoltageRecognitionDisplay.RESOLVED_24V
        batteryData.configState == BatteryConfigState.LOADING ||
            batteryData.configState == BatteryConfigState.WRITING ->
            BatteryVoltageRecognitionDisplay.DETECTING
        else ->
            BatteryVoltageRecognitionDisplay.UNIDENTIFIED
    }

    // The first argument is null unless hasVoltageInfo is true.
    return BatteryVoltageDisplayPolicy(
        batteryData.systemVoltage.takeIf { hasVoltageInfo },
        hasVoltageInfo,
        display
    )
}

fun resolveBatteryCompositionVoltage(batteryData: BatteryData): SystemVoltage? =
    when (batteryData.systemVoltage) {
        SystemVoltage.V12 -> SystemVoltage.V12
        SystemVoltage.V24 -> SystemVoltage.V24
        // A configured AUTO falls back to the active voltage, and gives null when that is AUTO
        // too.
        SystemVoltage.AUTO -> when (batteryData.activeSystemVoltage) {
            SystemVoltage.V12 -> SystemVoltage.V12
            SystemVoltage.V24 -> SystemVoltage.V24
            SystemVoltage.AUTO -> null
        }
    }

fun isBatteryConfigurationWriteEnabled(batteryData: BatteryData): Boolean =
    when (batteryData.configState) {
        BatteryConfigState.READY,
        BatteryConfigState.COMMITTED_UNVERIFIED -> true
        BatteryConfigState.SETUP_REQUIRED -> batteryData.setupTypeSelected
        // After an error, writing is allowed only when configRevision is above zero.
        BatteryConfigState.ERROR -> batteryData.configRevision > 0L
        BatteryConfigState.LOADING,
        BatteryConfigState.WRITING -> false
    }
