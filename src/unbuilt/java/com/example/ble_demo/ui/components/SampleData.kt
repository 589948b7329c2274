/*
 * Builds fixed example values for the solar-controller model types and for a Bluetooth reading,
 * with no device or parsing involved. Each function constructs a fresh object on every call, so
 * the two share no state and can be called in any order. The values are chosen to match across
 * both samples: battery voltage, SOC, power, charging stage and status, and the solar voltage,
 * current and power all line up. Code that shows the two side by side therefore sees the same
 * numbers.
 */
package com.example.ble_demo.ui.components

import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.model.BatteryData
import com.example.ble_demo.model.BatteryStatus
import com.example.ble_demo.model.BatteryType
import com.example.ble_demo.model.ChargingStage
import com.example.ble_demo.model.DeviceInfo
import com.example.ble_demo.model.SolarControllerData
import com.example.ble_demo.model.SolarPanelData
import com.example.ble_demo.model.SystemVoltage
import com.example.ble_demo.model.TemperatureData
import com.example.ble_demo.model.TemperatureStatus
import com.example.ble_demo.utils.BatteryConfigPresets

/**
 * 示例数据
 */
object SampleData {

    /**
     * Fixed, connected snapshot. batteryConfig is the preset for the same SEALED type and V12
     * system voltage as the fields above, so the two agree.
     */
    fun sampleControllerData(): SolarControllerData {
        // A new instance is built on each call, so callers may modify it freely. The battery power
        // of 61.4 W comes from 12.8 V × 4.8 A, but BatteryData here is given no current; that 4.8
        // A appears only in the Bluetooth sample. The enum values BULK and NORMAL correspond to
        // the strings "BULK" and "NORMAL" used there. The solar power follows from its own fields,
        // 18.5 V × 5.2 A = 96.2 W. The battery preset is looked up at call time, so it reflects
        // whatever BatteryConfigPresets returns for SEALED at V12.
        return SolarControllerData(
            isConnected = true,
            battery = BatteryData(
                voltage = 12.8f,
                power = 61.4f,
                soc = 85,
                status = BatteryStatus.NORMAL,
                acCharging = true,
                chargingStage = ChargingStage.BULK,
                batteryType = BatteryType.SEALED,
                systemVoltage = SystemVoltage.V12,
                batteryConfig = BatteryConfigPresets.getPresetConfig(
                    BatteryType.SEALED,
                    SystemVoltage.V12
                )
            ),
            solarPanel = SolarPanelData(
                voltage = 18.5f,
                current = 5.2f,
                power = 96.2f,
                dailyEnergy = 15.5f,
                totalEnergy = 1256.8f
            ),
            temperature = TemperatureData(
                batteryTemp = 25.5f,
                controllerTemp = 28.2f,
                status = TemperatureStatus.NORMAL
            ),
            deviceInfo = DeviceInfo(
                deviceName = "太阳能控制器",
                hardwareVersion = "1.0",
                softwareVersion = "1.0",
                firmwareVersion = "0.1.4",
                modelCode = "BLINK",
                serialNumber = "BLINK_SOLAR_001"
            )
        )
    }

    /**
     * Shares voltage, SOC and solar readings with the controller snapshot. Powers are volts times
     * amps: 18.5 V × 5.2 A = 96.2 W, and 12.8 V × 4.8 A ≈ 61.4 W.
     */
    fun sampleBluetoothData(): BluetoothSolarData =
        BluetoothSolarData(
            batteryVoltage = 12.8f,
            batteryCurrent = 4.8f,
            batteryPower = 61.4f,
            batterySoc = 85,
            chargerStage = "BULK",
            batteryStatus = "NORMAL",
            faultCode = 0,
            solarVoltage = 18.5f,
            solarCurrent = 5.2f,
            solarPower = 96.2f,
            solarStatus = "CONN",
            batteryTemp = 25.5f,
            mosfetTemp = 75.0f,
            efficiency = 92.5f,
            alarmStatus = "NONE"
        )
}
