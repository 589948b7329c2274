/*
 * Keeps a rolling in-memory history of controller readings and summary statistics, both published
 * as StateFlows. addDataPoint is the only path that grows the history: it drops disconnected
 * readings, appends a point stamped with the current time, prunes points older than RETENTION_MS
 * and then recomputes the statistics from the pruned list. clearData empties both flows, and the
 * getters read the current list without changing it. Because pruning runs only on add, old points
 * stay in the list while no new readings arrive.
 */
package com.example.ble_demo.data

import com.example.ble_demo.model.SolarControllerData
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 实时数据管理器
 */
class RealtimeDataManager {
    
    // 实时数据点列表 - 缓存最近30分钟的数据
    private val _realtimeDataPoints = MutableStateFlow<List<RealtimeDataPoint>>(emptyList())
    val realtimeDataPoints: StateFlow<List<RealtimeDataPoint>> = _realtimeDataPoints.asStateFlow()
    
    // 实时数据统计信息
    private val _statistics = MutableStateFlow(RealtimeStatistics())
    val statistics: StateFlow<RealtimeStatistics> = _statistics.asStateFlow()
    
    /**
     * 添加新的REALTIME数据点
     * @param controllerData 太阳能控制器数据
     */
    fun addDataPoint(controllerData: SolarControllerData) {
        // 只有在已连接状态下才添加数据点
        if (!controllerData.isConnected) {
            // A disconnected reading leaves both the list and the statistics exactly as they were.
            return
        }
        
        android.util.Log.d("RealtimeDataManager", "尝试添加REALTIME数据点...")
        android.util.Log.d("RealtimeDataManager", "连接状态: ${controllerData.isConnected}")
        android.util.Log.d("RealtimeDataManager", "电池电压: ${controllerData.battery.voltage}V")
        android.util.Log.d("RealtimeDataManager", "太阳能功率: ${controllerData.solarPanel.power}W")
        
        // timestamp and timeString take their defaults here, so a point records when it was added,
        // not when the controller took the reading.
        val newDataPoint = RealtimeDataPoint(
            solarPanel = controllerData.solarPanel,
            battery = controllerData.battery,
            temperature = controllerData.temperature,
            isConnected = controllerData.isConnected
        )
        
        // The list is copied so the value already published is not mutated in place; a new list is
        // then assigned to the flow.
        val currentList = _realtimeDataPoints.value.toMutableList()
        val oldSize = currentList.size
        currentList.add(newDataPoint)
        
        // 保留最近30分钟的数据
        val thirtyMinutesAgo = System.currentTimeMillis() - RETENTION_MS
        // With RETENTION_MS at 1,800,000 ms, a point added at t=0 is removed by the first add
        // after t=1,800,000. The point just added is never removed, since its timestamp is now.
        currentList.removeAll { it.timestamp < thirtyMinutesAgo }
        
        _realtimeDataPoints.value = currentList
        android.util.Log.d("RealtimeDataManager", "REALTIME数据点添加成功！数据点数量: $oldSize -> ${currentList.size}")
        android.util.Log.d("RealtimeDataManager", "新数据点时间: ${newDataPoint.timeString}")
        
        updateStatistics()
    }
    
    /**
     * 清除所有REALTIME数据
     */
    fun clearData() {
        android.util.Log.d("RealtimeDataManager", "清除所有REALTIME数据，当前数据点数量: ${_realtimeDataPoints.value.size}")
        _realtimeDataPoints.value = emptyList()
        _statistics.value = RealtimeStatistics()
        android.util.Log.d("RealtimeDataManager", "REALTIME数据已清除完成")
    }
    
    /**
     * 获取最新的数据点
     */
    fun getLatestDataPoint(): RealtimeDataPoint? {
        return _realtimeDataPoints.value.lastOrNull()
    }
    
    /**
     * 获取数据点数量
     */
    fun getDataPointCount(): Int {
        return _realtimeDataPoints.value.size
    }
    
    /**
     * 获取指定时间范围内的数据点
     * @param startTime 开始时间戳
     * @param endTime 结束时间戳
     */
    fun getDataPointsInRange(startTime: Long, endTime: Long): List<RealtimeDataPoint> {
        // Both ends are inclusive; if startTime is greater than endTime the result is empty.
        return _realtimeDataPoints.value.filter { it.timestamp in startTime..endTime }
    }
    
    /**
     * 获取最近N个数据点
     * @param count 数据点数量
     */
    fun getRecentDataPoints(count: Int): List<RealtimeDataPoint> {
        val allPoints = _realtimeDataPoints.value
        // A negative count makes takeLast throw IllegalArgumentException.
        return if (allPoints.size <= count) allPoints else allPoints.takeLast(count)
    }
    
    /**
     * 获取指定时间窗口内的REALTIME数据点（按秒计算）
     * @param windowSeconds 时间窗口大小（秒）
     * 例如：windowSeconds=10 表示获取最近10秒内的数据点
     */
    fun getDataPointsForWindow(windowSeconds: Int): List<RealtimeDataPoint> {
        val currentTime = System.currentTimeMillis()
        // windowSeconds=10 gives a start 10,000 ms before now; the Long literal keeps the
        // multiplication from overflowing Int.
        val windowStartTime = currentTime - (windowSeconds * 1000L)
        
        return _realtimeDataPoints.value.filter { it.timestamp >= windowStartTime }
    }
    
    /**
     * 更新统计信息
     */
    private fun updateStatistics() {
        val dataPoints = _realtimeDataPoints.value
        android.util.Log.d("RealtimeDataManager", "更新统计信息，当前REALTIME数据点数量: ${dataPoints.size}")
        
        // Empty input resets the statistics to their defaults.
        if (dataPoints.isEmpty()) {
            _statistics.value = RealtimeStatistics()
            android.util.Log.d("RealtimeDataManager", "数据点为空，统计信息重置为默认值")
            return
        }
        
        val solarPowers = dataPoints.map { it.solarPanel.power }
        val batteryVoltages = dataPoints.map { it.battery.voltage }
        val temperatures = dataPoints.map { it.temperature.internalTemp }
        
        // The list is non-empty here, so the 0f fallbacks are not used and average() is over at
        // least one value. Since addDataPoint stores only connected readings, connectionUptime is
        // 100 for every list built by this class.
        val stats = RealtimeStatistics(
            totalDataPoints = dataPoints.size,
            timeSpanMs = if (dataPoints.size > 1) {
                // Points are appended in call order, so the span is last minus first; for points
                // at 1,000 and 61,000 ms it is 60,000 ms. A single point gives 0.
                dataPoints.last().timestamp - dataPoints.first().timestamp
            } else 0L,
            maxSolarPower = solarPowers.maxOrNull() ?: 0f,
            minSolarPower = solarPowers.minOrNull() ?: 0f,
            avgSolarPower = solarPowers.average().toFloat(),
            maxBatteryVoltage = batteryVoltages.maxOrNull() ?: 0f,
            minBatteryVoltage = batteryVoltages.minOrNull() ?: 0f,
            avgBatteryVoltage = batteryVoltages.average().toFloat(),
            maxTemperature = temperatures.maxOrNull() ?: 0f,
            minTemperature = temperatures.minOrNull() ?: 0f,
            avgTemperature = temperatures.average().toFloat(),
            connectionUptime = (dataPoints.count { it.isConnected }.toFloat() / dataPoints.size * 100f)
        )
        
        _statistics.value = stats
        android.util.Log.d("RealtimeDataManager", "统计信息更新完成: REALTIME数据点=${stats.totalDataPoints}, 平均太阳能功率=${stats.avgSolarPower}W, 平均电池电压=${stats.avgBatteryVoltage}V")
    }
    
    /**
     * 30 * 60 * 1000 = 1,800,000 ms.
     */
    companion object {
        // 数据点保留时间：30分钟
        private const val RETENTION_MS = 30 * 60 * 1000L
    }
}
