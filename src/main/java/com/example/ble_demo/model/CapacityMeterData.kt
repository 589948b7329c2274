/*
 * Energy counters for generation today and in total, both zero by default.
 */
package com.example.ble_demo.model

data class CapacityMeterData(
    val todayGeneration: Float = 0.0f,  // 今日发电量
    val totalGeneration: Float = 0.0f   // 累计发电量
)
