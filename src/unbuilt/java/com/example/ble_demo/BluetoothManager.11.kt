package com.example.ble_demo

import android.app.AlertDialog
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.example.ble_demo.ble.BleProtocolParser
import com.example.ble_demo.ble.ConnectionState
import com.example.ble_demo.model.BatteryConfig
import java.util.LinkedList
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Holds one BLE session's state: the GATT handle, the write characteristic, the connection and
 * record flows, and a command queue. A main-looper handler runs the periodic query loop, the debug
 * reads with their timeouts, and the battery-configuration dialogs.
 */
@Suppress("UNUSED_PARAMETER", "FunctionName", "SpellCheckingInspection")

class BluetoothManager(private val context: Context?) {

    /**
     * The request now in flight; while it is non-null, startPeriodicDataQuery defers instead of
     * starting the loop.
     */
    private var activeCommand: BleCommandRequest? = null
    /**
     * While a battery write context exists, startPeriodicDataQuery refuses to start at all.
     */
    private var batteryWriteContext: BatteryWriteContext? = null
    private var bluetoothGatt: BluetoothGatt? = null
    private var writeCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Checked on every tick of the periodic loop and at the entry of each public query method.
     */
    private val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    /**
     * Record log that appendAsciiRecord keeps capped at 200 entries, oldest first.
     */
    private val _asciiData = MutableStateFlow<List<String>>(emptyList())
    /**
     * When true, appendAsciiRecord drops incoming messages instead of buffering them.
     */
    private val _isProtocolRecordPaused = MutableStateFlow(false)
    val protocolParser = BleProtocolParser()
    /**
     * FIFO of pending requests; if it is non-empty, the start of periodic queries is deferred.
     */
    private val commandQueue = LinkedList<BleCommandRequest>()
    /**
     * Bound to the main looper, so the ticks, timeouts and parser-callback assignments all run one
     * at a time on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * While true, startPeriodicDataQuery returns without starting or deferring.
     */
    private var factoryResetExclusive = false
    /**
     * Counts completed ticks since the loop started; stopPeriodicDataQuery resets it to 0.
     */
    private var periodicQueryCounter = 0  // 周期查询计数器
    /**
     * Set when a start request arrives while commands are still pending, recording that the loop
     * should start once the queue is idle.
     */
    private var startPeriodicWhenCommandQueueIdle = false
    /**
     * Copies the list, appends, and trims the head. Example: at 200 entries, the add makes 201,
     * index 0 is removed, and the size is back to 200.
     */
    internal fun appendAsciiRecord(
        asciiMessage: String
    ) {
        if (_isProtocolRecordPaused.value) return
        val currentList = _asciiData.value.toMutableList()
        currentList.add(asciiMessage)
        if (currentList.size > 200) {
            currentList.removeAt(0)
        }
        // Assigning a new list, rather than mutating the old one, gives the StateFlow a value
        // unequal to the previous one, so collectors see the change.
        _asciiData.value = currentList
    }
    // 定时查询Runnable
    private var periodicQueryRunnable: Runnable? = null
    /**
     * Starts a self-rescheduling one-second loop only if connected, holding a GATT and
     * characteristic, and not in a battery write or factory reset.
     */
    private fun startPeriodicDataQuery() {
        // 检查连接与写入状态，避免启动无效查询
        if (_connectionState.value != ConnectionState.CONNECTED ||
            bluetoothGatt == null ||
            writeCharacteristic == null ||
            batteryWriteContext != null ||
            factoryResetExclusive) {
            // This guard returns silently and leaves the deferred-start flag untouched.
            return
        }

        // Pending work only defers the start; the flag records that a start was wanted.
        if (activeCommand != null || commandQueue.isNotEmpty()) {
            startPeriodicWhenCommandQueueIdle = true
            return
        }

        // 确保先停止之前可能存在的Runnable，防止重复启动导致的多倍查询
        stopPeriodicDataQuery()

        // Each run reschedules itself 1000 ms later for as long as the state stays CONNECTED.
        periodicQueryRunnable = object : Runnable {
            override fun run() {
                // 再次检查连接状态，防止在Runnable运行时连接已断开
                if (_connectionState.value == ConnectionState.CONNECTED) {
                    // During a volt-history fetch the tick retries after 1 s without sending or
                    // incrementing the counter, so the ENERGY and DAILY cadence pauses too.
                    if (protocolParser.isVoltHistoryFetching) {
                        handler.postDelayed(this, 1000L)
                        return
                    }

                    // 每1秒查询一次核心数据（仅使用V2.0格式）
                    log("定时查询v2.0协议核心数据...")
                    sendAutomaticQuery("\$QUERY,REALTIME")

                    // 每60秒查询一次能量统计数据（仅使用V2.0格式）
                    if (periodicQueryCounter % 60 == 0) {
                        log("定时查询能量统计数据...")
                        sendAutomaticQuery("\$QUERY,ENERGY")
                    }

                    // 每300秒（5分钟）查询7天/12月统计数据
                    if (periodicQueryCounter % 300 == 0 && periodicQueryCounter > 0) {
                        log("定时查询7天/12月统计数据...")
                        // 延迟查询，避免与其他查询冲突
                        handler.postDelayed({ sendAutomaticQuery("\$QUERY,DAILY7") }, 500)
                        handler.postDelayed({ sendAutomaticQuery("\$QUERY,MONTHLY12") }, 1200)
                    }

                    // Incremented after the checks, so each tick tests the count of ticks already
                    // done.
                    periodicQueryCounter++
                    handler.postDelayed(this, 1000)
                } else {
                    // No reschedule here, so the loop ends, but periodicQueryRunnable stays set
                    // until stopPeriodicDataQuery clears it.
                    log("连接已断开，停止定时查询")
                }
            }
        }

        // The first tick fires one second after start, not immediately.
        handler.postDelayed(periodicQueryRunnable!!, 1000)
        log("已启动定时数据查询（1秒间隔，仅查询核心数据）")
    }

    /**
     * 停止定时查询
     */
    private fun stopPeriodicDataQuery() {
        // Does nothing if no loop exists. Resetting the counter means the next start sends ENERGY
        // on its first tick again.
        periodicQueryRunnable?.let {
            handler.removeCallbacks(it)
            periodicQueryRunnable = null
            periodicQueryCounter = 0
            log("已停止定时数据查询")
        }
    }

    /**
     * 手动刷新所有数据（查询模式）
     */
    fun refreshData() {
        // A single REALTIME query sent through sendAsciiCommand, independent of the periodic loop
        // and its counter.
        if (_connectionState.value == ConnectionState.CONNECTED) {
            log("手动刷新v2.0协议核心数据...")
            sendAsciiCommand("\$QUERY,REALTIME")
        } else {
            log("设备未连接，无法刷新数据")
        }
    }

    /**
     * 测试不同帧长度读取（调试用）
     * @param length 帧长度
     * @param onResult 结果回调 (success, sendLength, recvLength, elapsedMs)
     */
    fun testFrameLength(
        length: Int,
        onResult: (success: Boolean, sendLength: Int, recvLength: Int, elapsedMs: Long) -> Unit
    ) {
        // When not connected the callback runs synchronously with zeros and nothing is posted.
        if (_connectionState.value != ConnectionState.CONNECTED) {
            log("设备未连接，无法测试")
            onResult(false, 0, 0, 0)
            return
        }
        handler.post {
            try {
                protocolParser.frameTestCallback = onResult
                protocolParser.frameTestStartTime = System.currentTimeMillis()
                val fixedPart = "TEST_START_" + "_TEST_END"
                // The fixed text is 11 + 9 = 20 characters. A length of 100 gives 80 'A's and a
                // 100-byte payload; any length under 20 gives 0 'A's and a 20-byte payload.
                val aCount = (length - fixedPart.length).coerceAtLeast(0)
                val testPayload = "TEST_START_" + "A".repeat(aCount) + "_TEST_END"
                // Stored on the parser so the timeout path can report the length that was sent.
                protocolParser.frameTestSendLength = testPayload.length
                val cmd = "\$DEBUG,FRAME_TEST:$testPayload"
                log("📊 [帧测试] 开始测试 - 发送 ${testPayload.length} 字节")
                sendAsciiCommand(cmd)

                // 5秒超时
                handler.postDelayed({
                    // After 5 s a still-registered callback counts as no response; clearing the
                    // callback is what marks the test finished.
                    if (protocolParser.frameTestCallback != null) {
                        log("📊 [帧测试] 测试超时")
                        protocolParser.frameTestCallback?.invoke(false, protocolParser.frameTestSendLength, 0, 0)
                        protocolParser.frameTestCallback = null
                    }
                }, 5000)

            } catch (e: Exception) {
                // If building or sending throws, the caller gets a zero result and the callback is
                // cleared.
                log("📊 [帧测试] 测试异常: ${e.message}")
                onResult(false, 0, 0, 0)
                protocolParser.frameTestCallback = null
            }
        }
    }

    /**
     * 读取5号ADC值（调试用）
     * @param onResult 结果回调 ADC值字符串
     */
    fun readAdc5(onResult: (String) -> Unit) {
        // When not connected, an error string is returned at once and nothing is sent.
        if (_connectionState.value != ConnectionState.CONNECTED) {
            log("设备未连接，无法读取ADC5")
            onResult("ERR:未连接")
            return
        }
        handler.post {
            // Registering replaces any earlier pending ADC5 callback on the parser.
            protocolParser.onAdc5Received = onResult
            sendAsciiCommand("\$DEBUG,GET_ADC5")
            // 5秒超时
            handler.postDelayed({
                // The timeout reports an error only while the callback is still registered, then
                // clears it so it fires once.
                if (protocolParser.onAdc5Received != null) {
                    log("[调试] ADC5读取超时")
                    protocolParser.onAdc5Received?.invoke("ERR:超时")
                    protocolParser.onAdc5Received = null
                }
            }, 5000)
        }
    }

    /**
     * 读取CAL_XY10（调试用）
     * @param onResult 结果回调
     */
    fun readCalXy10(onResult: (String) -> Unit) {
        // Same connected check and immediate error string as readAdc5.
        if (_connectionState.value != ConnectionState.CONNECTED) {
            log("设备未连接，无法读取CAL_XY10")
            onResult("ERR:未连接")
            return
        }
        handler.post {
            // Uses the same register, send and five-second timeout pattern as readAdc5, but
            // through the CAL_XY10 callback field.
            protocolParser.onCalXy10Received = onResult
            sendAsciiCommand("\$DEBUG,GET_CAL_XY10")
            // 5秒超时
            handler.postDelayed({
                if (protocolParser.onCalXy10Received != null) {
                    log("[调试] CAL_XY10读取超时")
                    protocolParser.onCalXy10Received?.invoke("ERR:超时")
                    protocolParser.onCalXy10Received = null
                }
            }, 5000)
        }
    }

    /**
     * 切换协议记录暂停
     */
    fun toggleProtocolRecordPause() {
        // Only gates appendAsciiRecord; entries already recorded are kept.
        _isProtocolRecordPaused.value = !_isProtocolRecordPaused.value
        log(if (_isProtocolRecordPaused.value) "已暂停协议数据记录" else "已恢复协议数据记录")
    }

    // 批量参数获取
    private fun batchGetAllBatteryParams() {
        // Delegates directly to readBatteryConfiguration.
        log("📋 获取电池配置表...")
        // 直接使用协议命令读取配置
        readBatteryConfiguration()
    }

    /**
     * 显示电池配置方式选择对话框
     */
    private fun showBatteryConfigDialog() {
        // Array order must match the when branches below: index 0, 1 and 2.
        val options = arrayOf(
            "快速预设配置 (简单)",
            "命名参数配置 (推荐)",
            "自定义参数配置 (高级)"
        )

        // context!! throws if the manager was built with a null context.
        AlertDialog.Builder(context!!)
            .setTitle("电池配置方式")
            .setMessage("选择配置方式：\n• 快速预设：选择预定义的电池类型\n• 命名参数：使用与固件对应的参数名\n• 自定义配置：完全自定义所有参数")
            .setItems(options) { _, which ->
                when (which) {
                    0 -> showPresetBatteryConfigDialog()      // 快速预设配置
                    1 -> showNamedBatteryConfigDialog()       // 命名参数配置（推荐）
                    2 -> showCustomBatteryConfigDialog()      // 自定义参数配置
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * 显示快速预设配置对话框（使用命名参数配置）
     */
    private fun showPresetBatteryConfigDialog() {
        // Keys take the form "TYPE,VOLTAGE" and are split at the comma into the two arguments for
        // generateNamedParameterConfig.
        val presets = listOf(
            "LIFEPO4,12" to "LiFePO4 12V系统 (推荐)",
            "LIFEPO4,24" to "LiFePO4 24V系统 (推荐)",
            "LFP,12" to "LiFePO4(简写) 12V系统",
            "LFP,24" to "LiFePO4(简写) 24V系统",
            "LITHIUM,12" to "锂离子电池 12V系统",
            "LITHIUM,24" to "锂离子电池 24V系统",
            "SLA,12" to "密封铅酸 12V系统",
            "SLA,24" to "密封铅酸 24V系统",
            "SEALED_LEAD_ACID,12" to "密封铅酸(全称) 12V系统",
            "SEALED_LEAD_ACID,24" to "密封铅酸(全称) 24V系统",
            "FLA,12" to "开口铅酸 12V系统",
            "FLA,24" to "开口铅酸 24V系统",
            "FLOODED_LEAD_ACID,12" to "开口铅酸(全称) 12V系统",
            "FLOODED_LEAD_ACID,24" to "开口铅酸(全称) 24V系统",
            "GEL,12" to "胶体电池 12V系统",
            "GEL,24" to "胶体电池 24V系统",
            "AGM,12" to "AGM电池 12V系统",
            "AGM,24" to "AGM电池 24V系统",
            "SODIUM_ION,12" to "钠离子电池 12V系统",
            "SODIUM_ION,24" to "钠离子电池 24V系统",
            "NA,12" to "钠离子电池(简写) 12V系统",
            "NA,24" to "钠离子电池(简写) 24V系统",
            "LMFP,12" to "LMFP电池 12V系统",
            "LMFP,24" to "LMFP电池 24V系统"
        )

        val presetNames = presets.map { it.second }.toTypedArray()

        AlertDialog.Builder(context!!)
            .setTitle("快速预设配置")
            .setMessage("选择电池类型和系统电压组合")
            .setItems(presetNames) { _, which ->
                val preset = presets[which]
                // Here the voltage part is "12" or "24", while the named dialog passes "12V" or
                // "24V"; both go through as-is.
                val parts = preset.first.split(",")
                val config = generateNamedParameterConfig(parts[0], parts[1])
                log("⚙️ [预设配置] 配置${preset.second}")
                writeBatteryConfiguration(config)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * 显示命名参数配置对话框
     */
    private fun showNamedBatteryConfigDialog() {
        // Unlike the presets, these voltage parts carry a "V" suffix.
        val configOptions = listOf(
            "LITHIUM,12V" to "锂电池 12V系统",
            "LITHIUM,24V" to "锂电池 24V系统",
            "LIFEPO4,12V" to "LiFePO4 12V系统",
            "LIFEPO4,24V" to "LiFePO4 24V系统",
            "AGM,12V" to "AGM电池 12V系统",
            "AGM,24V" to "AGM电池 24V系统"
        )

        val optionNames = configOptions.map { it.second }.toTypedArray()

        AlertDialog.Builder(context!!)
            .setTitle("命名参数配置")
            .setMessage("使用事务协议写入完整电池配置")
            .setItems(optionNames) { _, which ->
                val option = configOptions[which]
                val parts = option.first.split(",")
                val config = generateNamedParameterConfig(parts[0], parts[1])
                log("⚙️ [命名参数配置] 配置${option.second}")
                writeBatteryConfiguration(config)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * 显示自定义参数配置对话框
     */
    private fun showCustomBatteryConfigDialog() {
        // The custom option only logs a message; it opens no dialog and writes nothing.
        log("⚙️ [自定义配置] 请在设置页面使用'电池配置'功能进行详细参数配置")
    }

}
