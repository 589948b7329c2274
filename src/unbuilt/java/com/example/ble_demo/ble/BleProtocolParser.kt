/*
 * Parses the device's text protocol into updates of the shared solarData flow and into optional
 * callbacks. It also runs a paged download of the voltage history, which ends in one of three
 * ways: completion, a single automatic restart on SNAPSHOT_INVALID, or failure after a 300-second
 * timeout. Receiving realtime data arms a 5-second expiry that blanks the live readings, and a
 * successful time sync triggers staggered statistics queries. Timers run on main-looper handlers,
 * and resetConnectionSessionState clears all of this per-connection state.
 */
package com.example.ble_demo.ble

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.example.ble_demo.HistoryReadProgress
import com.example.ble_demo.SolarControllerViewModel
import com.example.ble_demo.model.BatteryType
import com.example.ble_demo.model.BatteryVoltageClass
import com.example.ble_demo.model.MaxPowerPoint
import com.example.ble_demo.model.MpptTestStatus
import com.example.ble_demo.model.SystemTimeData
import com.example.ble_demo.model.SystemVoltage
import com.example.ble_demo.ui.components.StringResources
import java.util.Calendar
import kotlin.math.abs
import kotlinx.coroutines.flow.MutableStateFlow

class BleProtocolParser(
    private val solarData: MutableStateFlow<BluetoothSolarData>,
    private val logFn: (String) -> Unit,
    private val sendCommandFn: (String) -> Unit,
    private val sendAutomaticQueryFn: (String) -> Unit
) {
    // ========== 解析结果回调 ==========
    var onProductModelDetected: ((String) -> Unit)? = null
    var onLogCountReceived: ((Int) -> Unit)? = null
    var onLogDataReceived: ((String) -> Unit)? = null
    var onAdc5Received: ((String) -> Unit)? = null
    var onCalXy10Received: ((String) -> Unit)? = null

    var onPwmScanStarted: (() -> Unit)? = null
    var onPwmScanSample: ((PwmScanSample) -> Unit)? = null
    var onPwmScanDone: ((status: Int, vesPeak: Float, pvesAt701: Float) -> Unit)? = null
    var onTimestampSyncAcknowledged: (() -> Unit)? = null
    var onTimezoneSyncAcknowledged: (() -> Unit)? = null
    var onConfigSaveFailed: ((key: String, value: String) -> Unit)? = null

    var onAlertMessage: ((level: String, title: String, message: String) -> Unit)? = null

    /** BMS 告警状态回调 */
    var onBmsAlertStatus: ((onState: Boolean, chargeCurrentA: Float, dischargeCurrentA: Float) -> Unit)? = null
    /** BMS 告警应答回调 */
    var onBmsAlertAckResult: ((ok: Boolean, message: String) -> Unit)? = null

    /** 充电接收告警状态回调 */
    var onChargeAcceptAlertStatus: ((status: ChargeAcceptAlertStatus) -> Unit)? = null
    /** 充电接收告警应答回调 */
    var onChargeAcceptAlertAckResult: ((ok: Boolean, message: String) -> Unit)? = null

    /** 均衡参数应答回调 */
    var onEqualizationResult: ((ok: Boolean, message: String) -> Unit)? = null

    /* ==================== 时间校准状态 ==================== */
    var onTimeCalibrationStatusUpdated: ((SystemTimeData) -> Unit)? = null
    var onTimeSyncCommandFailed: ((errorMessage: String) -> Unit)? = null
    var onTimeCalibrationStatusFailed: ((errorMessage: String) -> Unit)? = null
    var onGetDateTimeNotReady: (() -> Unit)? = null

    /** 当前电压模式回调 */
    var onActiveVoltageDetected: ((code: SystemVoltage) -> Unit)? = null

    /* ==================== 电压历史读取状态 ==================== */
    private val voltHistoryTransfer = VoltHistoryTransfer()
    /**
     * Timeouts and delayed queries are posted to the main looper, so these runnables execute on
     * the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * True only between beginVoltHistoryFetch and cancelVoltHistoryFetch; pages, failures and
     * timeouts are ignored while it is false.
     */
    private var voltHistoryFetching = false
    val isVoltHistoryFetching: Boolean
        get() = voltHistoryFetching
    private var historyStartedMs = 0L
    /**
     * Limits a fetch to one restart, so a second SNAPSHOT_INVALID ends the fetch as a failure.
     */
    private var voltHistoryRestarted = false
    /**
     * Time of the last realtime mark, or null before the first one and after a session reset; used
     * to send at most one REALTIME query per second.
     */
    private var lastRealtimeReceivedAt: Long? = null
    private var pendingStatsRefreshAfterTimeSync = false
    private var bmsAlertDetailQueryPending = false
    private var chargeAcceptAlertDetailQueryPending = false
    // 帧测试发送时间 & 帧长度
    var frameTestStartTime = 0L
    var frameTestSendLength = 0
    // 帧测试回调: (success, cmdId, sendLen, rttMs)
    var frameTestCallback: ((success: Boolean, cmdId: Int, sendLen: Int, rttMs: Long) -> Unit)? = null

    /**
     * Fires 300 s after beginVoltHistoryFetch unless cancelled; it is harmless if the fetch has
     * already ended, because failVoltHistoryFetch returns early.
     */
    private val voltHistoryTimeout = Runnable {
        failVoltHistoryFetch("timeout")
    }

    /** CN3767 充电状态自动过期（5 秒内未收到 REALTIME → UNKNOWN） */
    private val cn3767Handler = Handler(Looper.getMainLooper())
    /**
     * Replaces every live measurement with NaN, sets SOC to -1 and sets both states to UNKNOWN,
     * marking them as not currently known.
     */
    private val expireCn3767 = Runnable {
        solarData.value = solarData.value.copy(
            batteryVoltage = Float.NaN,
            batteryCurrent = Float.NaN,
            solarVoltage = Float.NaN,
            solarCurrent = Float.NaN,
            batterySoc = -1,
            cn3767State = Cn3767State.UNKNOWN,
            vehicleState = VehicleState.UNKNOWN,
            solarPmaxW = Float.NaN,
            solarVmaxV = Float.NaN,
            solarImaxA = Float.NaN,
            solarPactualW = Float.NaN,
            solarVactualV = Float.NaN,
            solarIactualA = Float.NaN
        )
    }

    var solarViewModel: SolarControllerViewModel? = null

    /**
     * Sends ENERGY at once, DAILY7 150 ms later and MONTHLY12 350 ms later; posted 1200 ms after
     * scheduling, these land at 1200, 1350 and 1550 ms.
     */
    private val delayedStatsRefreshAfterTimeSync = Runnable {
        log("时间同步后的延迟兜底刷新触发，重新拉取 ENERGY/DAILY7/MONTHLY12")
        sendCommandFn("\$QUERY,ENERGY")
        handler.postDelayed({
            sendCommandFn("\$QUERY,DAILY7")
        }, 150)
        handler.postDelayed({
            sendCommandFn("\$QUERY,MONTHLY12")
        }, 350)
    }

    /** 标记收到实时数据，启动 CN3767 5 秒过期计时 */
    private fun receivedCn3767(value: String): Cn3767State {
        lastRealtimeReceivedAt = SystemClock.elapsedRealtime()
        // Removing before posting keeps only one pending expiry, so each realtime frame pushes the
        // deadline out to 5 s after the latest frame.
        cn3767Handler.removeCallbacks(expireCn3767)
        cn3767Handler.postDelayed(expireCn3767, 5000)
        return Cn3767State.parse(value)
    }

    fun beginVoltHistoryFetch(): Boolean {
        // A second request during an active fetch returns false and changes nothing.
        if (voltHistoryFetching) {
            return false
        }
        voltHistoryTransfer.reset()
        voltHistoryFetching = true
        historyStartedMs = SystemClock.elapsedRealtime()
        solarViewModel?.setHistoryReadProgress(HistoryReadProgress(startedMs = historyStartedMs))
        voltHistoryRestarted = false
        // Drops any leftover timeout before arming a fresh 300_000 ms (five-minute) one.
        handler.removeCallbacks(voltHistoryTimeout)
        handler.postDelayed(voltHistoryTimeout, 300_000L)
        return true
    }

    /**
     * Safe to call repeatedly; it is also the normal end of a successful fetch.
     */
    fun cancelVoltHistoryFetch() {
        voltHistoryFetching = false
        solarViewModel?.setHistoryReadProgress(HistoryReadProgress())
        handler.removeCallbacks(voltHistoryTimeout)
        voltHistoryTransfer.reset()
    }

    private fun failVoltHistoryFetch(reason: String) {
        if (!voltHistoryFetching) return
        // Failure still triggers a realtime refresh, subject to the 1-second throttle.
        refreshRealtimeBetweenHistoryPages()
        // On the first SNAPSHOT_INVALID, the transfer restarts from page 0 while the original
        // timeout keeps counting from the first start.
        if (reason.contains("SNAPSHOT_INVALID") && !voltHistoryRestarted) {
            voltHistoryRestarted = true
            solarViewModel?.setHistoryReadProgress(
                HistoryReadProgress(startedMs = historyStartedMs, restarting = true)
            )
            voltHistoryTransfer.reset()
            sendCommandFn("\$QUERY,VOLT48H,0,FMT=3")
            return
        }
        // The stored history points are left untouched, because updateVoltHistoryPoints is called
        // only when a transfer completes.
        cancelVoltHistoryFetch()
        logFn("电池运行历史读取失败，保留上一份完整数据: $reason")
        // Falls back to "zh" when there is no view model or no language value.
        val language = solarViewModel?.currentLanguage?.value ?: "zh"
        onAlertMessage?.invoke(
            "WARNING",
            StringResources.getString("historyReadFailed", language),
            StringResources.getString("historyReadFailedDetail", language)
        )
    }

    private fun handleVoltHistoryPage(cmd: String) {
        if (!voltHistoryFetching) return
        try {
            val page = VoltHistoryPage.parse(cmd)
            // A page the transfer rejects is dropped silently, and no next request is sent.
            if (!voltHistoryTransfer.accept(page)) return
            refreshRealtimeBetweenHistoryPages()
            val points = voltHistoryTransfer.completedPoints()
            // A null result means more pages remain: progress is reported as received against
            // page.count, and then the next page is requested.
            if (points == null) {
                solarViewModel?.setHistoryReadProgress(
                    HistoryReadProgress(
                        startedMs = historyStartedMs,
                        receivedCount = voltHistoryTransfer.receivedCount,
                        totalCount = page.count
                    )
                )
                sendCommandFn(voltHistoryTransfer.nextCommand())
            } else {
                solarViewModel?.updateVoltHistoryPoints(points)
                cancelVoltHistoryFetch()
                // An empty history still completes, and totalCount 0 marks that nothing was
                // stored.
                if (points.isEmpty()) {
                    solarViewModel?.setHistoryReadProgress(
                        HistoryReadProgress(totalCount = 0)
                    )
                }
            }
        } catch (exception: Exception) {
            // Any parse or accept exception fails the fetch; a message containing SNAPSHOT_INVALID
            // triggers the single restart.
            failVoltHistoryFetch(exception.message ?: "invalid page")
        }
    }

    private fun refreshRealtimeBetweenHistoryPages() {
        // A local copy lets the nullable field smart-cast. Example: last at 10_000 ms, now 10_600
        // ms gives a gap of 600 < 1000, so nothing is sent; at 11_200 ms the query goes out.
        val lastRealtimeReceivedAt = lastRealtimeReceivedAt
        if (lastRealtimeReceivedAt != null &&
            SystemClock.elapsedRealtime() - lastRealtimeReceivedAt < 1_000L
        ) {
            return
        }
        sendCommandFn("\$QUERY,REALTIME")
    }

    private fun schedulePostTimeSyncStatsRefresh(source: String) {
        // Calling this again before the 1200 ms delay cancels the pending runnable, so the
        // staggered queries run only once, timed from the latest call.
        pendingStatsRefreshAfterTimeSync = true
        handler.removeCallbacks(delayedStatsRefreshAfterTimeSync)
        sendCommandFn("\$QUERY,ENERGY")
        handler.postDelayed(delayedStatsRefreshAfterTimeSync, 1200)
        log("[$source] 时间同步成功后主动刷新能量统计，等待有效时间状态后继续刷新历史统计")
    }

    /** 清除连接级缓存状态 */
    fun resetConnectionSessionState() {
        // The throttle timestamp, pending timers, any active history fetch and the alert-detail
        // flags are all cleared together.
        lastRealtimeReceivedAt = null
        pendingStatsRefreshAfterTimeSync = false
        handler.removeCallbacks(delayedStatsRefreshAfterTimeSync)
        cancelVoltHistoryFetch()
        bmsAlertDetailQueryPending = false
        chargeAcceptAlertDetailQueryPending = false
    }

    private fun log(msg: String) = logFn(msg)

    // ========== 错误命令解析 ==========
    private fun parseErrCommand(raw: String): ParsedErr? {
        val s = raw.trim().removeSuffix("\r").removeSuffix("\n")
        if (!s.startsWith("\$ERR,")) return null
        // The limit of 4 keeps commas inside the message: "$ERR,CFG,E12,bad,value" gives type CFG,
        // code E12 and message "bad,value".
        val parts = s.split(",", limit = 4)
        // Input such as "$ERR,X" has too few fields and yields null.
        if (parts.size < 3) return null
        val type = parts[1]
        val code = parts[2]
        val message = if (parts.size > 3) parts[3] else ""
        // 自动剥离嵌套的 $ERR 包装
        if (message.startsWith("\$ERR,")) return parseErrCommand(message)
        return ParsedErr(type, code, message)
    }

    fun parseKeyValuePairs(paramString: String): Map<String, String> {
        val keyValueMap = mutableMapOf<String, String>()
        try {
            if (!paramString.isNullOrEmpty()) {
                val content = paramString.split(',')
                for (pair in content){
                    if (pair.contains('=')) {
                        val content2 = pair.split('=', limit = 2)
                        val key = content2[0].trim()
                        val value = content2[1].trim()
                        keyValueMap[key] = value
                    }
                }
                log("${keyValueMap.size}${keyValueMap.keys}")
            }
        } catch (e: Exception) {
            log("解析键值对时出错: ${e.message}")
        }
        return keyValueMap
    }

    fun parseBatteryType(typeStr: String): Int {
        val directInt = typeStr.toIntOrNull()
        val parsedInt = directInt ?: Regex("").find(typeStr)?.groupValues?.get(1)?.toIntOrNull()
        return parsedInt?.takeIf { BatteryType.fromProtocolId(it) != null } ?: -1
    }

    private fun parseVoltageClassSet(raw: String?): Set<BatteryVoltageClass> {
        if (raw.isNullOrBlank() || raw == "0" || raw.equals("NONE", ignoreCase = true)) {
            return emptySet()
        }
        return raw.split(' ')
            .mapNotNull { token -> BatteryVoltageClass.fromVolts(token.trim().toIntOrNull() ?: 0) }
            .toSet()
    }

    private fun requiredFloat(map: Map<String, String>, key: String): Float {
        return map[key]?.toFloatOrNull() ?: error("missing $key")
    }

    private fun requiredInt(map: Map<String, String>, key: String): Int {
        return map[key]?.toIntOrNull() ?: error("missing $key")
    }

    fun validateAndConvertTimestamp(rawTimestamp: Long): Long {
        log("🕐 [时间戳验证] 原始时间戳: $rawTimestamp")
        if (rawTimestamp <= 0) {
            log("❌ [时间戳错误] 时间戳为0或负数，返回0（表示未获取到设备时间）")
            return 0L
        }
        val timestampStr = rawTimestamp.toString()
        val timestampLength = timestampStr.length
        val convertedTimestamp = when (timestampLength) {
            10 -> {
                val msTimestamp = rawTimestamp * 1000
                log("✅ [时间戳转换] $rawTimestamp$msTimestamp")
                msTimestamp
            }
            13 -> {
                log("✅ [时间戳验证] $rawTimestamp (13位毫秒，无需转换)")
                rawTimestamp
            }
            else -> {
                log("$timestampLength$rawTimestamp")
                val fallbackTimestamp = rawTimestamp * 1000
                log("🔄 [时间戳转换] 异常处理后: $fallbackTimestamp")
                fallbackTimestamp
            }
        }
        return convertedTimestamp
    }

    private fun calendarFieldsToLocalMillis(year: Int, month: Int, day: Int, hour: Int, minute: Int, second: Int): Long =
        Calendar.getInstance().apply {
            set(Calendar.YEAR, year)
            set(Calendar.MONTH, month - 1)
            set(Calendar.DAY_OF_MONTH, day)
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, second)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis

    private fun formatTimezoneOffsetLabel(offsetMinutes: Int): String {
        val sign = if (offsetMinutes >= 0) "+" else "-"
        val absMinutes = abs(offsetMinutes)
        return String.format("UTC%s%02d:%02d", sign, absMinutes / 60, absMinutes % 60)
    }

    private fun updateMpptTestStatus(isRunning: Boolean, remainingTime: Int, maxPowerPoint: MaxPowerPoint) {        // 更新MPPT测试状态
        try {
            solarViewModel?.updateMpptTestStatus(
                MpptTestStatus(
                    isRunning = isRunning,
                    remainingTime = remainingTime,
                    maxPowerPoint = maxPowerPoint
                )
            )
            log("$isRunning$remainingTime")
        } catch (e: Exception) {
            log("${e.message}")
        }
    }

    private data class ParsedErr(val cmd: String, val code: String, val detail: String)
}
