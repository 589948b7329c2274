package com.example.ble_demo

import android.bluetooth.BluetoothGattCharacteristic
import android.os.Handler
import com.example.ble_demo.ble.BatteryReadStartPolicy
import com.example.ble_demo.ble.BleConstants
import com.example.ble_demo.ble.ConnectionState
import com.example.ble_demo.model.BatteryConfig
import com.example.ble_demo.model.BatteryWriteOutcome
import com.example.ble_demo.model.ChargingStage
import kotlinx.coroutines.flow.MutableStateFlow

class BluetoothManager {
    // 状态流(唯一数据源，线程安全)
    private val _connectionState = MutableStateFlow<ConnectionState>(ConnectionState.DISCONNECTED)

    private val handler: Handler

    // GATT相关
    private var writeCharacteristic: BluetoothGattCharacteristic? = null

    private var batteryReadInProgress = false
    private var batteryWriteContext: BatteryWriteContext? = null
    private var solarViewModel: SolarControllerViewModel? = null

    // === 调试功能：清空统计数据 ===

    // 清空所有统计数据（调试用）
    fun clearStatistics() {
        log("🗑️ [调试] 清空统计数据...")
        sendAsciiCommand("\$DEBUG,CLEAR_STATS")
    }

    // === 调试功能：固定PWM占空比设置 ===

    // 设置固定PWM占空比（调试功能）
    fun setFixedPwm(dutyPercent: Float) {
        // 限制范围0-100%
        val clampedDuty = dutyPercent.coerceIn(0f, 100f)
        // 强制使用US locale，确保小数点是点而不是逗号
        val command = "\$CFG,FIXED_PWM:${String.format(java.util.Locale.US, "%.1f", clampedDuty)}"
        log("🔧 [调试] 设置固定PWM: ${String.format(java.util.Locale.US, "%.1f", clampedDuty)}%")
        sendAsciiCommand(command)
    }

    // 取消固定PWM，恢复正常模式
    fun clearFixedPwm() {
        log("🔧 [调试] 取消固定PWM")
        sendAsciiCommand("\$CFG,FIXED_PWM:OFF")
    }

    // 开始手动均衡
    fun startEqualization() {
        log("开始手动均衡")
        sendAsciiCommand("\$CFG,EQ_CTRL:START")
    }

    // 停止手动均衡
    fun stopEqualization() {
        log("停止手动均衡")
        sendAsciiCommand("\$CFG,EQ_CTRL:STOP")
    }

    // 查询均衡状态
    fun queryEqualizationState() {
        sendAsciiCommand("\$CFG,EQ_CTRL:QUERY")
    }

    // === 发送功能 ===
    fun sendCommand(command: String) {
        if (!isBleStateThread()) {
            handler.post { sendCommand(command) }
            return
        }

        // 拦截出厂恢复命令
        if (command.trim() == "\$CFG,FACTORY_RESET") {
            factoryReset()
            return
        }

        when {
            // 基础查询命令
            command == "SYNC_PHONE_TIME" -> requestDeviceTimeSync("手动同步")
            command == "同步手机时间" -> requestDeviceTimeSync("手动同步")
            command == "REALTIME" || command == "QUERY_REALTIME" || command == "查询实时数据" -> sendAsciiCommand("\$QUERY,REALTIME")
            command == "POWER" || command == "查询功率统计" -> sendAsciiCommand("\$QUERY,POWER")
            command == "BATTERY" || command == "QUERY_BATTERY" || command == "查询电池信息" -> sendAsciiCommand("\$QUERY,BATTERY")
            command == "获取版本信息" -> sendAsciiCommand("\$GET,VERSION")
            command == "读取设备时间" -> {
                log("📤 [发送命令] 读取设备日期时间: \$CFG,GET_DATETIME")
                sendAsciiCommand("\$CFG,GET_DATETIME")
                log("📤 [发送命令] 读取自动校准状态: \$TIME_CAL,STATUS")
                sendAsciiCommand("\$TIME_CAL,STATUS")
            }
            command == "设置时间14:30:25" -> {
                log("📤 [发送命令] 设置具体时间: \$CFG,SET_TIME:14:30:25")
                sendAsciiCommand("\$CFG,SET_TIME:14:30:25")
            }

            // 标准充电参数设置
            command == "设置浮充电压13.8V" -> sendAsciiCommand("\$CFG,FLOAT_V=13.8")
            command == "设置均衡电压15.6V" -> sendAsciiCommand("\$CFG,EQUAL_V=15.6")
            command == "设置均衡时间120分钟" -> sendAsciiCommand("\$CFG,EQUAL_T=120")
            command == "设置快充电压14.4V" -> sendAsciiCommand("\$CFG,FAST_V=14.4")
            command == "禁用均衡充电" -> sendAsciiCommand("\$CFG,EQUAL_V=0.0")
            command == "设置恒压时间120分钟" -> sendAsciiCommand("\$CFG,FAST_CHG_T=120")

            // 低压保护设置
            command == "设置低压返回12.6V" -> sendAsciiCommand("\$CFG,LOW_V_RET=12.6")
            command == "设置低压断开10.8V" -> sendAsciiCommand("\$CFG,LOW_V_DISC=10.8")

            // 电池类型设置
            command == "设置密封铅酸电池" -> sendAsciiCommand("\$CFG,BAT_TYPE=0")
            command == "设置锂电池" -> sendAsciiCommand("\$CFG,BAT_TYPE=2")
            command == "设置胶体电池" -> sendAsciiCommand("\$CFG,BAT_TYPE=1")
            command == "设置开口铅酸电池" -> sendAsciiCommand("\$CFG,BAT_TYPE=3")
            command == "设置AGM电池" -> sendAsciiCommand("\$CFG,BAT_TYPE=6")
            command == "设置钠离子电池" -> sendAsciiCommand("\$CFG,BAT_TYPE=7")

            // 系统设置
            command == "设置12V系统" -> sendAsciiCommand("\$CFG,SYS_VOLTAGE=12")
            command == "设置24V系统" -> sendAsciiCommand("\$CFG,SYS_VOLTAGE=24")
            command == "设置自动检测" -> sendAsciiCommand("\$CFG,SYS_VOLTAGE=AUTO")
            command == "测试时间同步" -> {
                log("开始时间同步测试...")
                // 测试1：发送查询命令
                sendAsciiCommand("\$CFG,GET_DATETIME")
                // 延迟2秒后自动设置当前时间
                android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                    log("测试同步: 发送本地日期时间")
                    requestDeviceTimeSync("测试同步")
                    // 再次查询验证
                    android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                        log("测试验证: 读取设备日期时间")
                        sendAsciiCommand("\$CFG,GET_DATETIME")
                    }, 2000)
                }, 2000)
            }
            command == "查询PWM占空比" -> {
                log("📊 [PWM查询] 查询PWM占空比...")
                sendAsciiCommand("\$CFG,PWM_DUTY")
            }
            command == "📊 查询PWM占空比" -> {
                log("📊 [PWM查询] 查询PWM占空比...")
                sendAsciiCommand("\$CFG,PWM_DUTY")
            }
            command == "📊 查询PWM频率" -> {
                log("📊 [PWM查询] 查询PWM频率...")
            }
            command == "查询PWM频率" -> {
                log("📊 [PWM查询] 查询PWM频率...")
            }
            command.startsWith("\$CFG,SET_PWM_FREQ:") -> {
                log("⚙️ [PWM频率设置] 发送PWM频率设置命令: $command")
                sendAsciiCommand(command)
            }

            // 温度补偿设置

            command == "设置温度补偿-21mV/°C" -> sendAsciiCommand("\$CFG,TEMP_COMP=-21")
            // 批量配置电池参数

            command == "⚙️ 批量配置电池参数" -> {
                log("⚙️ [批量配置] 显示电池配置选择对话框...")
                showBatteryConfigDialog()
            }

            // 通用查询命令
            command == "QUERY_POWER" -> sendAsciiCommand("\$QUERY,POWER")
            command == "BATCH_GET_ALL_BATTERY_PARAMS" || command == "\$CFG,GET_BAT_META" -> {
                // 保持与"获取所有电池参数"相同的行为
                log("📋 获取所有电池参数...")
                batchGetAllBatteryParams()
            }

            command == "BATCH_SET_BATTERY_CONFIG" -> {
                // 保持与"批量配置电池参数"相同的行为
                log("⚙️ [批量配置] 显示电池配置选择对话框...")
                showBatteryConfigDialog()
            }

            command == "📋 获取所有电池参数" -> {
                log("📋 获取所有电池参数...")
                // 调用已存在的批量获取功能
                batchGetAllBatteryParams()
            }

            else -> {
                // 处理 $ 开头的ASCII命令
                if (command.startsWith("$")) {
                    sendAsciiCommand(command)
                } else {
                    // 尝试作为HEX命令发送
                    try {
                        val bytes = command.split(" ").map { it.toInt(16).toByte() }.toByteArray()
                        sendData(bytes)
                    } catch (e: Exception) {
                        log("无效的HEX格式: $command")
                    }
                }
            }
        }
    }

    // === 数据转换方法 ===

    fun getChargeStateDescription(state: String): String {
        return BleConstants.getChargeStateDescription(state)
    }

    fun getBatteryTypeDescription(type: Int): String {
        return BleConstants.getBatteryTypeDescription(type)
    }

    // 将充电状态字符串转换为ChargingStage枚举 - 委托给BleConstants
    fun convertChargeStateToEnum(chargeState: String): ChargingStage {
        return BleConstants.convertChargeStateToEnum(chargeState)
    }

    fun sendAsciiCommand(command: String, onResult: ((String?, Boolean) -> Unit)? = null) {
        if (!isBleStateThread()) {
            handler.post { sendAsciiCommand(command, onResult) }
            return
        }
        sendManagedCommand(command, false, null, onResult)
    }

    private fun sendAutomaticQuery(command: String) {
        sendManagedCommand(command, true, null, null)
    }

    private fun sendManagedCommand(
        command: String,
        automatic: Boolean,
        maxRetries: Int? = null,
        onResult: ((String?, Boolean) -> Unit)?
    ) {
        // 以下前缀的命令不进入发送队列，直接回调失败
        val blockedPrefixes = listOf(
            "\$QUERY,BMS_ALERT",
            "\$QUERY,CHARGE_ACCEPT_ALERT",
            "\$CFG,BMS_ALERT_ACK",
            "\$CFG,CHARGE_ACCEPT_ALERT_ACK",
            "\$REFF_TEST,",
            "\$CFG,PWM_",
            "\$CFG,FIXED_PWM",
            "\$CFG,GET_PWM_FREQ",
            "\$CFG,SET_PWM_FREQ",
            "\$CFG,EQ_CTRL"
        )
        if (blockedPrefixes.any { command.trim().startsWith(it) }) {
            onResult?.invoke(null, false)
            return
        }
        if (!isBleStateThread()) {
            handler.post { sendManagedCommand(command, automatic, maxRetries, onResult) }
            return
        }
        if (batteryWriteContext == null) {
            enqueueBleCommand(
                command,
                automatic,
                maxRetries = maxRetries ?: maxRetriesFor(command),
                onResult = onResult
            )
            return
        }
        // 电池配置写入期间拒绝其他命令
        log("电池配置事务进行中，拒绝并行命令: $command")
        onResult?.invoke(null, false)
    }

    fun readBatteryConfiguration(onResult: ((Boolean, String) -> Unit)? = null) {
        handler.post {
            val ready = _connectionState.value == ConnectionState.CONNECTED && writeCharacteristic != null
            val rejection = BatteryReadStartPolicy.rejectionReason(
                connectionReady = ready,
                readInProgress = batteryReadInProgress,
                writeInProgress = batteryWriteContext != null
            )
            if (rejection != null) {
                log("拒绝启动电池参数读取: reason=$rejection")
                onResult?.invoke(false, rejection)
                return@post
            }
            solarViewModel?.onBatteryConfigReadStarted()
            startBatteryRead { success, reason ->
                onResult?.invoke(success, reason)
                if (!success) {
                    solarViewModel?.onBatteryConfigReadFailed(reason)
                }
            }
        }
    }

    fun writeBatteryConfiguration(
        config: BatteryConfig,
        onResult: ((BatteryWriteOutcome, String) -> Unit)? = null
    ) {
        handler.post {
            val ready = _connectionState.value == ConnectionState.CONNECTED && writeCharacteristic != null
            val rejection = BatteryWriteStartPolicy.rejectionReason(ready, batteryReadInProgress)
            if (rejection != null) {
                log("拒绝启动电池参数写入: reason=$rejection")
                onResult?.invoke(BatteryWriteOutcome.FAILED, rejection)
                return@post
            }
            batteryWriteContext = BatteryWriteContext("请求中", config, onResult)
            launchBatteryWrite(config)
        }
    }

}
