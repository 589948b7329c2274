/*
 * Builds a lazy-list item that warns about time problems affecting statistics.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.ble_demo.model.StatsValidityUiState

/**
 * The item emits nothing unless the time is not valid for stats or invalid time data exists.
 */
internal fun StatsTimeNoticeItem(
    statsValidityUiState: StatsValidityUiState,
    language: String
): @Composable LazyItemScope.() -> Unit = {
    if (!statsValidityUiState.isTimeValidForStats() || statsValidityUiState.hasInvalidTimeData) {
        StatsTimeNoticeCard(statsValidityUiState = statsValidityUiState, language = language)
    }
}
