/*
 * Material 3 themes for the two programs: a light colour scheme built on solarPrimary, with dark
 * text on light surfaces.
 */
package com.example.ble_demo.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

private val LightColors = lightColorScheme(
    primary = solarPrimary,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFCDE8F2),
    onPrimaryContainer = Color(0xFF002A38),
    secondary = Color(0xFF2E7D32),
    onSecondary = Color.White,
    tertiary = Color(0xFFF2A516),
    onTertiary = Color(0xFF2B1B00),
    background = Color(0xFFF6F8FA),
    onBackground = Color(0xFF1B1F23),
    surface = Color.White,
    onSurface = Color(0xFF1B1F23),
    surfaceVariant = Color(0xFFE3E9ED),
    onSurfaceVariant = Color(0xFF47525A),
    error = Color(0xFFB3261E),
    onError = Color.White,
)

/** Theme of the product app (SolarControllerActivity). */
@Composable
fun SolarControllerTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = LightColors, content = content)
}

/** Theme of the Bluetooth debugger (MainActivity). */
@Composable
fun Ble_demoTheme(content: @Composable () -> Unit) = SolarControllerTheme(content)

/** Same theme under the name the previews use. */
@Composable
fun BleDemoTheme(content: @Composable () -> Unit) = SolarControllerTheme(content)

/**
 * The page background as a function. It stands in this file, not beside appPageBackgroundBrush,
 * because in one file its JVM name would clash with that property's getter.
 */
fun getAppPageBackgroundBrush(): Brush = appPageBackgroundBrush
