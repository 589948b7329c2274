/*
 * Converts a decoded Bluetooth snapshot into the app's controller and time models by merging each
 * reading into the previous state rather than replacing it. mapToControllerData builds the
 * battery, solar panel, temperature, MPPT and device-info parts in turn, and reuses the previous
 * value wherever the snapshot lacks fresh data, so callers must pass in the latest current state
 * on every call. Battery configuration fields change only when a complete and different
 * configuration has arrived. The small converters turn protocol strings and numbers into enums,
 * and parseTimeString turns "H:M" text into clamped numbers.
 */
package com.example.ble_demo.data

import android.util.Log
import com.example.ble_demo.ble.BleConstants
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.model.BatteryConfig
import com.example.ble_demo.model.BatteryConfigState
import com.example.ble_demo.model.BatteryData
import com.example.ble_demo.model.BatteryStatus
import com.example.ble_demo.model.BatteryType
import com.example.ble_demo.model.BatteryVoltageClass
import com.example.ble_demo.model.BatteryVoltageMode
import com.example.ble_demo.model.ChargingStage
import com.example.ble_demo.model.DeviceInfo
import com.example.ble_demo.model.MpptData
import com.example.ble_demo.model.SolarControllerData
import com.example.ble_demo.model.SolarPanelData
import com.example.ble_demo.model.SystemTimeData
import com.example.ble_demo.model.SystemVoltage
import com.example.ble_demo.model.TemperatureData
import com.example.ble_demo.model.TemperatureStatus

object SolarDataMapper {

    /**
     * Returns a copy of currentData with live readings always taken from bluetoothData, while
     * configuration, generation totals, MPPT and device info keep their old values unless fresh
     * data is present.
     */
    fun mapToControllerData(
        bluetoothData: BluetoothSolarData,
        currentData: SolarControllerData
    ): SolarControllerData {
        // A config update needs both the meta and config parts to have arrived. It also needs a
        // revision or active-class change, or a pending LOADING/WRITING state. Without this gate,
        // every telemetry frame would reset setupTypeSelected and overwrite any edits the user is
        // making.
        val hasNewConfig = bluetoothData.batteryMetaReceived && bluetoothData.batteryConfigReceived && (
            bluetoothData.batteryConfigRevision != currentData.battery.configRevision ||
            bluetoothData.batteryActiveVoltageClass != currentData.battery.activeVoltageClass ||
            currentData.battery.configState == BatteryConfigState.LOADING ||
            currentData.battery.configState == BatteryConfigState.WRITING
        )
        // Picks the profile in three steps: the active class if it has a profile, otherwise the
        // fixed class if it has one, otherwise the profile with the lowest volts. For example, if
        // the active class is V24 with no profile and the fixed class is V12 with one, V12 is
        // chosen. The result is null only when there are no profiles at all.
        val batteryActiveClass = bluetoothData.batteryActiveVoltageClass?.takeIf { bluetoothData.batteryProfiles.containsKey(it) }
            ?: bluetoothData.batteryFixedVoltageClass?.takeIf { bluetoothData.batteryProfiles.containsKey(it) }
            ?: bluetoothData.batteryProfiles.keys.sortedBy { it.volts }.firstOrNull()
        val batteryActiveConfig = batteryActiveClass?.let { bluetoothData.batteryProfiles[it] }
        val newConfig = if (hasNewConfig) {
            mapperDebug("接收到电池配置数据，更新配置参数")
            // If no profile matched, the previous config is kept as the base, so only
            // systemVoltage changes.
            val base = batteryActiveConfig ?: currentData.battery.config
            base.copy(
                systemVoltage = when (bluetoothData.batteryVoltageMode) {
                    BatteryVoltageMode.AUTO -> SystemVoltage.AUTO
                    // In FIXED mode, any fixed class other than V24, including null, is treated as
                    // V12.
                    BatteryVoltageMode.FIXED -> if (bluetoothData.batteryFixedVoltageClass == BatteryVoltageClass.V24) SystemVoltage.V24 else SystemVoltage.V12
                    BatteryVoltageMode.UNSET -> SystemVoltage.AUTO
                }
            )
        } else {
            // Leaves the config untouched, including any values the user has edited locally.
            currentData.battery.config
        }
        // Voltage, current, level, status and charging fields come from every frame.
        // Config-derived fields follow hasNewConfig, and the active class follows
        // batteryMetaReceived alone.
        val newBattery = BatteryData(
            voltage = bluetoothData.batteryVoltage,
            compensatedVoltage = bluetoothData.batteryCompensatedVoltage,
            current = bluetoothData.chargeCurrent,
            level = bluetoothData.batterySoc,
            status = convertBatteryStatus(bluetoothData.batteryStatus),
            isCharging = bluetoothData.cn3767State.charging,
            chargingStage = BleConstants.convertChargeStateToEnum(bluetoothData.chargeState),
            type = if (hasNewConfig && batteryActiveConfig != null) batteryActiveConfig.batteryType else currentData.battery.type,
            systemVoltage = if (hasNewConfig) newConfig.systemVoltage else currentData.battery.systemVoltage,
            activeSystemVoltage = if (bluetoothData.batteryMetaReceived) when (bluetoothData.batteryActiveVoltageClass) {
                // The active system voltage is refreshed whenever meta arrives, even without a
                // full config update. A null or unknown class maps to AUTO.
                BatteryVoltageClass.V24 -> SystemVoltage.V24
                BatteryVoltageClass.V12 -> SystemVoltage.V12
                else -> SystemVoltage.AUTO
            } else currentData.battery.activeSystemVoltage,
            configState = when {
                // This follows a precedence order. With no new config, or with the setup flag not
                // yet received, the old state is kept. Otherwise SETUP_REQUIRED comes first, then
                // COMMITTED_UNVERIFIED, then READY.
                !hasNewConfig -> currentData.battery.configState
                !bluetoothData.batterySetupFlagReceived -> currentData.battery.configState
                bluetoothData.batterySetupRequired -> BatteryConfigState.SETUP_REQUIRED
                bluetoothData.batteryConfigCommittedUnverified -> BatteryConfigState.COMMITTED_UNVERIFIED
                else -> BatteryConfigState.READY
            },
            configRevision = if (hasNewConfig) bluetoothData.batteryConfigRevision else currentData.battery.configRevision,
            setupTypeSelected = if (hasNewConfig) false else currentData.battery.setupTypeSelected,
            voltageMode = if (hasNewConfig) bluetoothData.batteryVoltageMode else currentData.battery.voltageMode,
            supportedVoltageClasses = if (hasNewConfig) bluetoothData.batterySupportedVoltageClasses else currentData.battery.supportedVoltageClasses,
            validVoltageClasses = if (hasNewConfig) bluetoothData.batteryValidVoltageClasses else currentData.battery.validVoltageClasses,
            activeVoltageClass = if (bluetoothData.batteryMetaReceived) bluetoothData.batteryActiveVoltageClass else currentData.battery.activeVoltageClass,
            fixedVoltageClass = if (hasNewConfig) bluetoothData.batteryFixedVoltageClass else currentData.battery.fixedVoltageClass,
            profiles = if (hasNewConfig) bluetoothData.batteryProfiles else currentData.battery.profiles,
            config = newConfig
        )

        // Today's and total generation always come from the previous state and are never read from
        // the snapshot.
        val newSolarPanel = SolarPanelData(
            voltage = bluetoothData.solarVoltage,
            current = bluetoothData.solarCurrent,
            power = bluetoothData.solarPower,
            todayGeneration = currentData.solarPanel.todayGeneration,
            totalGeneration = currentData.solarPanel.totalGeneration
        )

        // Both the controller and internal temperatures take the same single reading.
        val newTemperature = TemperatureData(
            controllerTemp = bluetoothData.temperature,
            internalTemp = bluetoothData.temperature,
            status = convertTemperatureStatus(bluetoothData.temperature)
        )

        // 构建MPPT数据
        val newMpptData = if (bluetoothData.mpptAlgorithm != "UNKNOWN") {
            // An algorithm value of "UNKNOWN" keeps the previous MPPT block.
            MpptData(
                algorithm = bluetoothData.mpptAlgorithm,
                status = bluetoothData.mpptStatus,
                direction = bluetoothData.mpptDirection,
                oscillation = bluetoothData.mpptOscillation,
                stability = bluetoothData.mpptStability,
                efficiency = bluetoothData.mpptEfficiency,
                powerGain = bluetoothData.mpptPowerGain,
                pwmValue = bluetoothData.mpptPwmValue
            )
        } else {
            currentData.mppt // 保持当前值
        }

        // 构建设备信息 - 只有当蓝牙数据不是默认值时才更新
        val newDeviceInfo = if (bluetoothData.productModel == "未知" &&
            bluetoothData.productId == "未知" &&
            bluetoothData.hardwareVersion == "未知" &&
            bluetoothData.softwareVersion == "未知" &&
            bluetoothData.adcChipVersion == "未知") {
            // 如果蓝牙数据都是默认值，保持当前设备信息
            currentData.deviceInfo
        } else {
            // 否则更新设备信息
            currentData.deviceInfo.copy(
                productModel = bluetoothData.productModel,
                productId = bluetoothData.productId,
                hardwareVersion = bluetoothData.hardwareVersion,
                softwareVersion = bluetoothData.softwareVersion,
                adcChipVersion = bluetoothData.adcChipVersion
            )
        }

        // Marks the controller as connected on every mapping. Fields not listed here keep their
        // previous values.
        return currentData.copy(
            battery = newBattery,
            solarPanel = newSolarPanel,
            temperature = newTemperature,
            deviceInfo = newDeviceInfo,
            mppt = newMpptData,
            isConnected = true
        )
    }

    /**
     * Refreshes the device time and stamps it with the phone's current clock. synced is true only
     * for the exact string "SYNCED".
     */
    fun mapTimeData(
        bluetoothData: BluetoothSolarData,
        currentSystemTime: SystemTimeData
    ): SystemTimeData {
        return currentSystemTime.copy(
            deviceTime = bluetoothData.deviceTime,
            rawDeviceTime = bluetoothData.rawDeviceTime,
            currentTimeMillis = System.currentTimeMillis(),
            synced = bluetoothData.timeSyncStatus == "SYNCED",
            timeZone = bluetoothData.timeZone
        )
    }

    /**
     * The match ignores case, so "ovp" maps to OVERVOLTAGE. Any unrecognised or empty status falls
     * back to NORMAL.
     */
    fun convertBatteryStatus(status: String): BatteryStatus {
        return when (status.uppercase()) {
            "NORMAL" -> BatteryStatus.NORMAL
            "LOW" -> BatteryStatus.LOW
            "CRITICAL" -> BatteryStatus.CRITICAL
            "MISMATCH" -> BatteryStatus.MISMATCH
            "OVERVOLTAGE", "OVERVOLT", "OVP" -> BatteryStatus.OVERVOLTAGE
            "UNDERVOLTAGE", "UNDERVOLT", "UVP" -> BatteryStatus.UNDERVOLTAGE
            "DISCONNECT", "DISCONNECTED" -> BatteryStatus.DISCONNECT
            else -> BatteryStatus.NORMAL
        }
    }

    /**
     * Passes the numeric protocol id straight to BatteryType.fromProtocolId.
     */
    fun convertBatteryType(type: Int): BatteryType? {
        return BatteryType.fromProtocolId(type)
    }

    fun convertTemperatureStatus(temperature: Float): TemperatureStatus {
        // Both bounds are strict: exactly 60 or exactly 0 counts as NORMAL, 60.1 counts as HIGH,
        // and -0.5 counts as LOW.
        return when {
            temperature > 60f -> TemperatureStatus.HIGH
            temperature < 0f -> TemperatureStatus.LOW
            else -> TemperatureStatus.NORMAL
        }
    }

    fun parseTimeString(timeStr: String): Pair<Int, Int> {
        return try {
            // The input must contain exactly one colon. For example, "12:30:00" or "" gives (0,
            // 0).
            val parts = timeStr.split(":")
            if (parts.size == 2) {
                // A part that is not a number becomes 0, so "7:x" gives (7, 0).
                val hour = parts[0].toIntOrNull() ?: 0
                val minute = parts[1].toIntOrNull() ?: 0
                // Out-of-range values are clamped rather than rejected, so "25:70" gives (23, 59)
                // and "-3:05" gives (0, 5).
                Pair(hour.coerceIn(0, 23), minute.coerceIn(0, 59))
            } else {
                Pair(0, 0)
            }
        } catch (e: Exception) {
            // Any exception is logged with the input text, and the function returns midnight
            // instead of failing.
            Log.e("SolarDataMapper", "时间解析失败: $timeStr", e)
            Pair(0, 0)
        }
    }

    // 映射过程的调试日志
    private fun mapperDebug(message: String) {
        Log.d("SolarDataMapper", message)
    }
}
