package com.example.ble_demo.model

/**
 * Solar Controller Data
 * Every section falls back to its default values when not set
 */
data class SolarControllerData(
    val isConnected: Boolean = false,
    val battery: BatteryData = BatteryData(),
    val solarPanel: SolarPanelData = SolarPanelData(),
    val temperature: TemperatureData = TemperatureData(),
    val deviceInfo: DeviceInfo = DeviceInfo(),
    val systemTime: SystemTimeData = SystemTimeData(),
    val mppt: MpptData = MpptData() // MPPT Data
)
