/*
 * The data tab's section header and statistics cards: the time notice, the energy totals with
 * refresh and clear, and the device's 7-day and 12-month archives. Every action goes out through
 * a callback; the cards hold only their own dialog flag.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ble_demo.model.CapacityMeterData
import com.example.ble_demo.model.DailyStatRecord
import com.example.ble_demo.model.MonthlyStatRecord
import com.example.ble_demo.model.StatsValidityUiState
import com.example.ble_demo.ui.components.StringResources
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * An icon and a bold title opening a group of list items.
 */
@Composable
internal fun SectionHeader(title: String, icon: ImageVector) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(8.dp))
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
    }
}

/**
 * Warns that the device time is not usable for statistics, and that some records carry an
 * invalid time, each only when it applies.
 */
@Composable
internal fun StatsTimeNoticeCard(statsValidityUiState: StatsValidityUiState, language: String) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF8E1))
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Warning, contentDescription = null, tint = Color(0xFFF9A825))
            Spacer(Modifier.width(8.dp))
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                if (!statsValidityUiState.isTimeValidForStats()) {
                    Text(StringResources.getString("statsTimeNotSynced", language), style = MaterialTheme.typography.bodySmall)
                }
                if (statsValidityUiState.hasInvalidTimeData) {
                    Text(StringResources.getString("statsInvalidTimeData", language), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/**
 * Today's and the total generation. Today's figure depends on the device's day, so it shows a
 * dash while the device time is not valid for statistics. Clearing asks for confirmation first.
 */
@Composable
internal fun EnergyStatisticsCard(
    capacityMeterData: CapacityMeterData,
    statsValidityUiState: StatsValidityUiState,
    language: String,
    onRefreshEnergyData: () -> Unit,
    onClearStatistics: () -> Unit
) {
    var confirmClear by remember { mutableStateOf(false) }
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            title = { Text(StringResources.getString("clearStatistics", language)) },
            text = { Text(StringResources.getString("clearStatisticsConfirmMessage", language)) },
            confirmButton = {
                TextButton(onClick = {
                    confirmClear = false
                    onClearStatistics()
                }) { Text(StringResources.getString("confirm", language)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmClear = false }) { Text(StringResources.getString("cancel", language)) }
            }
        )
    }
    StatsCard(StringResources.getString("energyStatistics", language), language, onRefreshEnergyData, refreshEnabled = true) {
        val today = if (statsValidityUiState.isTimeValidForStats()) statsEnergyText(capacityMeterData.todayGeneration) else "—"
        StatsRow(StringResources.getString("todaySolarGeneration", language), today)
        StatsRow(StringResources.getString("totalSolar", language), statsEnergyText(capacityMeterData.totalGeneration))
        TextButton(onClick = { confirmClear = true }) {
            Text(StringResources.getString("clearStatistics", language), style = MaterialTheme.typography.labelMedium)
        }
    }
}

/**
 * The device's last seven days, one row per day. The two triggers ask the device to take its
 * hourly snapshot and to archive today now, so today's figures reach the archive.
 */
@Composable
internal fun Daily7StatsCard(
    statsRecords: List<DailyStatRecord>,
    centralBlocked: Boolean,
    language: String,
    onRefreshDaily7: () -> Unit,
    onForceHourly: () -> Unit,
    onForceDaily: () -> Unit
) {
    StatsCard(StringResources.getString("daily7Title", language), language, onRefreshDaily7, refreshEnabled = !centralBlocked) {
        StatsRecordRows(statsRecords.map { it.timestamp to it }, "MM-dd", centralBlocked, language) { it.energyWh to it.peakSolarPowerW }
        if (!centralBlocked) {
            Row {
                TextButton(onClick = onForceHourly) {
                    Text(StringResources.getString("forceHourlySnapshot", language), style = MaterialTheme.typography.labelMedium)
                }
                TextButton(onClick = onForceDaily) {
                    Text(StringResources.getString("forceDailyArchive", language), style = MaterialTheme.typography.labelMedium)
                }
            }
        }
    }
}

/**
 * The device's last twelve months, one row per month. centralBlocked is the unsynced-time block
 * on history reads: the card then says why it stays empty and does not offer a refresh.
 */
@Composable
internal fun Monthly12StatsCard(
    statsRecords: List<MonthlyStatRecord>,
    centralBlocked: Boolean,
    language: String,
    onRefreshMonthly12: () -> Unit
) {
    StatsCard(StringResources.getString("monthly12Title", language), language, onRefreshMonthly12, refreshEnabled = !centralBlocked) {
        StatsRecordRows(statsRecords.map { it.monthTimestamp to it }, "yyyy-MM", centralBlocked, language) { it.energyWh to it.peakSolarPowerW }
    }
}

/**
 * Card with a title row and a refresh button, the body below.
 */
@Composable
private fun StatsCard(
    title: String,
    language: String,
    onRefresh: () -> Unit,
    refreshEnabled: Boolean,
    content: @Composable () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                IconButton(onClick = onRefresh, enabled = refreshEnabled, modifier = Modifier.size(36.dp)) {
                    Icon(Icons.Default.Refresh, contentDescription = StringResources.getString("refresh", language))
                }
            }
            content()
        }
    }
}

/**
 * One row per record: its start (epoch seconds) as a local date, its energy and its peak solar
 * power. Blocked or empty archives show a single line instead.
 */
@Composable
private fun <T> StatsRecordRows(
    records: List<Pair<Long, T>>,
    datePattern: String,
    blocked: Boolean,
    language: String,
    figures: (T) -> Pair<Float, Float>
) {
    when {
        blocked -> Text(StringResources.getString("statsBlockedByTime", language), color = Color.Gray, style = MaterialTheme.typography.bodySmall)
        records.isEmpty() -> Text(StringResources.getString("noData", language), color = Color.Gray, style = MaterialTheme.typography.bodySmall)
        else -> {
            val format = SimpleDateFormat(datePattern, Locale.getDefault())
            records.forEach { (startSec, record) ->
                val (energyWh, peakW) = figures(record)
                StatsRow(
                    format.format(Date(startSec * 1000)),
                    "${statsEnergyText(energyWh)}   ${StringResources.getString("maximum", language)} ${String.format(Locale.getDefault(), "%.1f W", peakW)}"
                )
            }
        }
    }
}

@Composable
private fun StatsRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text(label, color = Color(0xFF627386), style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        Text(value, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
    }
}

/** Watt-hours to one decimal, e.g. "123.4 Wh". */
private fun statsEnergyText(wh: Float): String = String.format(Locale.getDefault(), "%.1f Wh", wh)
