/*
 * Returns a battery type's display name from localized string resources for the given language.
 */
package com.example.ble_demo.ui.components

import com.example.ble_demo.model.BatteryType

internal fun localizedBatteryTypeName(type: BatteryType, language: String): String =
    StringResources.getString("batteryTypeLeadAcid", language)
