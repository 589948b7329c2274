/*
 * Coordinates a two-step device clock sync and the post-connection queries that follow it. A sync
 * request first reads the auto-calibration status with a 1000 ms timeout and up to two retries,
 * then passes it through a gate that may block sync until a minimum interval has passed since the
 * calibration baseline. An allowed sync sends SET_TZ, then SET_TS, each guarded by a 3000 ms ACK
 * timeout. Whether a connection-init sync succeeds, fails or is blocked, it ends by scheduling the
 * one-time initial queries. All timeouts run on one main-thread Handler, and log lines go into a
 * StateFlow list capped at 200.
 */
package com.example.ble_demo

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.example.ble_demo.ble.BleConnectionSessionPolicy
import com.example.ble_demo.ble.BleProtocolParser
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.ble.ConnectionState
import com.example.ble_demo.model.SystemTimeData
import com.example.ble_demo.ui.util.TimeUtils
import java.util.TimeZone
import kotlinx.coroutines.flow.MutableStateFlow

class BluetoothManager {
    // 蓝牙相关变量
    private val handler = Handler(Looper.getMainLooper())
    private var bluetoothGatt: BluetoothGatt? = null
    private var writeCharacteristic: BluetoothGattCharacteristic? = null
    // 连接会话 ID：用于拒绝旧连接会话遗留的初始化查询
    @Volatile
    private var connectionSessionId = 0L
    @Volatile
    private var connectionInitSessionId = 0L
    
    /**
     * Connection state is read when deciding whether the initial queries may still run for this
     * session.
     */
    private val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    private val _receivedData = MutableStateFlow<List<String>>(emptyList())
    private val _asciiData = MutableStateFlow<List<String>>(emptyList())
    private val _logMessages = MutableStateFlow<List<String>>(emptyList())
    private val _solarData = MutableStateFlow(BluetoothSolarData())
    private var solarViewModel: SolarControllerViewModel? = null
    /**
     * While true, the initial queries are refused even if the session ids still match.
     */
    private var transportFailureInProgress = false
    /**
     * Set when the initial queries are sent. When the parser reports the command queue drained,
     * this flag only produces a log line and is cleared; it does not start polling.
     */
    private var startPeriodicWhenCommandQueueIdle = false
    private var onUserNotifyMessageKey: ((String) -> Unit)? = null
    /**
     * The parser reports back through these lambdas, and the lambdas read solarViewModel and the
     * notify callback when they run. Values assigned later are therefore still picked up.
     */
    private val protocolParser = BleProtocolParser(
        onLogMessage = { message -> log(message) },
        onNotifyMessage = { message -> onUserNotifyMessageKey?.invoke(message) },
        solarViewModelProvider = { solarViewModel },
        onCommandQueueDrained = {
            solarViewModel?.handleBleCommandQueueDrained()
            if (startPeriodicWhenCommandQueueIdle) {
                // Cleared first, so the log line appears once for each round of initial queries.
                startPeriodicWhenCommandQueueIdle = false
                log("📤 [轮询调试] 状态机完成，但为了兼容旧流程已禁用自动启动轮询，继续手动模式")
            }
        }
    )
    
    // 时间同步分成两段 ACK：设置时区成功后再下发 SET_TS。
    private enum class TimeSyncAckStage {
        NONE,
        SET_TZ,
        SET_TS
    }

    /**
     * Once set, every later call to schedulePostConnectionInitQueries returns at once, so the
     * initial queries are sent only once.
     */
    private var postConnectionInitQueriesScheduled = false
    private var timeSyncAckStage: TimeSyncAckStage = TimeSyncAckStage.NONE
    private var waitingTimeCalStatusForSync = false
    /**
     * The reason for a sync that is still waiting for the calibration status; null when nothing is
     * waiting.
     */
    private var pendingTimeSyncRequestReason: String? = null
    /**
     * Phone time in epoch seconds, captured when SET_TZ is sent and used for the later SET_TS.
     */
    private var pendingTimeSyncEpochSeconds: Long? = null
    /**
     * The reason for a sync that has already started sending commands. On failure it is preferred
     * over the pending reason, to decide whether the initial queries must still run.
     */
    private var activeTimeSyncReason: String? = null
    private var lastTimeCalStatusReceivedAtMs = 0L
    private var timeCalStatusRetryCount = 0
    /**
     * Kept as a field so removeCallbacks can cancel the same instance that was posted.
     */
    private val timeCalStatusTimeoutRunnable = Runnable {
        handleTimeCalibrationStatusTimeout()
    }
    private val timeSyncAckTimeoutRunnable = Runnable {
        handleTimeSyncAckTimeout()
    }

    /**
     * Called from every end of a connection-init time sync: completed, failed, gate blocked, or
     * status wait released. It checks the current connection state, GATT, write characteristic and
     * session ids before sending battery, realtime, energy and 48H voltage queries.
     */
    private fun schedulePostConnectionInitQueries(source: String) {
        if (postConnectionInitQueriesScheduled) return
        val sessionStillCurrent = BleConnectionSessionPolicy.canRun(
            connectionInitSessionId,
            connectionSessionId,
            _connectionState.value == ConnectionState.CONNECTED &&
                bluetoothGatt != null &&
                writeCharacteristic != null &&
                !transportFailureInProgress
        )
        // A stale or not-ready session only logs the refusal and leaves the scheduled flag false.
        if (!sessionStillCurrent) {
            val currentSessionId = connectionSessionId
            val currentState = _connectionState.value
            val writeReady = writeCharacteristic != null
            log("[BLE会话] 拒绝连接初始化查询: source=$source, session=$currentSessionId, state=$currentState, writeReady=$writeReady")
            return
        }
        // Set only after the session check passes, so a refused attempt does not stop a later
        // valid one.
        postConnectionInitQueriesScheduled = true
        log("📤 [连接初始化] 时间同步链已结束或释放，开始普通初始化查询（$source）")
        startPeriodicWhenCommandQueueIdle = true
        readBatteryConfiguration()
        sendAsciiCommand("\$QUERY,REALTIME")
        sendAsciiCommand("\$QUERY,ENERGY")
        queryVolt48H()
    }

    /**
     * Removing the callback before posting keeps only one status timeout pending. Each resend
     * restarts the 1000 ms window.
     */
    private fun sendTimeCalibrationStatusForPending(reason: String) {
        log("📤 [时间同步闸门] 读取自动校准状态: \$TIME_CAL,STATUS（${reason}，retry=$timeCalStatusRetryCount）")
        sendAsciiCommand("\$TIME_CAL,STATUS")
        handler.removeCallbacks(timeCalStatusTimeoutRunnable)
        handler.postDelayed(timeCalStatusTimeoutRunnable, 1000)
    }

    /**
     * Retry count 0 leads to retries 1 and 2, so STATUS is sent three times in all. On the third
     * timeout, 2 < 2 is false and the wait is released without syncing.
     */
    private fun retryOrReleaseTimeCalibrationStatusWait(detail: String) {
        val reason = pendingTimeSyncRequestReason
        // Returns early once the status has arrived or the wait was torn down, so a late timeout
        // does nothing.
        if (!waitingTimeCalStatusForSync || reason == null) return

        if (timeCalStatusRetryCount < 2) {
            timeCalStatusRetryCount += 1
            log("⚠️ [时间同步闸门] 自动校准状态未确认，准备第 $timeCalStatusRetryCount 次重试：$detail")
            sendTimeCalibrationStatusForPending(reason)
            return
        }

        log("❌ [时间同步闸门] 自动校准状态连续失败，释放等待状态：$detail")
        handler.removeCallbacks(timeCalStatusTimeoutRunnable)
        pendingTimeSyncRequestReason = null
        waitingTimeCalStatusForSync = false
        timeCalStatusRetryCount = 0
        pendingTimeSyncEpochSeconds = null
        // A sync whose status wait failed still has to unblock the initial queries for a
        // connection-init sync.
        if (isConnectionInitTimeSync(reason)) {
            schedulePostConnectionInitQueries("time calibration status failed")
        }
    }

    private fun handleTimeCalibrationStatusTimeout() {
        retryOrReleaseTimeCalibrationStatusWait("timeout 1000ms")
    }

    private fun handleTimeCalibrationStatusFailed(detail: String) {
        retryOrReleaseTimeCalibrationStatusWait(detail)
    }

    /**
     * Tears down every piece of time-sync state: both timers, the ACK stage and the parser session
     * state. It marks the calibration status as ERROR and notifies the user. The reason is read
     * before the fields are cleared.
     */
    private fun handleTimeSyncCommandFailed(detail: String) {
        val reason = activeTimeSyncReason ?: pendingTimeSyncRequestReason
        pendingTimeSyncEpochSeconds = null
        pendingTimeSyncRequestReason = null
        activeTimeSyncReason = null
        waitingTimeCalStatusForSync = false
        timeCalStatusRetryCount = 0
        handler.removeCallbacks(timeCalStatusTimeoutRunnable)
        handler.removeCallbacks(timeSyncAckTimeoutRunnable)
        timeSyncAckStage = TimeSyncAckStage.NONE
        protocolParser.resetConnectionSessionState()
        _solarData.value = _solarData.value.copy(
            timeCalibrationStatus = "ERROR"
        )
        log("❌ [时间同步失败] $detail")
        onUserNotifyMessageKey?.invoke("timeSyncCommandFailed")
        if (isConnectionInitTimeSync(reason)) {
            schedulePostConnectionInitQueries("time sync failed")
        }
    }

    /**
     * Re-posting replaces any earlier ACK timer. Only one stage is awaited at a time.
     */
    private fun startTimeSyncAckTimeout(stage: TimeSyncAckStage) {
        timeSyncAckStage = stage
        handler.removeCallbacks(timeSyncAckTimeoutRunnable)
        handler.postDelayed(timeSyncAckTimeoutRunnable, 3000)
        log("[TimeSync] wait ${stage.name} ack, timeout=3000ms")
    }

    private fun clearTimeSyncAckTimeout() {
        handler.removeCallbacks(timeSyncAckTimeoutRunnable)
        timeSyncAckStage = TimeSyncAckStage.NONE
    }

    private fun handleTimeSyncAckTimeout() {
        val stage = timeSyncAckStage
        // A stage of NONE means the ACK was already cleared, so a timer that fires late is
        // ignored.
        if (stage == TimeSyncAckStage.NONE) return
        handleTimeSyncCommandFailed("${stage.name} ACK timeout 3000ms")
    }

    /**
     * Negative input becomes 0s. For example, 3725 gives 1h2m5s, 65 gives 1m5s, and 42 gives 42s.
     */
    private fun formatGateDuration(seconds: Long): String {
        val total = seconds.coerceAtLeast(0L)
        val hours = total / 3600L
        val minutes = (total % 3600L) / 60L
        val secs = total % 60L
        return when {
            hours > 0L -> "${hours}h${minutes}m${secs}s"
            minutes > 0L -> "${minutes}m${secs}s"
            else -> "${secs}s"
        }
    }

    /**
     * Sync is allowed when there is no status, no valid baseline, or no minimum interval. It is
     * also allowed once that interval has passed since the baseline; otherwise it is blocked.
     */
    private fun evaluateTimeSyncGate(systemTimeData: com.example.ble_demo.model.SystemTimeData?): TimeSyncGateDecision {
        if (systemTimeData == null) {
            return TimeSyncGateDecision(
                allowSync = true,
                logMessage = "📤 [时间同步闸门] 暂未取得校准状态，按首次同步放行"
            )
        }

        if (!systemTimeData.autoCalibrationBaselineValid ||
            systemTimeData.autoCalibrationBaselineTime <= 0L
        ) {
            return TimeSyncGateDecision(
                allowSync = true,
                logMessage = "📤 [时间同步闸门] 当前还没有基准，允许首次同步建立基准"
            )
        }

        // The interval arrives in seconds and is compared in milliseconds. For example, 3600 s
        // becomes 3600000 ms.
        val minIntervalMs = systemTimeData.autoCalibrationMinIntervalSec.coerceAtLeast(0L) * 1000L
        if (minIntervalMs <= 0L) {
            return TimeSyncGateDecision(
                allowSync = true,
                logMessage = "📤 [时间同步闸门] 未返回最小校准间隔，放行同步"
            )
        }

        // The baseline is treated as epoch milliseconds. A baseline in the future gives 0 elapsed
        // time instead of a negative value.
        val elapsedMs = (System.currentTimeMillis() - systemTimeData.autoCalibrationBaselineTime)
            .coerceAtLeast(0L)
        if (elapsedMs < minIntervalMs) {
            // Rounds up to whole seconds. For example, 1500 ms left gives (1500+999)/1000 = 2 s.
            val remainingSeconds = ((minIntervalMs - elapsedMs) + 999L) / 1000L
            return TimeSyncGateDecision(
                allowSync = false,
                logMessage = "⏸️ [时间同步闸门] 已有累计基准，需再等待 ${formatGateDuration(remainingSeconds)} 才允许同步，避免破坏漂移样本"
            )
        }

        return TimeSyncGateDecision(
            allowSync = true,
            logMessage = "📤 [时间同步闸门] 已达到累计校准窗口，允许执行同步"
        )
    }

    /**
     * Runs whenever a calibration status arrives, so it always stops the status timer and resets
     * retries. Only a pending request goes on to the gate.
     */
    private fun handleTimeCalibrationStatusUpdated(systemTimeData: com.example.ble_demo.model.SystemTimeData?) {
        lastTimeCalStatusReceivedAtMs = System.currentTimeMillis()
        handler.removeCallbacks(timeCalStatusTimeoutRunnable)
        timeCalStatusRetryCount = 0
        // With no pending request, the status was not part of a waiting sync, for example the
        // readback after SET_TS. Only the wait flag is cleared.
        val pendingReason = pendingTimeSyncRequestReason ?: run {
            waitingTimeCalStatusForSync = false
            return
        }
        pendingTimeSyncRequestReason = null
        waitingTimeCalStatusForSync = false

        val decision = evaluateTimeSyncGate(systemTimeData)
        log(decision.logMessage)

        if (decision.allowSync) {
            performDeviceTimeSync(pendingReason)
        } else {
            pendingTimeSyncEpochSeconds = null
            if (isConnectionInitTimeSync(pendingReason)) {
                schedulePostConnectionInitQueries("time sync gate blocked")
            }
        }
    }

    /**
     * Uses the cached systemTime only when the status is fresh. Otherwise it records the reason
     * and asks the device first. A repeat request while already waiting just replaces the reason
     * and sends nothing new.
     */
    private fun requestDeviceTimeSync(reason: String) {
        val systemTime = solarViewModel?.controllerData?.value?.systemTime
        if (!hasFreshTimeCalibrationStatus()) {
            pendingTimeSyncRequestReason = reason
            if (!waitingTimeCalStatusForSync) {
                waitingTimeCalStatusForSync = true
                timeCalStatusRetryCount = 0
                log("📤 [时间同步闸门] 先读取自动校准状态，再判断是否允许同步（$reason）")
                sendTimeCalibrationStatusForPending(reason)
            } else {
                log("📤 [时间同步闸门] 正在等待自动校准状态返回（$reason）")
            }
            return
        }

        val decision = evaluateTimeSyncGate(systemTime)
        log(decision.logMessage)
        if (decision.allowSync) {
            performDeviceTimeSync(reason)
        } else {
            pendingTimeSyncEpochSeconds = null
            if (isConnectionInitTimeSync(reason)) {
                schedulePostConnectionInitQueries("time sync gate blocked")
            }
        }
    }

    /**
     * The offset is in minutes. For example, a zone 8 hours ahead gives 28800000 / 60000 = 480.
     */
    private fun performDeviceTimeSync(reason: String) {
        val currentTimeMillis = System.currentTimeMillis()
        val phoneTimestamp = currentTimeMillis / 1000
        val timezoneOffset = TimeZone.getDefault().getOffset(currentTimeMillis) / 60000
        val timezoneLabel = TimeUtils.currentTimezoneLabel()

        // 先下发时区偏移，时区 ACK 后再下发时间戳
        pendingTimeSyncEpochSeconds = phoneTimestamp
        activeTimeSyncReason = reason
        _solarData.value = _solarData.value.copy(timezoneLabel = timezoneLabel)
        log("📤 [时间同步] $reason，发送手机时间戳: $phoneTimestamp, 时区偏移: ${timezoneOffset}min ($timezoneLabel)")
        // Only SET_TZ is sent here. SET_TS follows from continuePendingDeviceTimeSync, using the
        // seconds value captured above.
        sendAsciiCommand("\$CFG,SET_TZ:$timezoneOffset")
    }

    private fun continuePendingDeviceTimeSync() {
        // Does nothing if no sync is pending, for example after a failure has cleared it.
        val phoneTimestamp = pendingTimeSyncEpochSeconds ?: return
        clearTimeSyncAckTimeout()
        log("📤 [时间同步] 时区设置成功，继续同步Unix时间戳: $phoneTimestamp")
        sendAsciiCommand("\$CFG,SET_TS:$phoneTimestamp")
    }
    
    /**
     * After SET_TS succeeds, it clears the sync state, reads back the device time and calibration
     * status, and releases the initial queries for a connection-init sync. The reason is read
     * before activeTimeSyncReason is cleared.
     */
    private fun finishPendingDeviceTimeSync() {
        val reason = activeTimeSyncReason
        clearTimeSyncAckTimeout()
        pendingTimeSyncEpochSeconds = null
        activeTimeSyncReason = null
        log("📤 [时间同步] 时间戳设置成功，回读设备时间确认")
        sendAsciiCommand("\$CFG,GET_DATETIME")
        sendAsciiCommand("\$TIME_CAL,STATUS")
        if (isConnectionInitTimeSync(reason)) {
            schedulePostConnectionInitQueries("time sync completed")
        }
    }

    /**
     * Builds a new list and assigns it, so collectors see the update. The oldest entry is dropped
     * once the list grows past 200.
     */
    private fun log(message: String) {
        Log.d("BluetoothManager", message)
        val timestampedMessage = "[${System.currentTimeMillis()}] $message"
        val currentLogs = _logMessages.value.toMutableList()
        currentLogs.add(timestampedMessage)
        if (currentLogs.size > 200) {
            currentLogs.removeAt(0)
        }
        _logMessages.value = currentLogs
    }

    /**
     * Chooses by decimal digit count. A 10-digit value is multiplied by 1000, so 1234567890
     * becomes 1234567890000. A 13-digit value is kept unchanged. Any other length is still
     * multiplied by 1000. Zero or a negative value returns 0.
     */
    private fun validateAndConvertTimestamp(timestamp: Long): Long {
        log("🕐 [时间戳验证] 原始时间戳: $timestamp")
        if (timestamp > 0) {
            val timestampStr = timestamp.toString()
            val timestampLength = timestampStr.length
            return when {
                timestampLength == 10 -> {
                    val converted = timestamp * 1000
                    log("✅ [时间戳转换] $timestamp (10位秒) -> $converted (13位毫秒)")
                    converted
                }
                timestampLength == 13 -> {
                    log("✅ [时间戳验证] $timestamp (13位毫秒，无需转换)")
                    timestamp
                }
                else -> {
                    log("⚠️ [时间戳警告] 位数异常 (${timestamp.toString().length}位): $timestamp，按10位处理")
                    val converted = timestamp * 1000
                    log("🔄 [时间戳转换] 异常处理后: $converted")
                    converted
                }
            }
        } else {
            log("❌ [时间戳错误] 时间戳为0或负数，返回0（表示未获取到设备时间）")
            return 0
        }
    }

    /**
     * Empties the log, raw and ASCII lists only. Connection state and solar data are left as they
     * are.
     */
    fun clearLogs() {
        _logMessages.value = emptyList()
        _receivedData.value = emptyList()
        _asciiData.value = emptyList()
    }
}
