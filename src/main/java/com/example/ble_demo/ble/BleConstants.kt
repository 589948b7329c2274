/*
 * Holds the BLE UUIDs, the device-name filter, timing thresholds, preference keys and the lookup
 * tables that turn raw device codes into Chinese display text. No lookup throws: unknown charge
 * states return the input string unchanged, unknown battery types and alert codes get a generic
 * label, and unrecognised stage names map to PRECHARGE. chargeStateMap and
 * convertChargeStateToEnum list the same seven stage names, so a new stage has to be added to both
 * to get both a description and its own enum value.
 */
package com.example.ble_demo.ble

import java.util.UUID

/**
 * BLE相关常量统一管理
 */
object BleConstants {
    // UUID常量
    val SERVICE_UUID: UUID = UUID.fromString("0000FFFA-0000-1000-8000-00805F9B34FB")
    /**
     * The UUIDs are parsed once, when the object is first accessed; UUID.fromString throws
     * IllegalArgumentException on a malformed string, and that would make the first access to any
     * member of this object fail.
     */
    val WRITE_CHARACTERISTIC_UUID: UUID = UUID.fromString("0000FFFB-0000-1000-8000-00805F9B34FB")
    val NOTIFY_CHARACTERISTIC_UUID: UUID = UUID.fromString("0000FFFC-0000-1000-8000-00805F9B34FB")

    // 目标设备名前缀
    const val TARGET_DEVICE_PREFIX = "BSM"

    /**
     * Checks whether a scanned device name starts with the target prefix (case-insensitive).
     */
    fun isTargetDeviceName(name: String?): Boolean {
        // A null name, as from a device that advertises no name, is rejected. The prefix must
        // start the name but case is ignored, so "bsm01" and "BSM01" both pass while "XBSM01"
        // fails.
        return name != null && name.startsWith(TARGET_DEVICE_PREFIX, ignoreCase = true)
    }
    
    // 服务质量阈值
    const val RSSI_UPDATE_THRESHOLD = 3
    const val RSSI_UPDATE_INTERVAL = 1000L // 强度更新间隔(ms)
    const val SCAN_PERIOD = 10000L // 扫描持续时间(ms)
    
    // 偏好设置Key
    const val KEY_LAST_CONNECTED_ADDRESS = "last_connected_address"
    const val KEY_AUTO_SYNC_TIME_ON_CONNECT = "auto_sync_time_on_connect"
    
    // 充电状态映射
    val chargeStateMap = mapOf(
        "PRECHARGE" to "预充模式",
        "BULK" to "恒流充电",
        "ABSORPTION" to "恒压充电",
        "FLOAT" to "浮充维护",
        "EQUALIZATION" to "均衡充电",
        "PROTECTION" to "保护停充",
        "COMPLETE" to "充电完成"
    )

    // 提示编号对应的标题和内容
    fun getAlertMessage(alertCode: String): Pair<String, String> {
        // Codes must match exactly as strings, so " 1001" or "01001" fall through to the else
        // branch. That branch returns a generic title and puts the raw code into the body text, so
        // any input yields a displayable pair.
        return when (alertCode) {
            "1001" -> Pair("光伏板接入", "检测到新的光伏板已接入系统")
            "1002" -> Pair("光伏板断开", "光伏板已从系统中断开")
            "1101" -> Pair("电池电量低", "电池电量偏低，请注意充电")
            "1102" -> Pair("电池已充满", "电池已充满，已进入浮充维护")
            "1103" -> Pair("电池过充保护", "检测到电池过充，已启动保护")
            "1104" -> Pair("电池欠压保护", "检测到电池欠压，已启动保护")
            "1105" -> Pair("充电连接异常", "检测到充电电流下降、端口电压异常升高，可能是电池保护板切断充电，或电池连接接触不良。请检查电池连接、保护板及充电参数。端口电压不能视为电芯实际电压。")
            "1201" -> Pair("负载过载", "负载功率过大，已启动保护")
            "1202" -> Pair("负载短路", "检测到负载短路，已自动断开")
            "1203" -> Pair("负载保护启动", "负载保护功能已启动")
            "1204" -> Pair("系统过温保护", "设备温度过高，已联动停止负载输出和充电")
            "1205" -> Pair("温度恢复", "设备温度已恢复正常，系统可恢复工作")
            "1301" -> Pair("温度过高", "系统温度过高，请注意散热")
            "1302" -> Pair("温度过低", "系统温度过低，请注意保温")
            "1303" -> Pair("温度恢复", "系统温度已恢复正常")
            "2001" -> Pair("MPPT充电开始", "MPPT充电控制器已启动")
            "2002" -> Pair("MPPT充电停止", "MPPT充电控制器已停止")
            "2003" -> Pair("MPPT充电异常", "MPPT充电控制器出现异常")
            "2101" -> Pair("PWM充电开始", "PWM充电控制器已启动")
            "2102" -> Pair("PWM充电停止", "PWM充电控制器已停止")
            "2103" -> Pair("PWM充电异常", "PWM充电控制器出现异常")
            "3001" -> Pair("通信异常", "检测到通信异常，请检查连接")
            "3002" -> Pair("蓝牙断开", "蓝牙连接已断开")
            "3101" -> Pair("ADC采样异常", "ADC采样出现异常")
            "3102" -> Pair("传感器异常", "传感器检测异常")
            "3103" -> Pair("电源异常", "电源系统出现异常")
            "4001" -> Pair("设置已保存", "系统设置已成功保存")
            "4002" -> Pair("设置已重置", "系统设置已重置为默认值")
            "4003" -> Pair("校准完成", "传感器校准已完成")
            "4101" -> Pair("手动开启负载", "负载已手动开启")
            "4102" -> Pair("手动关闭负载", "负载已手动关闭")
            "4103" -> Pair("手动开启充电", "充电已手动开启")
            "4104" -> Pair("手动关闭充电", "充电已手动关闭")
            else -> Pair("未知提示", "收到未知的提示编号: $alertCode")
        }
    }
    
    // 充电状态描述
    fun getChargeStateDescription(state: String): String {
        // The key lookup is case-sensitive: "BULK" gives its description, but "bulk" is returned
        // unchanged. convertChargeStateToEnum, by contrast, uppercases its input first.
        return chargeStateMap[state] ?: state
    }
    
    // 电池类型描述
    val batteryTypeMap = mapOf(
        0 to "密封铅酸电池",
        1 to "胶体电池",
        2 to "锂电池",
        3 to "开口铅酸电池",
        4 to "磷酸铁锂电池",
        5 to "自定义电池",
        6 to "AGM电池",
        7 to "钠离子电池",
        8 to "磷酸锰铁锂电池"
    )
    
    fun getBatteryTypeDescription(type: Int): String {
        // Any type outside 0..8, for example 9 or -1, gets the unknown-type label.
        return batteryTypeMap[type] ?: "未知类型"
    }

    fun convertChargeStateToEnum(chargeState: String): com.example.ble_demo.model.ChargingStage {
        // Uppercasing first makes "float" map to FLOAT. Any unrecognised name, such as "IDLE",
        // becomes PRECHARGE, so callers cannot tell an unknown state from a real precharge.
        return when(chargeState.uppercase()) {
            "PRECHARGE" -> com.example.ble_demo.model.ChargingStage.PRECHARGE
            "BULK" -> com.example.ble_demo.model.ChargingStage.BULK
            "ABSORPTION" -> com.example.ble_demo.model.ChargingStage.ABSORPTION
            "FLOAT" -> com.example.ble_demo.model.ChargingStage.FLOAT
            "EQUALIZATION" -> com.example.ble_demo.model.ChargingStage.EQUALIZATION
            "PROTECTION" -> com.example.ble_demo.model.ChargingStage.PROTECTION
            "COMPLETE" -> com.example.ble_demo.model.ChargingStage.COMPLETE
            else -> com.example.ble_demo.model.ChargingStage.PRECHARGE
        }
    }
    
    // 日志标签
    const val TAG = "BluetoothManager"
    const val PREF_NAME = "ble_preferences"
}
