/*
 * The info tab of the product app: a card of controller data (connection, model, versions and the
 * latest readings) and the device's event log, read page by page from the device by the solar view
 * model. The log card shows the read status and offers refresh-from-device and clear, both only
 * while connected and no read is running.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.List
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.model.LogEvent
import com.example.ble_demo.model.SolarControllerData
import com.example.ble_demo.model.StatisticsData
import com.example.ble_demo.ui.components.SettingsCard
import com.example.ble_demo.ui.components.StringResources
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * statistics and onSendCommand are taken as the app passes them; nothing on this tab reads a
 * statistics field (StatisticsData has none) or sends a raw command yet.
 */
@Composable
fun InfoTab(
    controllerData: SolarControllerData,
    solarData: BluetoothSolarData,
    isConnected: Boolean,
    language: String,
    logEvents: List<LogEvent>,
    deviceLogStatus: String,
    statistics: StatisticsData,
    onClearLogs: () -> Unit,
    onRefreshDeviceLog: () -> Unit,
    onSendCommand: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    fun text(key: String) = StringResources.getString(key, language)
    // NaN marks a reading the device has not sent yet.
    fun reading(value: Float, unit: String) = if (value.isNaN()) "--" else String.format(Locale.US, "%.2f %s", value, unit)
    val deviceInfo = controllerData.deviceInfo
    // The view model marks a running read with deviceLogReading, and refuses a second one then.
    val logIdle = isConnected && deviceLogStatus != "deviceLogReading"

    LazyColumn(
        modifier = modifier.padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            SettingsCard(title = text("info"), icon = Icons.Default.Info) {
                InfoRow(text("status"), text(if (isConnected) "connected" else "disconnected"))
                InfoRow(text("productModel"), deviceInfo.productModel)
                InfoRow(text("firmwareVersion"), deviceInfo.softwareVersion)
                InfoRow(text("hardwareVersion"), deviceInfo.hardwareVersion)
                InfoRow(text("batteryVoltage"), reading(solarData.batteryVoltage, "V"))
                InfoRow(text("solarVoltageLabel"), reading(solarData.solarVoltage, "V"))
                InfoRow(text("chargeBranchCurrent"), reading(solarData.chargeCurrent, "A"))
                InfoRow(text("chargeBranchPower"), reading(solarData.chargePower, "W"))
            }
        }
        item {
            SettingsCard(title = text("deviceLogTitle"), icon = Icons.Default.List) {
                Text(text(deviceLogStatus), color = Color(0xFF666666), style = MaterialTheme.typography.bodySmall)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = onRefreshDeviceLog, enabled = logIdle) { Text(text("refresh")) }
                    OutlinedButton(onClick = onClearLogs, enabled = logIdle) { Text(text("deviceLogClear")) }
                }
                if (logEvents.isEmpty()) {
                    Text(text("noData"), color = Color(0xFF999999))
                }
            }
        }
        items(logEvents, key = { it.index }) { event -> LogEventRow(event, language) }
    }
}

@Composable
private fun InfoRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = Color(0xFF666666), style = MaterialTheme.typography.bodyMedium)
        Text(value, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * The message is a string key or a ready text (an unknown key reads as itself), and the value may
 * join several keys with '|', as the reset reasons of a boot event do.
 */
@Composable
private fun LogEventRow(event: LogEvent, language: String) {
    // The device stamps entries in seconds (32 bits); an entry without a valid clock shows its index.
    val time = if (event.timeValid) {
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(event.timestamp * 1000L))
    } else {
        "#${event.index}"
    }
    val value = event.value.split('|').filter { it.isNotEmpty() }
        .joinToString(", ") { StringResources.getString(it, language) }
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(StringResources.getString(event.message, language), fontWeight = FontWeight.Medium)
            Text(value, color = Color(0xFF1976D2))
        }
        Text(time, color = Color(0xFF999999), style = MaterialTheme.typography.labelSmall)
        HorizontalDivider(modifier = Modifier.padding(top = 4.dp), color = Color(0xFFEDF1F5))
    }
}
