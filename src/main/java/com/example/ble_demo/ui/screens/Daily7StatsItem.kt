/*
 * Builds the lazy-list item for Daily7StatsCard from the daily records and the stats validity
 * state, beside Monthly12StatsItem's monthly card.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.ble_demo.model.DailyStatRecord
import com.example.ble_demo.model.StatsValidityUiState

/**
 * As for the monthly card, only historyBlockedByUnsyncedTime reaches the card, as centralBlocked.
 * The hourly-snapshot and daily-archive triggers go with the daily archive they feed.
 */
internal fun Daily7StatsItem(
    dailyRecords: List<DailyStatRecord>,
    statsValidityUiState: StatsValidityUiState,
    language: String,
    onRefreshDaily7: () -> Unit,
    onForceHourly: () -> Unit,
    onForceDaily: () -> Unit
): @Composable LazyItemScope.() -> Unit = {
    Daily7StatsCard(
        statsRecords = dailyRecords,
        centralBlocked = statsValidityUiState.historyBlockedByUnsyncedTime,
        language = language,
        onRefreshDaily7 = onRefreshDaily7,
        onForceHourly = onForceHourly,
        onForceDaily = onForceDaily
    )
}
