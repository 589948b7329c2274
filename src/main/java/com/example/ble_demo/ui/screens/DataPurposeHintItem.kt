/*
 * Builds a lazy-list item that holds one localized hint text.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.example.ble_demo.ui.components.StringResources

/**
 * The text comes from StringResources under the dataPurposeHint key for the given language. It
 * uses the bodyMedium style and the theme's onSurfaceVariant color.
 */
internal fun DataPurposeHintItem(
    language: String
): @Composable LazyItemScope.() -> Unit = {
    Text(
        text = StringResources.getString("dataPurposeHint", language),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium
    )
}
