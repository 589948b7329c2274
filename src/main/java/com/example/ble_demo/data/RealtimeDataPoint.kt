package com.example.ble_demo.data

import com.example.ble_demo.model.BatteryData
import com.example.ble_demo.model.SolarPanelData
import com.example.ble_demo.model.TemperatureData
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * REALTIME数据点 - 存储单个数据点的完整信息
 */
data class RealtimeDataPoint(
    val timestamp: Long = System.currentTimeMillis(),
    val timeString: String = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date()),
    val solarPanel: SolarPanelData,
    val battery: BatteryData,
    val temperature: TemperatureData,
    val isConnected: Boolean
)
