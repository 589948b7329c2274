/*
 * The data tab: a lazy list of items (VoltHistoryChartItem … Monthly12StatsItem), from the volt history at the top,
 * through the realtime power and voltage charts, to the statistics cards. The app passes its
 * collected state and one repository call per button, in this parameter order.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ble_demo.HistoryReadProgress
import com.example.ble_demo.data.RealtimeDataPoint
import com.example.ble_demo.model.CapacityMeterData
import com.example.ble_demo.model.DailyStatRecord
import com.example.ble_demo.model.MonthlyStatRecord
import com.example.ble_demo.model.StatsValidityUiState
import com.example.ble_demo.model.VoltHistoryPoint
import com.example.ble_demo.ui.components.PowerChartSelection
import com.example.ble_demo.ui.components.VoltageChartSelection

@Composable
fun DataTab(
    realtimeDataPoints: List<RealtimeDataPoint>,
    capacityMeterData: CapacityMeterData,
    statsValidityUiState: StatsValidityUiState,
    dailyRecords: List<DailyStatRecord>,
    monthlyRecords: List<MonthlyStatRecord>,
    voltHistoryPoints: List<VoltHistoryPoint>,
    historyReadProgress: HistoryReadProgress,
    languageCode: String,
    onRefreshEnergy: () -> Unit,
    onRefreshDaily: () -> Unit,
    onRefreshMonthly: () -> Unit,
    onRefreshVoltHistory: () -> Unit,
    onClearVoltHistory: () -> Unit,
    onForceHourly: () -> Unit,
    onForceDaily: () -> Unit,
    onClearStats: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The chart settings live here, above the list, so they survive items scrolling out. Both
    // realtime charts share one window length; a null power step means automatic.
    val powerAxisStep = remember { mutableStateOf<Double?>(null) }
    val powerSelection = remember { mutableStateOf(PowerChartSelection()) }
    val voltageSelection = remember { mutableStateOf(VoltageChartSelection()) }
    val windowSeconds = remember { mutableStateOf(60) }
    // The points of the chosen window, counted back from now as RealtimeDataManager does.
    val windowStartMs = System.currentTimeMillis() - windowSeconds.value * 1000L
    val windowPoints = realtimeDataPoints.filter { it.timestamp >= windowStartMs }

    LazyColumn(
        modifier = modifier,
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item(content = VoltHistoryChartItem(voltHistoryPoints, historyReadProgress, languageCode, onRefreshVoltHistory, onClearVoltHistory))
        item(content = DataPurposeHintItem(languageCode))
        item(content = RealtimeChartsHeaderItem(languageCode))
        item(content = PowerChartItem(windowPoints, languageCode, powerAxisStep, powerSelection, windowSeconds))
        item(content = VoltageChartItem(windowPoints, languageCode, voltageSelection, windowSeconds))
        item(content = StatisticsHeaderItem(languageCode))
        item(content = StatsTimeNoticeItem(statsValidityUiState, languageCode))
        item(content = EnergyStatisticsItem(capacityMeterData, statsValidityUiState, languageCode, onRefreshEnergy, onClearStats))
        item(content = Daily7StatsItem(dailyRecords, statsValidityUiState, languageCode, onRefreshDaily, onForceHourly, onForceDaily))
        item(content = Monthly12StatsItem(monthlyRecords, statsValidityUiState, languageCode, onRefreshMonthly))
    }
}
