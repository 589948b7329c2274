/*
 * Controller and internal temperatures in ℃ with a status, NORMAL by default.
 */
package com.example.ble_demo.model

data class TemperatureData(
    val controllerTemp: Float = 0.0f,   // 控制器温度 ℃
    val internalTemp: Float = 0.0f,     // 内部温度 ℃
    val status: TemperatureStatus = TemperatureStatus.NORMAL
)
