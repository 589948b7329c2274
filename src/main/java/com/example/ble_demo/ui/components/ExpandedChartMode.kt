/*
 * Defines two expanded chart modes, each paired with a fixed string key.
 */
package com.example.ble_demo.ui.components

internal enum class ExpandedChartMode(val stringKey: String) {
    CURRENT_APP("currentAppChart"),
    SOC("socMainAxis")
}
