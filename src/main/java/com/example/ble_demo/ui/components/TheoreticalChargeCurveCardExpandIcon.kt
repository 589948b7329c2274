/*
 * Wraps a blue Material expand icon as a composable function object, usable wherever a composable
 * lambda is expected.
 */
package com.example.ble_demo.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class TheoreticalChargeCurveCardExpandIcon(
    private val language: String
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            imageVector = Icons.Default.OpenInFull,
            contentDescription = StringResources.getString("expandChart", language),
            tint = Color(0xFF1976D2)
        )
    }
}

/** The card's expand button shows the expand icon. */
@Composable
internal fun TheoreticalChargeCurveExpandIcon(language: String) = TheoreticalChargeCurveCardExpandIcon(language)()
