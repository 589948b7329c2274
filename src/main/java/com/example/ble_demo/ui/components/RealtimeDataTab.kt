/*
 * The realtime view of the Bluetooth page's data tab: a summary of the statistics, then one row
 * per realtime point, newest first (time, solar voltage and power, battery voltage and
 * temperature). Clearing is done by the tab's status bar, which hands onClearHistory on.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.data.RealtimeDataPoint
import com.example.ble_demo.data.RealtimeStatistics
import java.util.Locale

/**
 * 实时数据标签页
 */
@Composable
fun RealtimeDataTab(
    dataPoints: List<RealtimeDataPoint>,
    statistics: RealtimeStatistics,
    onClearHistory: () -> Unit,
    language: String
) {
    // With no points, only a gray hint to connect is shown and the function returns early. The
    // statistics card is therefore never drawn for an empty list, whatever statistics holds.
    if (dataPoints.isEmpty()) {
        Text(
            text = StringResources.getString("connectToStartCollecting", language),
            modifier = Modifier.padding(32.dp),
            color = Color.Gray
        )
        return
    }
    // A single lazy list holds the summary card as its first item and the point rows after it, so
    // the card scrolls away together with the rows.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        item {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(12.dp)) {
                    // The first summary line is the point count, then the average solar power to
                    // one decimal. For example, 42 points with an average of 12.345 W read "42 ·
                    // <label> 12.3W". Locale.US keeps the decimal point a dot in every language.
                    Text(
                        text = "${statistics.totalDataPoints} · " +
                            "${StringResources.getString("avgSolarPower", language)} " +
                            String.format(Locale.US, "%.1fW", statistics.avgSolarPower),
                        fontWeight = FontWeight.Medium,
                        fontSize = 13.sp
                    )
                    // The second summary line joins the maximum solar power and the maximum
                    // battery voltage. For example, 80.04 and 13.456 give "80.0W · 13.46V".
                    Text(
                        text = "${StringResources.getString("maximum", language)} " +
                            String.format(Locale.US, "%.1fW · %.2fV", statistics.maxSolarPower, statistics.maxBatteryVoltage),
                        fontSize = 12.sp,
                        color = Color.Gray
                    )
                }
            }
        }
        // asReversed is a reversed view of the list, not a copy, so the last point in dataPoints
        // becomes the first row. Without a key, rows are keyed by position.
        items(dataPoints.asReversed()) { point ->
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(point.timeString, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                // Column widths stay steady: PV voltage has two decimals, PV power one, battery
                // voltage two and controller temperature one. For example, 18.5, 37, 13.2 and 25
                // give "PV 18.50V 37.0W | BAT 13.20V | 25.0℃". Internal temperature is not shown.
                Text(
                    text = String.format(
                        Locale.US,
                        "PV %.2fV %.1fW | BAT %.2fV | %.1f℃",
                        point.solarPanel.voltage,
                        point.solarPanel.power,
                        point.battery.voltage,
                        point.temperature.controllerTemp
                    ),
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace
                )
            }
        }
    }
}
