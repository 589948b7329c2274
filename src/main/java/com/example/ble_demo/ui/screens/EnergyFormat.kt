/*
 * Formats an energy total for display. The value is in watt-hours, as the device reports it in
 * CapacityMeterData, and the decimal separator follows the device locale.
 */
package com.example.ble_demo.ui.screens

import java.util.Locale

/** 12.345f gives "12.35 Wh"; callers show their own dash for values that are not finite. */
fun formatEnergy(value: Float): String = String.format(Locale.getDefault(), "%.2f Wh", value)
