package com.example.ble_demo

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothStatusCodes
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.SystemClock
import com.example.ble_demo.ble.BleCommandCompletionGate
import com.example.ble_demo.ble.BleDevice
import com.example.ble_demo.ble.BleProtocolParser
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.ble.ConnectionState
import com.example.ble_demo.model.BatteryVoltageMode
import com.example.ble_demo.model.BatteryWriteOutcome
import java.nio.charset.StandardCharsets
import java.util.ArrayDeque
import java.util.LinkedList
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Runs one BLE session on the handler thread: connection setup with a 10-second readiness timeout
 * and limited retries, command writes split into MTU-sized chunks under a 6-second write watchdog,
 * and a teardown path that resets the per-session state.
 */
@SuppressLint("MissingPermission")
class BluetoothManager(private val context: Context, viewModel: SolarControllerViewModel? = null) {

    /**
     * Gates almost every path here: readiness needs CONNECTED, while setup failure, service
     * discovery and the ready timeout act only in CONNECTING.
     */
    private val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)

    // 连接超时自动重连配置
    private val maxRetryCount = 2

    // 连接重试计数器
    private var connectionRetryCount = 0

    // Callback invoked when a connection hint needs UI display.
    var onConnectionHint: ((String) -> Unit)? = null

    // 当前连接的下位机数据
    private val _solarData = MutableStateFlow(
        BluetoothSolarData()
    )

    // Connected device name and address flows (runtime connection state)
    private val _connectedDeviceName = MutableStateFlow<String?>(null)
    private val _connectedDeviceAddress = MutableStateFlow<String?>(null)

    /**
     * Identity of this handle is the staleness check: the ready timeout and service discovery act
     * only when their captured gatt is still this reference, and cleanup nulls it before closing.
     */
    private var bluetoothGatt: BluetoothGatt? = null

    private var writeCharacteristic: BluetoothGattCharacteristic? = null

    private var notifyCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Required by isCommunicationReady along with both characteristics, so writes are refused
     * until notifications are marked ready.
     */
    private var notificationsReady = false
    private val protocolParser = BleProtocolParser()
    /**
     * Commands waiting behind activeCommand; a transport failure drops every queued entry and
     * completes the active one as failed.
     */
    private val commandQueue = LinkedList<BleCommandRequest>()
    private var activeCommand: BleCommandRequest? = null
    private var startPeriodicWhenCommandQueueIdle = false

    private var solarViewModel: SolarControllerViewModel? = viewModel
    private var currentDevice: BleDevice? = null
    private var connectionReadyTimeout: Runnable? = null
    /**
     * Captured by delayed runnables; a runnable whose captured id no longer matches after
     * invalidateConnectionSession does nothing.
     */
    @Volatile private var connectionSessionId = 0L
    /**
     * -1 means no session has run its init yet; resetConnectionSessionState restores -1.
     */
    @Volatile private var connectionInitSessionId = -1L

    // 电池电压读写会话状态
    private var batteryReadInProgress = false
    /**
     * Non-null while a battery write awaits its result; a reset reports COMMITTED_UNVERIFIED if
     * commitRevision was set, else FAILED, with reason "disconnected".
     */
    private var batteryWriteContext: BatteryWriteContext? = null

    // 时间同步状态
    private var pendingTimeSyncEpochSeconds: Long? = null
    private var pendingTimeSyncRequestReason: String? = null
    private var activeTimeSyncReason: String? = null
    private var waitingTimeCalStatusForSync = false
    private var lastTimeCalStatusReceivedAtMs = 0L
    private var timeCalStatusRetryCount = 0
    private var timeSyncAckStage = TimeSyncAckStage.NONE
    private lateinit var timeCalStatusTimeoutRunnable: Runnable
    private lateinit var timeSyncAckTimeoutRunnable: Runnable
    private var postConnectionInitQueriesScheduled = false

    private lateinit var commandCompletionGate: BleCommandCompletionGate<PendingCommandCompletion>
    private lateinit var commandTimeoutRunnable: Runnable
    private lateinit var factoryResetDisconnectFallbackRunnable: Runnable
    /**
     * ATT default of 23 until renegotiated; payload per chunk is mtu minus 3, never below 20.
     */
    private var negotiatedMtu: Int = 23
    /**
     * Chunks of one logical frame not yet written; while non-empty or writeChunkInProgress is
     * true, submitData rejects new frames as physical_write_busy.
     */
    private val pendingWriteChunks = ArrayDeque<ByteArray>()
    private var writeChunkInProgress = false
    private var commandTimeoutDeferredForWrite = false
    private var fireAndForgetReadyAfterWrite = false
    private var transportFailureInProgress = false
    /**
     * First 48 characters of the last frame decoded as UTF-8 and trimmed, logged by the watchdog
     * and by transport failures that have no active command.
     */
    private var lastWriteFramePreview = "none"
    /**
     * Posted 6000 ms after each chunk is submitted and removed before every re-post, so only the
     * newest chunk's deadline is armed.
     */
    private val writeWatchdogRunnable = Runnable { handleGattWriteWatchdog() }

    // 连接与写入阶段的时间戳（elapsedRealtime）
    private var bleConnectedElapsedMs = 0L
    private var lastGattActivityElapsedMs = 0L
    private var lastWriteSubmittedElapsedMs = 0L
    private var lastNotifyElapsedMs = 0L

    // 断连原因，logValue 用于日志
    private enum class DisconnectOrigin(val logValue: String) {
        /**
         * logValue is the lowercase text of each origin, used for logging.
         */
        REMOTE_OR_SYSTEM("remote_or_system"),
        USER("user"),
        TRANSPORT_FAILURE("transport_failure"),
        FACTORY_RESET("factory_reset")
    }

    /**
     * Which time-sync acknowledgement is awaited; NONE when idle, and reset clears it back to
     * NONE.
     */
    private enum class TimeSyncAckStage {
        NONE,
        SET_TZ,
        SET_TS
    }

    /**
     * Set just before an app-initiated disconnect so the later state change can be attributed;
     * reset returns it to REMOTE_OR_SYSTEM.
     */
    private var pendingDisconnectOrigin = DisconnectOrigin.REMOTE_OR_SYSTEM
    private var pendingDisconnectDetail = "none"

    // 处理粘包的缓冲区
    private lateinit var dataBuffer: StringBuilder
    /**
     * All delayed work and thread hops go through this handler; it and the other lateinit
     * runnables and buffer must exist before resetConnectionSessionState runs, since that method
     * touches each of them.
     */
    private lateinit var handler: Handler
    private lateinit var asciiBufferTimeoutRunnable: Runnable

    private var lastDataTime: Long = 0



    /**
     * 按指定原因主动断开 GATT 连接
     */
    private fun disconnectForReason(origin: DisconnectOrigin, reason: String) {
        // Reposts itself onto the BLE state thread so session fields are only changed there; the
        // current call then returns without acting.
        if (!isBleStateThread()) {
            handler.post { disconnectForReason(origin, reason) }
            return
        }
        pendingDisconnectOrigin = origin
        pendingDisconnectDetail = reason
        _connectionState.value = ConnectionState.DISCONNECTING
        // Invalidating the session first makes any pending ready timeout ignore itself before the
        // disconnect is requested.
        invalidateConnectionSession(reason)
        stopPeriodicDataQuery()
        bluetoothGatt?.disconnect()
    }

    /** 清理 BLE 侧连接会话运行态。 */
    private fun resetConnectionSessionState() {
        // The context is detached before its callback runs, so a nested reset finds null and
        // cannot report the same write twice.
        val batteryWriteContext = this.batteryWriteContext
        this.batteryWriteContext = null
        batteryReadInProgress = false
        if (batteryWriteContext != null) {
            batteryWriteContext.callback?.invoke(
                if (batteryWriteContext.commitRevision != null) BatteryWriteOutcome.COMMITTED_UNVERIFIED
                else BatteryWriteOutcome.FAILED,
                "disconnected"
            )
        }
        writeCharacteristic = null
        notifyCharacteristic = null
        pendingTimeSyncEpochSeconds = null
        pendingTimeSyncRequestReason = null
        activeTimeSyncReason = null
        waitingTimeCalStatusForSync = false
        lastTimeCalStatusReceivedAtMs = 0L
        timeCalStatusRetryCount = 0
        postConnectionInitQueriesScheduled = false
        connectionInitSessionId = -1L
        handler.removeCallbacks(timeCalStatusTimeoutRunnable)
        handler.removeCallbacks(timeSyncAckTimeoutRunnable)
        timeSyncAckStage = TimeSyncAckStage.NONE
        handler.removeCallbacks(asciiBufferTimeoutRunnable)
        dataBuffer.clear()
        lastDataTime = 0L
        // Back to 23 so the next connection chunks at 20 bytes until a new MTU is negotiated.
        negotiatedMtu = 23
        handler.removeCallbacks(writeWatchdogRunnable)
        pendingWriteChunks.clear()
        writeChunkInProgress = false
        commandTimeoutDeferredForWrite = false
        fireAndForgetReadyAfterWrite = false
        transportFailureInProgress = false
        bleConnectedElapsedMs = 0L
        lastGattActivityElapsedMs = 0L
        lastWriteSubmittedElapsedMs = 0L
        lastNotifyElapsedMs = 0L
        lastWriteFramePreview = "none"
        pendingDisconnectOrigin = DisconnectOrigin.REMOTE_OR_SYSTEM
        pendingDisconnectDetail = "none"
        clearBleCommandQueue()
        // copy() clears only the battery and time-sync fields; other telemetry in the flow keeps
        // its last values.
        _solarData.value = _solarData.value.copy(
            batteryMetaReceived = false,
            batteryProfileReceived = false,
            batteryMetaUpdatedAt = 0L,
            batteryVoltageModeConflict = false,
            batteryReadPending = false,
            batteryWritePending = false,
            batteryVoltageMode = BatteryVoltageMode.UNSET,
            batteryVoltageModeParts = emptySet(),
            batteryVoltageModeMissing = emptySet(),
            batteryVoltageModeExpectedSlot = null,
            batteryVoltageRejectionReason = null,
            batteryVoltageCellProfiles = emptyMap(),
            currentDaySeconds = 0L,
            lastTimeSyncAtMs = 0L,
            deviceTimezone = "",
            timeCalStatus = "UNKNOWN"
        )
        protocolParser.resetConnectionSessionState()
        stopPeriodicDataQuery()
        solarViewModel?.updateConnectionStatus(false)
    }

    /**
     * True only with a CONNECTED state, notifications ready, gatt and both characteristics present
     * and no transport failure underway; any false term makes submitData return
     * communication_not_ready.
     */
    private fun isCommunicationReady(): Boolean =
        _connectionState.value == ConnectionState.CONNECTED &&
            notificationsReady &&
            bluetoothGatt != null &&
            writeCharacteristic != null &&
            notifyCharacteristic != null &&
            !transportFailureInProgress

    private fun cancelConnectionReadyTimeout() {
        connectionReadyTimeout?.let { handler.removeCallbacks(it) }
        connectionReadyTimeout = null
    }

    /**
     * Replaces any earlier timeout; after 10 s it fails setup only if the session id, gatt handle
     * and CONNECTING state are all unchanged, so a connection that finished or was replaced is
     * left alone.
     */
    private fun startConnectionReadyTimeout(gatt: BluetoothGatt) {
        cancelConnectionReadyTimeout()
        val session = connectionSessionId
        val runnable = Runnable {
            if (session == connectionSessionId && gatt == bluetoothGatt &&
                _connectionState.value == ConnectionState.CONNECTING
            ) {
                failConnectionSetup("communication_ready_timeout")
            }
        }
        connectionReadyTimeout = runnable
        handler.postDelayed(runnable, 10_000L)
    }

    /**
     * Does nothing unless this gatt is current, the state is CONNECTING and bleConnectedElapsedMs
     * has been set, i.e. is non-zero.
     */
    private fun discoverServicesWhileConnecting(gatt: BluetoothGatt) {
        if (gatt != bluetoothGatt || _connectionState.value != ConnectionState.CONNECTING ||
            bleConnectedElapsedMs == 0L
        ) return
        // A refused discovery request is treated like any other setup failure, which may start a
        // retry.
        if (!gatt.discoverServices()) failConnectionSetup("service_discovery_submit_failed")
    }

    /**
     * Ignored outside CONNECTING; retries through attemptConnection while connectionRetryCount is
     * below maxRetryCount (2), otherwise tears down, reports DISCONNECTED and emits the hint key
     * "bsmConnectFailed".
     */
    private fun failConnectionSetup(reason: String) {
        if (_connectionState.value != ConnectionState.CONNECTING) return
        log("[BLE连接] 通道准备失败: reason=$reason")
        if (connectionRetryCount < maxRetryCount) {
            attemptConnection()
        } else {
            cleanup()
            _connectionState.value = ConnectionState.DISCONNECTED
            onConnectionHint?.invoke("bsmConnectFailed")
        }
    }

    /**
     * Nulls bluetoothGatt before close so callbacks comparing against it no longer match, then
     * resets session state, the retry counter and the exposed device name and address.
     */
    private fun cleanup() {
        handler.removeCallbacks(factoryResetDisconnectFallbackRunnable)
        invalidateConnectionSession("cleanup")
        val gatt = bluetoothGatt
        bluetoothGatt = null
        gatt?.close()
        resetConnectionSessionState()
        connectionRetryCount = 0
        currentDevice = null
        _connectedDeviceName.value = null
        _connectedDeviceAddress.value = null
    }

    /**
     * 发送数据
     */
    fun sendData(data: ByteArray): Boolean = submitData(data).submitted

    /**
     * Checks run in order and the first failure's reason is returned: not ready, empty payload, a
     * write still in progress, missing characteristic, missing gatt.
     */
    private fun submitData(data: ByteArray): BleWriteSubmitResult {
        if (!isCommunicationReady()) {
            log("设备通信通道未就绪，拒绝发送")
            return BleWriteSubmitResult(false, "communication_not_ready")
        }
        if (data.isEmpty()) {
            log("BLE写入数据为空，拒绝提交")
            return BleWriteSubmitResult(false, "empty_payload")
        }
        if (writeChunkInProgress || pendingWriteChunks.isNotEmpty()) {
            log("BLE物理写入仍在进行，拒绝并行写入")
            return BleWriteSubmitResult(false, "physical_write_busy")
        }
        if (writeCharacteristic == null) {
            log("写入特征未找到")
            return BleWriteSubmitResult(false, "write_characteristic_missing")
        }
        if (bluetoothGatt == null) {
            log("GATT连接不存在")
            return BleWriteSubmitResult(false, "gatt_missing")
        }
        lastWriteFramePreview = String(data, StandardCharsets.UTF_8).trim().take(48)
        // Example: mtu 23 gives 20-byte chunks and mtu 185 gives 182, so a 50-byte frame at mtu 23
        // becomes chunks of 20, 20 and 10.
        val chunkSize = (negotiatedMtu - 3).coerceAtLeast(20)
        data.asList().chunked(chunkSize).forEach { chunk -> pendingWriteChunks.addLast(chunk.toByteArray()) }
        log("BLE逻辑帧开始分片: total=${data.size}, mtu=$negotiatedMtu, chunks=${pendingWriteChunks.size}")
        // Only the first chunk is submitted here; the rest stay in pendingWriteChunks, and the
        // result reflects only whether that first write started.
        return writeNextChunk()
    }

    /**
     * Takes the next queued chunk; a missing characteristic or gatt drops the remaining chunks,
     * and an empty queue clears writeChunkInProgress and returns write_chunk_missing.
     */
    private fun writeNextChunk(): BleWriteSubmitResult {
        val writeCharacteristic = this.writeCharacteristic ?: run {
            pendingWriteChunks.clear(); return BleWriteSubmitResult(false, "write_characteristic_missing")
        }
        val bluetoothGatt = this.bluetoothGatt ?: run {
            pendingWriteChunks.clear(); return BleWriteSubmitResult(false, "gatt_missing")
        }
        val chunk = pendingWriteChunks.pollFirst()
            ?: run { writeChunkInProgress = false; return BleWriteSubmitResult(false, "write_chunk_missing") }
        val writeType = resolveWriteType(writeCharacteristic)
        writeChunkInProgress = true
        // API 33 and later pass the bytes in the call and return a status code; older releases
        // store the value and write type on the characteristic and return a boolean.
        val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            bluetoothGatt.writeCharacteristic(writeCharacteristic, chunk, writeType) ==
                BluetoothStatusCodes.SUCCESS
        } else {
            @Suppress("DEPRECATION") writeCharacteristic.setValue(chunk)
            writeCharacteristic.writeType = writeType
            @Suppress("DEPRECATION") bluetoothGatt.writeCharacteristic(writeCharacteristic)
        }
        // A refused start drops the rest of the frame, so a partial frame is never continued
        // later.
        if (!started) {
            writeChunkInProgress = false; pendingWriteChunks.clear()
            log("BLE物理分片写入启动失败"); return BleWriteSubmitResult(false, "gatt_write_start_failed")
        }
        lastWriteSubmittedElapsedMs = SystemClock.elapsedRealtime()
        handler.removeCallbacks(writeWatchdogRunnable)
        handler.postDelayed(writeWatchdogRunnable, 6000L)
        log("BLE物理分片已提交: len=${chunk.size}, remain=${pendingWriteChunks.size}")
        return BleWriteSubmitResult(true)
    }

    /**
     * Exits if no chunk is outstanding; otherwise treats the stalled write as a dead link and
     * fails the transport with a disconnect.
     */
    private fun handleGattWriteWatchdog() {
        if (!writeChunkInProgress) return
        val command = activeCommand?.command ?: lastWriteFramePreview
        log("[BLE队列] 物理写入看门狗超时: command=$command, timeout=6000ms")
        writeChunkInProgress = false
        pendingWriteChunks.clear()
        failGattTransport("gatt_write_timeout", disconnectGatt = true)
    }

    /**
     * Sets transportFailureInProgress first so isCommunicationReady turns false, then cancels both
     * timers, clears the write state, the completion gate and the command queue, and completes the
     * active command as failed with this reason.
     */
    private fun failGattTransport(reason: String, disconnectGatt: Boolean) {
        transportFailureInProgress = true
        handler.removeCallbacks(writeWatchdogRunnable)
        handler.removeCallbacks(commandTimeoutRunnable)
        writeChunkInProgress = false
        pendingWriteChunks.clear()
        commandTimeoutDeferredForWrite = false
        fireAndForgetReadyAfterWrite = false
        commandCompletionGate.clear()
        commandQueue.clear()
        startPeriodicWhenCommandQueueIdle = false
        if (activeCommand != null) completeActiveCommand(null, false, reason)
        else log("[BLE队列] 物理写入失败但无活动命令: reason=$reason, lastWrite=$lastWriteFramePreview")
        // The origin and detail are recorded before disconnect so the resulting state change
        // reports TRANSPORT_FAILURE.
        if (disconnectGatt) {
            pendingDisconnectOrigin = DisconnectOrigin.TRANSPORT_FAILURE
            pendingDisconnectDetail = reason
            log("[BLE队列] 断开失效GATT: reason=$reason")
            bluetoothGatt?.disconnect()
        }
    }

    /**
     * Acknowledged writes win when both write properties are present; a characteristic with
     * neither also gets WRITE_TYPE_DEFAULT.
     */
    private fun resolveWriteType(characteristic: BluetoothGattCharacteristic): Int {
        val props = characteristic.properties
        return when {
            props and BluetoothGattCharacteristic.PROPERTY_WRITE != 0 ->
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            props and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0 ->
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            else -> BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        }
    }

    /**
     * 模拟v2.0协议数据（调试用）
     */
    fun simulateProtocolData() {
        val testMessages = listOf(
            "\$REALTIME,BV=12.80V,BCV=12.70V,BC=+1.25A,BP=16.0W,SOC=75%,CN3767=CHARGING,SV=18.50V",
            "\$RSP,GET_VERSION,OK,MODEL=BSC301P,HW=1.0.0,SW=1.0.0,ADC=V3.7,ID=A1B2-C3D4",
            "\$RSP,BAT_META,M=FIXED,FIX=24,ACTIVE=24,SUP=12|24,VALID=24,SR=0,REV=1",
            "\$RSP,BAT_PROFILE,SV=24,T=2,NV=25.90,FV=29.40,FT=120,FR=26.60,FLV=28.00,BS=21.00,UV=29.40,OV=30.10,EV=0.00,ET=0,EP=0,TC=0.000,PT=0.50,MC=0.00,IT=0.00,REV=1"
        )

        // Message i is posted i × 1000 ms later, so the four messages arrive at 0, 1, 2 and 3 s,
        // each parsed and then appended to the ASCII record.
        for ((index, message) in testMessages.withIndex()) {
            // 增加每条消息之间的延迟，便于观察
            handler.postDelayed({
                val timestamp = System.currentTimeMillis()
                val asciiMessage = "← [$timestamp] $message"

                // 调试日志记录
                log("模拟接收v2.0协议数据: $message")

                protocolParser.parse(message)
                appendAsciiRecord(asciiMessage)
            }, index * 1000L) // 每条消息延迟1秒
        }
    }

    /**
     * 查询能量统计数据
     */
    fun queryEnergyData() {
        log("📊 查询能量统计数据...")
        sendAsciiCommand("\$QUERY,ENERGY")
    }

    /**
     * 查询最近7天统计数据
     */
    fun queryDaily7Data() {
        log("📊 查询最近7天统计数据...")
        sendAsciiCommand("\$QUERY,DAILY7")
    }

    /**
     * 查询最近12个月统计数据
     */
    fun queryMonthly12Data() {
        log("📊 查询最近12月统计数据...")
        sendAsciiCommand("\$QUERY,MONTHLY12")
    }

    /**
     * 查询电池电压运行历史（从第0页开始）
     */
    fun queryVolt48H() {
        // Returns without sending when the parser declines to start a history fetch; otherwise
        // requests page 0 with FMT=3.
        if (!protocolParser.beginVoltHistoryFetch()) return
        log("📊 查询电池运行历史（第0页）...")
        sendAsciiCommand("\$QUERY,VOLT48H,0,FMT=3")
    }

    /** [调试] 清空电池运行历史数据 */
    fun clearVolt48H() {
        log("🗑️ [调试] 清空电池运行历史...")
        // The parser's in-progress fetch is cancelled before the clear command is sent.
        protocolParser.cancelVoltHistoryFetch()
        sendAsciiCommand("\$DEBUG,CLEAR_VOLT48H")
    }

    /** [调试] 手动触发日数据归档 */
    fun triggerDailyArchive() {
        log("🔧 [调试] 触发日数据归档...")
        sendAsciiCommand("\$DEBUG,SAVE_DAILY")
    }

    /** [调试] 手动触发整点快照写入 */
    fun triggerHourlySnapshot() {
        log("🔧 [调试] 触发整点快照写入...")
        sendAsciiCommand("\$DEBUG,SAVE_HOURLY")
    }

    /** [调试] 手动触发月数据归档 */
    fun triggerMonthlyArchive() {
        log("🔧 [调试] 触发月数据归档...")
        sendAsciiCommand("\$DEBUG,SAVE_MONTHLY")
    }
}
