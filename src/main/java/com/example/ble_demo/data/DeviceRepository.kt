/*
 * Gives the rest of the app one object for BLE device work by forwarding each call to the injected
 * BluetoothManager and exposing that manager's solarData and connectionState flows directly. It
 * keeps no state or logic of its own, so the data, the order of commands and how failures are
 * reported all come from BluetoothManager.
 */
package com.example.ble_demo.data

import com.example.ble_demo.BluetoothManager
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.ble.ConnectionState
import com.example.ble_demo.model.BatteryConfig
import com.example.ble_demo.model.BatteryWriteOutcome
import kotlinx.coroutines.flow.StateFlow

/**
 * 设备仓库
 * 统一管理设备数据、连接状态与 BLE 命令发送
 */
class DeviceRepository(private val bluetoothManager: BluetoothManager) {

    /** 最新解码后的设备数据 */
    val solarData: StateFlow<BluetoothSolarData?>
        get() = bluetoothManager.solarData

    /** BLE 连接状态 */
    val connectionState: StateFlow<ConnectionState>
        get() = bluetoothManager.connectionState

    /** 发送原始命令 */
    fun sendCommand(command: String) = bluetoothManager.sendCommand(command)

    /** 触发实时数据查询 */
    fun queryRealtime() = bluetoothManager.refreshData()

    /**
     * The optional result callback is handed to BluetoothManager as given and defaults to null.
     */
    fun readBatteryConfiguration(onResult: ((Boolean, String) -> Unit)? = null) {
        bluetoothManager.readBatteryConfiguration(onResult)
    }

    /**
     * Like the read, the config and callback go straight through with no checks here, so any
     * validation of BatteryConfig is up to BluetoothManager.
     */
    fun writeBatteryConfiguration(
        config: BatteryConfig,
        onResult: ((BatteryWriteOutcome, String) -> Unit)? = null
    ) {
        bluetoothManager.writeBatteryConfiguration(config, onResult)
    }

    /**
     * Each query, trigger and clear below is a one-line delegation that returns whatever the
     * matching BluetoothManager call returns.
     */
    fun queryEnergy() = bluetoothManager.queryEnergyData()
    fun queryDaily7() = bluetoothManager.queryDaily7Data()
    fun queryMonthly12() = bluetoothManager.queryMonthly12Data()
    fun queryVolt48H() = bluetoothManager.queryVolt48H()
    fun clearVolt48H() = bluetoothManager.clearVolt48H()

    fun triggerDailyArchive() = bluetoothManager.triggerDailyArchive()
    fun triggerHourlySnapshot() = bluetoothManager.triggerHourlySnapshot()
    fun triggerMonthlyArchive() = bluetoothManager.triggerMonthlyArchive()
    fun clearStatistics() = bluetoothManager.clearStatistics()

}
