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
import com.example.ble_demo.model.BatteryConfig
import com.example.ble_demo.model.BatteryType
import com.example.ble_demo.model.BatteryVoltageClass
import com.example.ble_demo.model.BatteryVoltageMode
import com.example.ble_demo.model.CapacityMeterData
import com.example.ble_demo.model.DailyStatRecord
import com.example.ble_demo.model.MaxPowerPoint
import com.example.ble_demo.model.MonthlyStatRecord
import com.example.ble_demo.model.MpptTestStatus
import com.example.ble_demo.model.StatisticsData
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
    /*
     * Frames read by parse(), one per line ("$" frames end in CRLF on the wire; KEY=value pairs may
     * come in any order, and values keep the units the samples show). The formats given by the code
     * (simulateProtocolData, the battery profile keys, VOLT48H, DeviceLogProtocol) are followed as
     * written; the others use the $RSP,NAME,OK,KEY=value style with keys named after the fields
     * they fill.
     *   $REALTIME,BV=12.80V,BCV=12.70V,BC=+1.25A,BP=16.0W,SOC=75%,CN3767=CHARGING,SV=18.50V
     *       (also $RSP,REALTIME,OK,...; optional SOLAR_CURRENT=, SOLAR_POWER=, TEMPERATURE=,
     *       VEHICLE_STATE=DRIVING|PARKED, CHARGE_STATE=, BATTERY_STATUS=, BATTERY_FAST_CAPTURE=0|1,
     *       BMS_ALERT=1 and CHARGE_ACCEPT_ALERT=1, which ask once for the alert details)
     *   $RSP,GET_VERSION,OK,MODEL=BSC301P,HW=1.0.0,SW=1.0.0,ADC=V3.7,ID=A1B2-C3D4
     *   $RSP,BAT_META,M=FIXED,FIX=24,ACTIVE=24,SUP=12|24,VALID=24,SR=0,REV=1
     *   $RSP,BAT_PROFILE,SV=24,T=<type id>,NV=,FV=,FT=,FR=,FLV=,BS=,UV=,OV=,EV=,ET=,EP=,TC=,PT=,MC=,IT=,REV=
     *   $RSP,VOLT48H,OK,CNT=,PAGE=,PAGES=,FMT=3,SID=,DATA=seq,time,session,elapsed,mV,P*100,covered,flags;...
     *   $RSP,ENERGY,OK,TODAY_GENERATION=<Wh>,TOTAL_GENERATION=<Wh>
     *   $RSP,DAILY7,OK,CNT=n,DATA=timestamp,energyWh,electricityAs,avgSolarV,avgBatteryV,peakSolarW,peakA;...
     *   $RSP,MONTHLY12,OK,CNT=n,DATA=monthTimestamp,energyWh,electricityAs,avgSolarV,avgBatteryV,peakSolarW,peakA;...
     *       (ENERGY, DAILY7 and MONTHLY12 also as $ENERGY,... / $DAILY7,... / $MONTHLY12,...)
     *   $RSP,TIME_CAL_STATUS,OK,STATE=,ENABLED=0|1,BASELINE_VALID=0|1,BASELINE_TIME=<epoch>,LAST_TIME=<epoch>,
     *       LAST_OFFSET_MS=,TOTAL_OFFSET_MS=,MIN_INTERVAL_SEC=,PPM=,COUNT=
     *   $RSP,SET_TZ,OK   $RSP,SET_TS,OK
     *   $RSP,GET_DATETIME,OK,TS=<epoch s>,DT=YYYY-MM-DD HH:MM:SS,TZ=<offset min>,SYNC=SYNCED|UNSYNCED
     *   $RSP,MPPT_STATUS,OK,RUNNING=0|1,REMAINING_TIME=<s>
     *   $RSP,LOG_COUNT,OK,n   $LOG_DATA,...   (DeviceLogProtocol)
     *   $RSP,BMS_ALERT,OK,PENDING=0|1,TARGET_VOLTAGE=,TRIP_VOLTAGE=
     *   $RSP,CHARGE_ACCEPT_ALERT,OK,PENDING=0|1,BATTERY_TYPE=,TARGET_VOLTAGE=,PEAK_VOLTAGE=,RELAX_VOLTAGE=,ACTION=
     *   $RSP,BMS_ALERT_ACK,OK   $RSP,CHARGE_ACCEPT_ALERT_ACK,OK
     *   $RSP,EQ_CTRL,OK,STATE=<equalization state>
     *   $RSP,FIXED_PWM,OK,ENABLED=0|1,VALUE=<%>   $RSP,GET_PWM_FREQ,OK,FREQ=<frequency>
     *   $RSP,GET_MEAS_CAL,OK,BV=<gain>,SV=<gain>,SC=<gain>
     *   $RSP,SET_MEAS_CAL,OK,CH=BV|SV|SC,GAIN=   $RSP,RESET_MEAS_CAL,OK,CH=BV|SV|SC|ALL
     *   $RSP,GET_CURRENT_THR,OK,MA=<mA>   $RSP,SET_CURRENT_THR,OK,MA=<mA>
     *   $RSP,GET_SC_EXTRA_GAIN,OK,F=1.10   (also SET_SC_EXTRA_GAIN and RESET_SC_EXTRA_GAIN)
     *   $RSP,GET_ADC5,OK,<value>   $RSP,GET_CAL_XY10,OK,<value>   $RSP,FRAME_TEST,OK,LEN=<received length>
     *   $RSP,PWM_SCAN,START   $RSP,PWM_SCAN,SAMPLE,SAMPLE_INDEX=   $RSP,PWM_SCAN,DONE,STATUS=,VES_PEAK=,PVES_AT701=
     *   $ERR,<NAME>,<CODE>[,<detail>]   (parseErrCommand; the NAME picks the job it fails)
     *   $ALERT,CODE=<code>,LEVEL=<level>   (title and text from BleConstants.getAlertMessage)
     * Replies that a command's own callback reads (BAT_BEGIN/PROFILE/COMMIT/ABORT acknowledgements,
     * KEYREC, LINE_R, FACTORY_RESET, LOG_OK) pass through unchanged.
     */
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
    var onBmsAlertStatus: ((pending: Boolean, targetVoltage: Float, tripVoltage: Float) -> Unit)? = null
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
    // 帧测试回调: (success, sendLength, recvLength, rttMs)
    var frameTestCallback: ((success: Boolean, sendLength: Int, recvLength: Int, rttMs: Long) -> Unit)? = null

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

    /**
     * Turns one complete frame (see the list of formats at the top of the class) into solarData
     * updates, parser callbacks and view-model updates. A frame that cannot be read is logged and
     * dropped, so a bad frame never reaches the caller as an exception.
     */
    fun parse(frame: String) {
        val cmd = frame.trim()
        try {
            when {
                cmd.startsWith("\$ERR,") -> handleErrFrame(cmd)
                cmd.startsWith("\$ALERT,") -> {
                    val params = parseKeyValuePairs(cmd)
                    val (title, text) = BleConstants.getAlertMessage(params["CODE"] ?: "")
                    onAlertMessage?.invoke(params["LEVEL"] ?: "", title, text)
                }
                cmd.startsWith("\$REALTIME,") || cmd.startsWith("\$RSP,REALTIME,") -> parseRealtime(cmd)
                cmd.startsWith("\$RSP,GET_VERSION,") -> parseVersion(cmd)
                cmd.startsWith("\$RSP,BAT_META,") -> parseBatteryMeta(cmd)
                cmd.startsWith("\$RSP,BAT_PROFILE,SV=") -> parseBatteryProfileFrame(cmd)
                cmd.startsWith("\$RSP,VOLT48H,") -> handleVoltHistoryPage(cmd)
                cmd.startsWith("\$RSP,ENERGY,") || cmd.startsWith("\$ENERGY,") -> parseEnergy(cmd)
                cmd.startsWith("\$RSP,DAILY7,") || cmd.startsWith("\$DAILY7,") ->
                    solarViewModel?.updateDailyRecords(
                        statRecords(cmd).map { (time, v) -> DailyStatRecord(time, v[0], v[1], v[2], v[3], v[4], v[5]) }
                    )
                cmd.startsWith("\$RSP,MONTHLY12,") || cmd.startsWith("\$MONTHLY12,") ->
                    solarViewModel?.updateMonthlyRecords(
                        statRecords(cmd).map { (time, v) -> MonthlyStatRecord(time, v[0], v[1], v[2], v[3], v[4], v[5]) }
                    )
                cmd.startsWith("\$RSP,TIME_CAL_STATUS,") -> parseTimeCalibrationStatus(cmd)
                cmd.startsWith("\$RSP,SET_TZ,") ->
                    if (isOk(cmd, "SET_TZ")) onTimezoneSyncAcknowledged?.invoke() else onTimeSyncCommandFailed?.invoke(cmd)
                cmd.startsWith("\$RSP,SET_TS,") ->
                    if (isOk(cmd, "SET_TS")) {
                        onTimestampSyncAcknowledged?.invoke()
                        schedulePostTimeSyncStatsRefresh("SET_TS")
                    } else {
                        onTimeSyncCommandFailed?.invoke(cmd)
                    }
                cmd.startsWith("\$RSP,GET_DATETIME,") -> parseDeviceDateTime(cmd)
                cmd.startsWith("\$RSP,MPPT_STATUS,") || cmd.startsWith("\$MPPT_STATUS,") -> {
                    val params = parseKeyValuePairs(cmd)
                    updateMpptTestStatus(params["RUNNING"] == "1", params["REMAINING_TIME"]?.toIntOrNull() ?: 0, MaxPowerPoint())
                }
                cmd.startsWith("\$RSP,LOG_COUNT,OK,") -> onLogCountReceived?.invoke(DeviceLogProtocol.count(cmd))
                cmd.startsWith("\$LOG_DATA,") -> onLogDataReceived?.invoke(cmd)
                cmd.startsWith("\$RSP,BMS_ALERT,") -> {
                    val params = parseKeyValuePairs(cmd)
                    bmsAlertDetailQueryPending = false
                    onBmsAlertStatus?.invoke(
                        params["PENDING"] == "1",
                        measured(params["TARGET_VOLTAGE"]) ?: 0f,
                        measured(params["TRIP_VOLTAGE"]) ?: 0f
                    )
                }
                cmd.startsWith("\$RSP,CHARGE_ACCEPT_ALERT,") -> {
                    val params = parseKeyValuePairs(cmd)
                    chargeAcceptAlertDetailQueryPending = false
                    onChargeAcceptAlertStatus?.invoke(
                        ChargeAcceptAlertStatus(
                            pending = params["PENDING"] == "1",
                            batteryType = params["BATTERY_TYPE"] ?: "UNKNOWN",
                            targetVoltage = measured(params["TARGET_VOLTAGE"]) ?: 0f,
                            peakVoltage = measured(params["PEAK_VOLTAGE"]) ?: 0f,
                            relaxVoltage = measured(params["RELAX_VOLTAGE"]) ?: 0f,
                            action = params["ACTION"] ?: "HOLD"
                        )
                    )
                }
                cmd.startsWith("\$RSP,BMS_ALERT_ACK,") ->
                    onBmsAlertAckResult?.invoke(isOk(cmd, "BMS_ALERT_ACK"), cmd.substringAfter("\$RSP,BMS_ALERT_ACK,"))
                cmd.startsWith("\$RSP,CHARGE_ACCEPT_ALERT_ACK,") ->
                    onChargeAcceptAlertAckResult?.invoke(
                        isOk(cmd, "CHARGE_ACCEPT_ALERT_ACK"),
                        cmd.substringAfter("\$RSP,CHARGE_ACCEPT_ALERT_ACK,")
                    )
                cmd.startsWith("\$RSP,EQ_CTRL,") -> {
                    val state = parseKeyValuePairs(cmd)["STATE"]
                    if (state != null) solarData.value = solarData.value.copy(equalizationState = state)
                    onEqualizationResult?.invoke(isOk(cmd, "EQ_CTRL"), state ?: cmd)
                }
                cmd.startsWith("\$RSP,FIXED_PWM,") -> {
                    val params = parseKeyValuePairs(cmd)
                    solarData.value = solarData.value.copy(
                        fixedPwmEnabled = params["ENABLED"] == "1",
                        fixedPwmValue = measured(params["VALUE"]) ?: solarData.value.fixedPwmValue
                    )
                }
                cmd.startsWith("\$RSP,GET_PWM_FREQ,") ->
                    parseKeyValuePairs(cmd)["FREQ"]?.let { solarData.value = solarData.value.copy(pwmFrequency = it) }
                cmd.startsWith("\$RSP,GET_MEAS_CAL,") -> {
                    val params = parseKeyValuePairs(cmd)
                    var data = solarData.value
                    for (channel in listOf("BV", "SV", "SC")) {
                        measured(params[channel])?.let { data = withCalibrationGain(data, channel, it) }
                    }
                    solarData.value = data
                }
                cmd.startsWith("\$RSP,SET_MEAS_CAL,") -> {
                    val params = parseKeyValuePairs(cmd)
                    val channel = params["CH"] ?: ""
                    val gain = measured(params["GAIN"])
                    if (gain != null) solarData.value = withCalibrationGain(solarData.value, channel, gain)
                    publishMeasurementResult(MeasurementConfigOperation.CALIBRATE, isOk(cmd, "SET_MEAS_CAL"), channel, "", gain, null, cmd)
                }
                cmd.startsWith("\$RSP,RESET_MEAS_CAL,") -> {
                    val channel = parseKeyValuePairs(cmd)["CH"] ?: ""
                    val ok = isOk(cmd, "RESET_MEAS_CAL")
                    if (ok) {
                        for (reset in if (channel == "ALL") listOf("BV", "SV", "SC") else listOf(channel)) {
                            solarData.value = withCalibrationGain(solarData.value, reset, 1.0f)
                        }
                    }
                    // A reset of all channels is acknowledged as RESET, as the calibration page expects.
                    publishMeasurementResult(MeasurementConfigOperation.RESET, ok, channel, "", null, null, cmd)
                }
                cmd.startsWith("\$RSP,GET_CURRENT_THR,") || cmd.startsWith("\$RSP,SET_CURRENT_THR,") -> {
                    val milliAmps = measured(parseKeyValuePairs(cmd)["MA"])?.toInt()
                    if (milliAmps != null) {
                        solarData.value = solarData.value.copy(currentDisplayThresholdMilliAmps = milliAmps)
                    }
                    if (cmd.startsWith("\$RSP,SET_CURRENT_THR,")) {
                        publishMeasurementResult(
                            MeasurementConfigOperation.THRESHOLD, isOk(cmd, "SET_CURRENT_THR"), "", "", null, milliAmps, cmd
                        )
                    }
                }
                cmd.startsWith("\$RSP,GET_SC_EXTRA_GAIN,") ->
                    measured(parseKeyValuePairs(cmd)["F"])?.let { solarData.value = solarData.value.copy(solarCurrentExtraGain = it) }
                cmd.startsWith("\$RSP,SET_SC_EXTRA_GAIN,") || cmd.startsWith("\$RSP,RESET_SC_EXTRA_GAIN,") -> {
                    val ok = isOk(cmd, "SET_SC_EXTRA_GAIN") || isOk(cmd, "RESET_SC_EXTRA_GAIN")
                    publishExtraGainUpdate(ok, if (ok) "OK" else cmd, measured(parseKeyValuePairs(cmd)["F"]))
                }
                cmd.startsWith("\$RSP,GET_ADC5,") -> {
                    val callback = onAdc5Received
                    onAdc5Received = null
                    callback?.invoke(cmd.substringAfter("\$RSP,GET_ADC5,").removePrefix("OK,"))
                }
                cmd.startsWith("\$RSP,GET_CAL_XY10,") -> {
                    val callback = onCalXy10Received
                    onCalXy10Received = null
                    callback?.invoke(cmd.substringAfter("\$RSP,GET_CAL_XY10,").removePrefix("OK,"))
                }
                cmd.startsWith("\$RSP,FRAME_TEST,") -> finishFrameTest(
                    isOk(cmd, "FRAME_TEST"), parseKeyValuePairs(cmd)["LEN"]?.toIntOrNull() ?: 0
                )
                cmd.startsWith("\$RSP,PWM_SCAN,START") -> onPwmScanStarted?.invoke()
                cmd.startsWith("\$RSP,PWM_SCAN,SAMPLE,") ->
                    onPwmScanSample?.invoke(PwmScanSample(requiredInt(parseKeyValuePairs(cmd), "SAMPLE_INDEX")))
                cmd.startsWith("\$RSP,PWM_SCAN,DONE,") -> {
                    val params = parseKeyValuePairs(cmd)
                    onPwmScanDone?.invoke(
                        requiredInt(params, "STATUS"), requiredFloat(params, "VES_PEAK"), requiredFloat(params, "PVES_AT701")
                    )
                }
                else -> log("📥 [协议解析] 未处理的帧: $cmd")
            }
        } catch (exception: Exception) {
            log("⚠️ [协议解析] 帧无法解析: $cmd (${exception.message})")
        }
    }

    private fun isOk(cmd: String, name: String): Boolean = cmd.startsWith("\$RSP,$name,OK")

    /** A number that may carry a sign and a unit, e.g. "12.80V", "+1.25A" or "75%". */
    private fun measured(value: String?): Float? =
        value?.trim()?.trimEnd { it.isLetter() || it == '%' }?.toFloatOrNull()

    /**
     * A missing key keeps the value the data already holds. Every realtime frame counts as a new
     * sample, and its CN3767 state (re)arms the 5 s expiry.
     */
    private fun parseRealtime(cmd: String) {
        val params = parseKeyValuePairs(cmd)
        val current = solarData.value
        val batteryCurrent = measured(params["BC"])
        solarData.value = current.copy(
            batteryVoltage = measured(params["BV"]) ?: current.batteryVoltage,
            batteryCompensatedVoltage = measured(params["BCV"]) ?: current.batteryCompensatedVoltage,
            chargeCurrent = batteryCurrent ?: current.chargeCurrent,
            batteryCurrent = batteryCurrent ?: current.batteryCurrent,
            chargePower = measured(params["BP"]) ?: current.chargePower,
            batterySoc = measured(params["SOC"])?.toInt() ?: current.batterySoc,
            cn3767State = receivedCn3767(params["CN3767"] ?: current.cn3767State.name),
            solarVoltage = measured(params["SV"]) ?: current.solarVoltage,
            solarCurrent = measured(params["SOLAR_CURRENT"]) ?: current.solarCurrent,
            solarPower = measured(params["SOLAR_POWER"]) ?: current.solarPower,
            temperature = measured(params["TEMPERATURE"]) ?: current.temperature,
            vehicleState = params["VEHICLE_STATE"]?.let { VehicleState.parse(it) } ?: current.vehicleState,
            chargeState = params["CHARGE_STATE"] ?: current.chargeState,
            batteryStatus = params["BATTERY_STATUS"] ?: current.batteryStatus,
            batteryFastCapture = params["BATTERY_FAST_CAPTURE"]?.let { it == "1" } ?: current.batteryFastCapture,
            realtimeSampleSequence = current.realtimeSampleSequence + 1,
            lastUpdateTime = System.currentTimeMillis()
        )
        // A raised alert flag asks once for its details; the reply clears the pending flag.
        if (params["BMS_ALERT"] == "1" && !bmsAlertDetailQueryPending) {
            bmsAlertDetailQueryPending = true
            sendAutomaticQueryFn("\$QUERY,BMS_ALERT")
        }
        if (params["CHARGE_ACCEPT_ALERT"] == "1" && !chargeAcceptAlertDetailQueryPending) {
            chargeAcceptAlertDetailQueryPending = true
            sendAutomaticQueryFn("\$QUERY,CHARGE_ACCEPT_ALERT")
        }
    }

    private fun parseVersion(cmd: String) {
        val params = parseKeyValuePairs(cmd)
        val current = solarData.value
        val model = params["MODEL"] ?: current.productModel
        solarData.value = current.copy(
            productModel = model,
            hardwareVersion = params["HW"] ?: current.hardwareVersion,
            softwareVersion = params["SW"] ?: current.softwareVersion,
            adcChipVersion = params["ADC"] ?: current.adcChipVersion,
            productId = params["ID"] ?: current.productId
        )
        onProductModelDetected?.invoke(model)
    }

    /**
     * The configuration counts as received once every VALID class has a profile, or at once when
     * the device reports that setup is required (SR=1).
     */
    private fun parseBatteryMeta(cmd: String) {
        val params = parseKeyValuePairs(cmd)
        val mode = when (params["M"]?.uppercase()) {
            "AUTO" -> BatteryVoltageMode.AUTO
            "FIXED" -> BatteryVoltageMode.FIXED
            else -> BatteryVoltageMode.UNSET
        }
        val activeClass = BatteryVoltageClass.fromVolts(params["ACTIVE"]?.toIntOrNull() ?: 0)
        val validClasses = parseVoltageClassSet(params["VALID"])
        val setupRequired = params["SR"] == "1"
        val current = solarData.value
        solarData.value = current.copy(
            batteryMetaReceived = true,
            batteryVoltageMode = mode,
            batteryActiveVoltageClass = activeClass,
            batteryFixedVoltageClass = BatteryVoltageClass.fromVolts(params["FIX"]?.toIntOrNull() ?: 0),
            batterySupportedVoltageClasses = parseVoltageClassSet(params["SUP"]),
            batteryValidVoltageClasses = validClasses,
            batterySetupFlagReceived = params["SR"] != null,
            batterySetupRequired = setupRequired,
            batteryConfigRevision = params["REV"]?.toLongOrNull() ?: current.batteryConfigRevision,
            batteryConfigCommittedUnverified = false,
            batteryConfigReceived = setupRequired ||
                (validClasses.isNotEmpty() && validClasses.all { it in current.batteryProfiles })
        )
        when (activeClass) {
            BatteryVoltageClass.V12 -> onActiveVoltageDetected?.invoke(SystemVoltage.V12)
            BatteryVoltageClass.V24 -> onActiveVoltageDetected?.invoke(SystemVoltage.V24)
            else -> Unit
        }
    }

    /**
     * Reads one stored profile with the keys that generateBatteryProfileCommand writes and
     * batteryProfileMismatchFields compares; T is the numeric type id. A missing key drops the frame.
     */
    private fun parseBatteryProfileFrame(cmd: String) {
        val params = parseKeyValuePairs(cmd)
        val voltageClass = BatteryVoltageClass.fromVolts(requiredInt(params, "SV")) ?: error("invalid SV")
        val batteryType = BatteryType.fromProtocolId(parseBatteryType(params["T"] ?: "")) ?: error("invalid T")
        val config = BatteryConfig(
            batteryType = batteryType,
            systemVoltage = when (voltageClass) {
                BatteryVoltageClass.V12 -> SystemVoltage.V12
                BatteryVoltageClass.V24 -> SystemVoltage.V24
                BatteryVoltageClass.V36, BatteryVoltageClass.V48 -> SystemVoltage.AUTO
            },
            nominalVoltage = requiredFloat(params, "NV"),
            fastChargeVoltage = requiredFloat(params, "FV"),
            absorptionDuration = requiredInt(params, "FT"),
            fastReturnVoltage = requiredFloat(params, "FR"),
            floatChargeVoltage = requiredFloat(params, "FLV"),
            bulkChargeStartVoltage = requiredFloat(params, "BS"),
            fullChargeVoltage = requiredFloat(params, "UV"),
            overVoltageProtection = requiredFloat(params, "OV"),
            equalizationVoltage = requiredFloat(params, "EV"),
            equalizationDuration = requiredInt(params, "ET"),
            equalizationPeriod = requiredInt(params, "EP"),
            temperatureCompensation = requiredFloat(params, "TC"),
            prechargeCurrentLimit = requiredFloat(params, "PT"),
            maxChargeCurrent = requiredFloat(params, "MC"),
            terminationCurrent = requiredFloat(params, "IT")
        )
        val current = solarData.value
        val profiles = current.batteryProfiles + (voltageClass to config)
        val validClasses = current.batteryValidVoltageClasses
        solarData.value = current.copy(
            batteryProfiles = profiles,
            batteryProfileReceived = true,
            batteryConfigReceived = current.batteryMetaReceived &&
                validClasses.isNotEmpty() && validClasses.all { it in profiles }
        )
    }

    private fun parseEnergy(cmd: String) {
        val params = parseKeyValuePairs(cmd)
        solarViewModel?.updateCapacityMeterData(
            CapacityMeterData(
                todayGeneration = measured(params["TODAY_GENERATION"]) ?: 0f,
                totalGeneration = measured(params["TOTAL_GENERATION"]) ?: 0f
            )
        )
        solarViewModel?.updateStatistics(StatisticsData())
    }

    /** The DATA records of a DAILY7 or MONTHLY12 frame: a start time in epoch seconds, then six values. */
    private fun statRecords(cmd: String): List<Pair<Long, List<Float>>> {
        val data = cmd.substringAfter(",DATA=", "")
        if (data.isEmpty()) return emptyList()
        return data.split(';').map { record ->
            val fields = record.split(',')
            require(fields.size == 7) { "invalid record: $record" }
            fields[0].trim().toLong() to fields.drop(1).map { it.trim().toFloat() }
        }
    }

    /**
     * The status builds on the view model's current system time; epoch times in seconds become
     * milliseconds.
     */
    private fun parseTimeCalibrationStatus(cmd: String) {
        if (!isOk(cmd, "TIME_CAL_STATUS")) {
            onTimeCalibrationStatusFailed?.invoke(cmd)
            return
        }
        val params = parseKeyValuePairs(cmd)
        val base = solarViewModel?.controllerData?.value?.systemTime ?: SystemTimeData()
        val status = base.copy(
            autoCalibrationState = params["STATE"]?.toIntOrNull() ?: base.autoCalibrationState,
            autoCalibrationEnabled = params["ENABLED"] == "1",
            autoCalibrationBaselineValid = params["BASELINE_VALID"] == "1",
            autoCalibrationBaselineTime = params["BASELINE_TIME"]?.toLongOrNull()?.let { validateAndConvertTimestamp(it) } ?: 0L,
            autoCalibrationLastTime = params["LAST_TIME"]?.toLongOrNull()?.let { validateAndConvertTimestamp(it) } ?: 0L,
            autoCalibrationLastOffsetMs = params["LAST_OFFSET_MS"]?.toLongOrNull() ?: 0L,
            autoCalibrationTotalOffsetMs = params["TOTAL_OFFSET_MS"]?.toLongOrNull() ?: 0L,
            autoCalibrationMinIntervalSec = params["MIN_INTERVAL_SEC"]?.toLongOrNull() ?: 0L,
            autoCalibrationPpm = params["PPM"]?.toIntOrNull() ?: 0,
            autoCalibrationCount = params["COUNT"]?.toIntOrNull() ?: 0,
            autoCalibrationStatusTime = System.currentTimeMillis()
        )
        solarData.value = solarData.value.copy(timeCalibrationStatus = "OK")
        solarViewModel?.updateSystemTimeData(status)
        onTimeCalibrationStatusUpdated?.invoke(status)
    }

    /** DT is the device's own calendar clock; TS its epoch time; TZ its offset in minutes. */
    private fun parseDeviceDateTime(cmd: String) {
        val params = parseKeyValuePairs(cmd)
        val dateTime = params["DT"]
        val fields = dateTime?.split('-', ' ', ':')?.mapNotNull { it.trim().toIntOrNull() }
        val current = solarData.value
        solarData.value = current.copy(
            deviceTime = params["TS"]?.toLongOrNull()?.let { validateAndConvertTimestamp(it) } ?: current.deviceTime,
            rawDeviceTime = if (fields?.size == 6) {
                calendarFieldsToLocalMillis(fields[0], fields[1], fields[2], fields[3], fields[4], fields[5])
            } else {
                current.rawDeviceTime
            },
            deviceTimeHms = dateTime?.substringAfter(' ') ?: current.deviceTimeHms,
            timeZone = params["TZ"]?.toIntOrNull()?.let { formatTimezoneOffsetLabel(it) } ?: current.timeZone,
            timeSyncStatus = params["SYNC"] ?: current.timeSyncStatus
        )
    }

    private fun withCalibrationGain(data: BluetoothSolarData, channel: String, gain: Float): BluetoothSolarData =
        when (channel) {
            "BV" -> data.copy(batteryVoltageCalibrationGain = gain)
            "SV" -> data.copy(solarVoltageCalibrationGain = gain)
            "SC" -> data.copy(solarCurrentCalibrationGain = gain)
            else -> data
        }

    /** Each result gets the next sequence number, which the calibration page waits for. */
    private fun publishMeasurementResult(
        operation: MeasurementConfigOperation,
        success: Boolean,
        channel: String,
        errorCode: String,
        gain: Float?,
        thresholdMilliAmps: Int?,
        rawResponse: String
    ) {
        val current = solarData.value
        solarData.value = current.copy(
            measurementCalibrationStatus = if (success) "OK" else errorCode,
            measurementConfigOperationResult = MeasurementConfigOperationResult(
                sequence = current.measurementConfigOperationResult.sequence + 1,
                operation = operation,
                success = success,
                channel = channel,
                errorCode = errorCode,
                gain = gain,
                thresholdMilliAmps = thresholdMilliAmps,
                rawResponse = rawResponse
            )
        )
    }

    private fun publishExtraGainUpdate(success: Boolean, status: String, gain: Float?) {
        val current = solarData.value
        solarData.value = current.copy(
            solarCurrentExtraGain = gain ?: current.solarCurrentExtraGain,
            solarCurrentExtraGainStatus = status,
            solarCurrentExtraGainUpdateSequence = current.solarCurrentExtraGainUpdateSequence + 1,
            solarCurrentExtraGainUpdateSuccess = success
        )
    }

    /** Clears the callback first, which marks the test finished for the 5 s timeout. */
    private fun finishFrameTest(success: Boolean, receivedLength: Int) {
        val callback = frameTestCallback ?: return
        frameTestCallback = null
        callback(success, frameTestSendLength, receivedLength, System.currentTimeMillis() - frameTestStartTime)
    }

    /** An error frame fails the job that its NAME belongs to; any other one is only logged. */
    private fun handleErrFrame(cmd: String) {
        val err = parseErrCommand(cmd)
        if (err == null) {
            log("❌ [设备错误] $cmd")
            return
        }
        log("❌ [设备错误] ${err.cmd}: ${err.code} ${err.detail}")
        val channel = parseKeyValuePairs(err.detail)["CH"] ?: ""
        when (err.cmd) {
            "VOLT48H" -> failVoltHistoryFetch("${err.code},${err.detail}")
            "TIME_CAL" -> onTimeCalibrationStatusFailed?.invoke(err.code)
            "SET_TZ", "SET_TS" -> onTimeSyncCommandFailed?.invoke("${err.cmd} ${err.code}")
            "GET_DATETIME" -> if (err.code == "NOT_READY") {
                solarData.value = solarData.value.copy(timeSyncStatus = "NOT_READY")
                onGetDateTimeNotReady?.invoke()
            }
            "BMS_ALERT" -> bmsAlertDetailQueryPending = false
            "CHARGE_ACCEPT_ALERT" -> chargeAcceptAlertDetailQueryPending = false
            "BMS_ALERT_ACK" -> onBmsAlertAckResult?.invoke(false, err.code)
            "CHARGE_ACCEPT_ALERT_ACK" -> onChargeAcceptAlertAckResult?.invoke(false, err.code)
            "EQ_CTRL" -> onEqualizationResult?.invoke(false, err.code)
            "SET_MEAS_CAL" ->
                publishMeasurementResult(MeasurementConfigOperation.CALIBRATE, false, channel, err.code, null, null, cmd)
            "RESET_MEAS_CAL" ->
                publishMeasurementResult(MeasurementConfigOperation.RESET, false, channel, err.code, null, null, cmd)
            "SET_CURRENT_THR" ->
                publishMeasurementResult(MeasurementConfigOperation.THRESHOLD, false, "", err.code, null, null, cmd)
            "SET_SC_EXTRA_GAIN", "RESET_SC_EXTRA_GAIN" -> publishExtraGainUpdate(false, err.code, null)
            "GET_ADC5" -> onAdc5Received.also { onAdc5Received = null }?.invoke("ERR:${err.code}")
            "GET_CAL_XY10" -> onCalXy10Received.also { onCalXy10Received = null }?.invoke("ERR:${err.code}")
            "FRAME_TEST" -> finishFrameTest(false, 0)
        }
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
        return raw.split('|')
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
