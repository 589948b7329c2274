/*
 * The settings tab of the product app: it gets only the language, and shows the product guide.
 */
package com.example.ble_demo.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun SettingsTab(language: String, modifier: Modifier = Modifier) {
    ProductGuide(language, modifier)
}
