/*
 * Builds the lazy-list item for the energy statistics card. The meter data, the validity state and
 * the language pass through unchanged.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.ble_demo.model.CapacityMeterData
import com.example.ble_demo.model.StatsValidityUiState

/**
 * The refresh and clear callbacks are forwarded as they are, so the card decides when to call
 * them. The card receives the whole validity state, not a single flag.
 */
internal fun EnergyStatisticsItem(
    capacityMeterData: CapacityMeterData,
    statsValidityUiState: StatsValidityUiState,
    language: String,
    onRefreshEnergyData: () -> Unit,
    onClearStatistics: () -> Unit
): @Composable LazyItemScope.() -> Unit = {
    EnergyStatisticsCard(
        capacityMeterData = capacityMeterData,
        statsValidityUiState = statsValidityUiState,
        language = language,
        onRefreshEnergyData = onRefreshEnergyData,
        onClearStatistics = onClearStatistics
    )
}
