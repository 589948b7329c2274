/*
 * Builds the lazy-list item for Monthly12StatsCard from the monthly records and the stats validity
 * state.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.ble_demo.model.MonthlyStatRecord
import com.example.ble_demo.model.StatsValidityUiState

/**
 * Only the historyBlockedByUnsyncedTime flag of the validity state reaches the card, as
 * centralBlocked. Its other fields are not used here.
 */
internal fun Monthly12StatsItem(
    monthlyRecords: List<MonthlyStatRecord>,
    statsValidityUiState: StatsValidityUiState,
    language: String,
    onRefreshMonthly12: () -> Unit
): @Composable LazyItemScope.() -> Unit = {
    Monthly12StatsCard(
        statsRecords = monthlyRecords,
        centralBlocked = statsValidityUiState.historyBlockedByUnsyncedTime,
        language = language,
        onRefreshMonthly12 = onRefreshMonthly12
    )
}
