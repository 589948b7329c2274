/*
 * The app's colours. They are plain values, so they can be read inside a DrawScope as well as in
 * composables.
 */
package com.example.ble_demo.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Brand colour: the Bluetooth page's top bar (white text on it) and its accents. */
val solarPrimary = Color(0xFF1F6F8B)

/** Battery icon: the body and terminal, and the charge level drawn over the body. */
val batteryNormal = Color(0xFF9AA5AE)
val chargingColor = Color(0xFF43A047)

/** Light page background, from a pale blue at the top to a pale grey-green at the bottom. */
val appPageBackgroundBrush: Brush = Brush.verticalGradient(listOf(Color(0xFFEFF5F9), Color(0xFFF6F8F7)))
