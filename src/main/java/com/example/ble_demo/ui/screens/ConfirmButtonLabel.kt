/*
 * Wraps the localized "confirm" text in a Text. It is called with a RowScope, so it can be used as
 * a button's content.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class ConfirmButtonLabel(
    private val language: String,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(measurementCalibrationPageText(language, "confirm"))
    }
}
