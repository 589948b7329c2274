/*
 * Holds the state of a single BLE (Bluetooth Low Energy) controller connection and exposes it as
 * read-only StateFlows that observers collect. Each public flow mirrors a private MutableStateFlow
 * that only this class writes, so outside code can watch but never change it. Timers are Runnables
 * posted to one main-looper Handler, and a session number separates one connection's work from the
 * next. Outgoing commands wait in a queue with one active command. Settings persist in a private
 * SharedPreferences file, and the adapter and preferences are only fetched when first used.
 */
package com.example.ble_demo

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import com.example.ble_demo.ble.BatteryMetaActivePolicy
import com.example.ble_demo.ble.BatteryReadStartPolicy
import com.example.ble_demo.ble.BatteryRevisionPolicy
import com.example.ble_demo.ble.BatteryWriteProfilePolicy
import com.example.ble_demo.ble.BleAutoQueryPolicy
import com.example.ble_demo.ble.BleCommandCompletionGate
import com.example.ble_demo.ble.BleConnectionSessionPolicy
import com.example.ble_demo.ble.BleConstants
import com.example.ble_demo.ble.BleDevice
import com.example.ble_demo.ble.BleProtocolParser
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.ble.ConnectionState
import com.example.ble_demo.ble.KeyRecordProtocol
import com.example.ble_demo.ble.PwmScanState
import com.example.ble_demo.model.BatteryConfig
import com.example.ble_demo.model.BatteryType
import com.example.ble_demo.model.BatteryVoltageClass
import com.example.ble_demo.model.BatteryVoltageMode
import com.example.ble_demo.model.BatteryWriteOutcome
import com.example.ble_demo.model.ChargingStage
import com.example.ble_demo.model.SystemTimeData
import com.example.ble_demo.model.SystemVoltage
import com.example.ble_demo.ui.components.generateBatteryProfileCommand
import com.example.ble_demo.ui.util.TimeUtils
import com.example.ble_demo.utils.BatteryConfigPresets
import java.nio.charset.StandardCharsets
import java.util.ArrayDeque
import java.util.LinkedList
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.math.abs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The lint MissingPermission check is turned off for every member, so lint will not flag Bluetooth
 * calls here that need runtime permissions.
 */
/**
 * Suppresses the missing-permission lint for every Bluetooth call in the class; startScan checks
 * hasRequiredPermissions at runtime before touching the scanner.
 */
/**
 * Silences Android lint's MissingPermission check for every call inside this class.
 */
@SuppressLint("MissingPermission")
@Suppress("UNUSED_PARAMETER", "FunctionName", "SpellCheckingInspection")
class BluetoothManager(private val context: Context) {

    /*
     * Holds one Bluetooth LE session's state and exposes it as read-only StateFlows, each backed by a
     * private MutableStateFlow that only this class writes. Scan results feed an address-keyed device
     * list that is throttled per device. A BleProtocolParser built here writes parsed values straight
     * into the shared solar-data flow and calls back into this class to log, send commands, move time
     * sync along, and update PWM-scan and equalization state. Timeouts are Runnables created once and
     * posted on a main-looper Handler. Property initializers and the init block run in source order,
     * so declarations that init depends on must stay above it.
     */

    // 断开来源，logValue 用于日志输出
    // 断开来源，logValue 用于日志归因。
    // 断连原因，logValue 用于日志
    /**
     * Says who started a disconnect; logValue is the string written to logs, and REMOTE_OR_SYSTEM
     * is the default pending origin.
     */
    internal enum class DisconnectOrigin(val logValue: String) {
        /**
         * Each origin has a snake_case logValue for log text, and pendingDisconnectOrigin starts
         * as REMOTE_OR_SYSTEM.
         */
        /**
         * logValue is the lowercase text of each origin, used for logging.
         */
        /**
         * logValue is the lowercase label written to logs in place of the enum name.
         */
        REMOTE_OR_SYSTEM("remote_or_system"),
        USER("user"),
        TRANSPORT_FAILURE("transport_failure"),
        FACTORY_RESET("factory_reset")
    }

    /**
     * StateFlow ignores a new value that equals the current one, so assigning an equal list or
     * state does not notify collectors again.
     */
    /**
     * Gates almost every path here: readiness needs CONNECTED, while setup failure, service
     * discovery and the ready timeout act only in CONNECTING.
     */
    /**
     * Connection state is read when deciding whether the initial queries may still run for this
     * session.
     */
    /**
     * Checked on every tick of the periodic loop and at the entry of each public query method.
     */
    // 状态流(唯一数据源，线程安全)
    // StateFlow objects for various BLE connection states and received data.
    internal val _connectionState = MutableStateFlow<ConnectionState>(ConnectionState.DISCONNECTED)
    val connectionState: StateFlow<ConnectionState> = _connectionState
    
    private val _discoveredDevices = MutableStateFlow<List<BleDevice>>(emptyList())
    val discoveredDevices: StateFlow<List<BleDevice>> = _discoveredDevices
    
    // 连接设备名称和地址的状态存储
    // Connected device name and address flows (runtime connection state)
    private val _connectedDeviceName = MutableStateFlow<String>("")
    val connectedDeviceName: StateFlow<String> = _connectedDeviceName
    
    private val _connectedDeviceAddress = MutableStateFlow<String>("")
    val connectedDeviceAddress: StateFlow<String> = _connectedDeviceAddress
    
    internal val _receivedData = MutableStateFlow<List<String>>(emptyList())
    val receivedData: StateFlow<List<String>> = _receivedData
    
    /**
     * Record log that appendAsciiRecord keeps capped at 200 entries, oldest first.
     */
    private val _asciiData = MutableStateFlow<List<String>>(emptyList())
    val asciiData: StateFlow<List<String>> = _asciiData

    /** 协议记录是否暂停滚动 */
    /**
     * When true, appendAsciiRecord drops incoming messages instead of buffering them.
     */
    private val _isProtocolRecordPaused = MutableStateFlow(false)
    val isProtocolRecordPaused: StateFlow<Boolean> = _isProtocolRecordPaused
    
    // 日志消息列表（用于日志界面显示）
    private val _logMessages = MutableStateFlow<List<String>>(emptyList())
    val logMessages: StateFlow<List<String>> = _logMessages
    
    // 太阳能控制器数据
    // 当前连接的下位机数据
    internal val _solarData = MutableStateFlow(BluetoothSolarData())
    val solarData: StateFlow<BluetoothSolarData> = _solarData
    
    private val _pwmScanState = MutableStateFlow(PwmScanState())
    val pwmScanState: StateFlow<PwmScanState> = _pwmScanState

    internal val _factoryResetState = MutableStateFlow(FactoryResetState.IDLE)
    val factoryResetState: StateFlow<FactoryResetState> = _factoryResetState

    /**
     * Only one listener is held; while it is null, equalization replies are only logged.
     */
    private var _equalizationResultCallback: ((Boolean, String) -> Unit)? = null

    // 设置时同步转交给协议解析器
    var onActiveVoltageDetected: ((SystemVoltage) -> Unit)? = null
        set(value) {
            field = value
            protocolParser.onActiveVoltageDetected = value
        }

    /**
     * Receives the parser's message key when saving a configuration fails, so the UI can show that
     * message.
     */
    var onUserNotifyMessageKey: ((String) -> Unit)? = null

    /**
     * The parser gets the same _solarData flow, so its parsed values reach collectors directly.
     * The three lambdas let it log, send ASCII commands and send automatic queries through this
     * manager. The callbacks set in apply capture this manager but run only when the parser fires
     * them, after construction.
     */
    /**
     * The parser gets this manager, and the listener setters below copy each callback into it, so
     * both objects always report to the same listeners.
     */
    // Protocol parser
    val protocolParser: BleProtocolParser = BleProtocolParser(
        _solarData,
        { log(it) },
        { sendAsciiCommand(it) },
        { sendAutomaticQuery(it) }
    ).apply {
        onTimeCalibrationStatusUpdated = { systemTimeData ->
            handleTimeCalibrationStatusUpdated(systemTimeData)
        }
        onTimezoneSyncAcknowledged = {
            continuePendingDeviceTimeSync()
        }
        onTimestampSyncAcknowledged = {
            finishPendingDeviceTimeSync()
        }
        onTimeCalibrationStatusFailed = {
            reason ->
            handleTimeCalibrationStatusFailed(reason)
        }
        // A NOT_READY reply starts a resync only when auto-sync on connect is on; otherwise the
        // device keeps its not-ready state so it can be inspected.
        onGetDateTimeNotReady = {
            if (_autoSyncTimeOnConnect.value) {
                requestDeviceTimeSync("GET_DATETIME_NOT_READY")
            } else {
                log("📤 [GET_DATETIME NOT_READY] 已关闭连接后自动同步，保留未就绪状态用于调试观察")
            }
        }
        onConfigSaveFailed = {
            messageKey, detail -> log("❌ [配置保存失败] $messageKey: $detail")
            onUserNotifyMessageKey?.invoke(messageKey)
        }
        onTimeSyncCommandFailed = { detail ->
            handleTimeSyncCommandFailed(detail)
        }
        // PWM 扫描回调 → 更新 _pwmScanState
        onPwmScanStarted = {
            _pwmScanState.value = PwmScanState(isScanning = true, message = "扫描进行中")
        }
        // Each sample is appended to the samples already collected since the last start, which
        // resets the list. For example, the first sample with sampleIndex 1 gives one stored
        // sample and the message text with 1.
        onPwmScanSample = { s ->
            val cur = _pwmScanState.value
            _pwmScanState.value = cur.copy(isScanning = true, samples = cur.samples + s, message = "已采样 ${s.sampleIndex} 个点")
        }
        // Ends the scan and records the best index, its value in mV and the output voltage,
        // keeping the collected samples.
        onPwmScanDone = { idx, valMv, outV ->
            val cur = _pwmScanState.value
            _pwmScanState.value = cur.copy(isScanning = false, bestIndex = idx, bestVal_mV = valMv, bestOutV = outV, message = "扫描完成")
        }
        // 均衡控制应答：记录日志并转发给回调
        onEqualizationResult = { success, message ->
            log("均衡控制响应: success=$success, message=$message")
            _equalizationResultCallback?.invoke(success, message)
        }
    }

    /**
     * Starts at NONE, and the next stage is recorded in timeSyncAckStage.
     */
    // 时间同步应答阶段：先设置时区，再设置时间戳
    // 时间同步分成两段 ACK：设置时区成功后再下发 SET_TS。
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
     * Moves through the stages from TimeSyncAckStage as the parser acknowledges the timezone step
     * and then the timestamp step.
     */
    private var timeSyncAckStage = TimeSyncAckStage.NONE
    /**
     * The reason for a sync that has already started sending commands. On failure it is preferred
     * over the pending reason, to decide whether the initial queries must still run.
     */
    private var activeTimeSyncReason: String? = null
    /**
     * A non-null value is the only thing that lets startTimeSyncAckTimeoutIfNeeded arm the
     * SET_TZ/SET_TS acknowledgement timeout.
     */
    /**
     * Phone time in epoch seconds, captured when SET_TZ is sent and used for the later SET_TS.
     */
    private var pendingTimeSyncEpochSeconds: Long? = null
    /**
     * The reason for a sync that is still waiting for the calibration status; null when nothing is
     * waiting.
     */
    private var pendingTimeSyncRequestReason: String? = null

    private var waitingTimeCalStatusForSync = false
    private var timeCalStatusRetryCount = 0
    /**
     * Zero means no time-calibration status has been recorded, and hasFreshTimeCalibrationStatus
     * then always returns false.
     */
    private var lastTimeCalStatusReceivedAtMs = 0L

    // 电池电压读写会话状态
    /**
     * Set by startBatteryRead and cleared on every terminal path of the read chain; a write is
     * refused while it is true, and a pending BAT_META retry abandons itself once it is false.
     */
    /**
     * Cleared by finishBatteryWrite along with the write context.
     */
    private var batteryReadInProgress = false
    /**
     * Non-null while a battery write awaits its result; a reset reports COMMITTED_UNVERIFIED if
     * commitRevision was set, else FAILED, with reason "disconnected".
     */
    /**
     * Non-null while a write transaction runs, which makes it the write busy flag; it also carries
     * the txId, profiles and revisions that each step of the chain reads.
     */
    /**
     * Non-null while a battery write is in flight; a non-null commitRevision means the device has
     * reported a commit.
     */
    /**
     * While a battery write context exists, startPeriodicDataQuery refuses to start at all.
     */
    private var batteryWriteContext: BatteryWriteContext? = null

    /**
     * A plain LinkedList with no locking, so it must only be touched from one thread, such as the
     * main-looper handler.
     */
    /**
     * Commands waiting behind activeCommand; a transport failure drops every queued entry and
     * completes the active one as failed.
     */
    /**
     * Head is taken by drain; insertion order is chosen in enqueue, and access is kept on the BLE
     * state thread.
     */
    /**
     * FIFO of pending requests; if it is non-empty, the start of periodic queries is deferred.
     */
    private val commandQueue = LinkedList<BleCommandRequest>()
    // 等待响应的活动命令
    /**
     * The request now in flight; while it is non-null, startPeriodicDataQuery defers instead of
     * starting the loop.
     */
    internal var activeCommand: BleCommandRequest? = null
    /**
     * Holds a completion that arrived while a write was still pending. It is cleared on every
     * finish, retry, failure and queue clear, so a stale completion cannot leak into the next
     * command.
     */
    internal val commandCompletionGate = BleCommandCompletionGate<PendingCommandCompletion>()
    /**
     * Rolling summary window; reportCommunicationSummary logs and resets it, and
     * invalidateConnectionSession zeroes it when a session ends.
     */
    private var summarySent = 0
    internal var summaryReceived = 0
    /**
     * Counts automatic commands dropped as duplicates of the active or queued ones.
     */
    private var summarySkipped = 0
    private var summaryTimeouts = 0
    private var summaryPeak = 0
    private var summaryStartedMs = SystemClock.elapsedRealtime()
    internal var lastSummaryRxMs: Long? = null
    /**
     * Counts completed ticks since the loop started; stopPeriodicDataQuery resets it to 0.
     */
    private var periodicQueryCounter = 0  // 周期查询计数器
    /**
     * One-shot flag, consumed when drain finds the queue empty while connected, which then starts
     * periodic queries.
     */
    /**
     * Set when a start request arrives while commands are still pending, recording that the loop
     * should start once the queue is idle.
     */
    private var startPeriodicWhenCommandQueueIdle = false
    /**
     * Once set, every later call to schedulePostConnectionInitQueries returns at once, so the
     * initial queries are sent only once.
     */
    private var postConnectionInitQueriesScheduled = false

    /**
     * Starts at 23, the default ATT MTU, where a single write carries MTU minus 3, which is 20
     * bytes. Frames longer than that are held as chunks in pendingWriteChunks.
     */
    /**
     * Starts at 23, the default ATT MTU in BLE, which leaves 20 bytes of payload per write until a
     * larger MTU is negotiated.
     */
    /**
     * ATT default of 23 until renegotiated; payload per chunk is mtu minus 3, never below 20.
     */
    internal var negotiatedMtu = 23
    /**
     * Chunks of one logical frame not yet written; while non-empty or writeChunkInProgress is
     * true, submitData rejects new frames as physical_write_busy.
     */
    /**
     * A write counts as still pending while this deque is non-empty or writeChunkInProgress is
     * true. Both timeout handling and completion check that same condition.
     */
    internal val pendingWriteChunks = ArrayDeque<ByteArray>()
    /**
     * Together with pendingWriteChunks, blocks drain from starting the next command until the
     * physical write has finished.
     */
    internal var writeChunkInProgress = false
    /** 立即回复命令：写入提交后即视为就绪 */
    /**
     * Set when a fire-and-forget command's 120 ms delay expires while chunk writes are still
     * pending, so completion waits for the write callback.
     */
    /**
     * Cleared whenever the active command finishes or the queue is cleared.
     */
    internal var fireAndForgetReadyAfterWrite = false
    // 连接与写入阶段的时间戳（elapsedRealtime）
    /** 最近一次提交写入的时间（elapsedRealtime） */
    internal var lastWriteSubmittedElapsedMs = 0L
    internal var lastNotifyElapsedMs = 0L
    /** 下一次断开时不自动重连 */
    /**
     * Set on every outcome where the device reboots or its state is unknown.
     */
    private var suppressAutomaticReconnectOnce = false
    /**
     * First 48 characters of the last frame decoded as UTF-8 and trimmed, logged by the watchdog
     * and by transport failures that have no active command.
     */
    internal var lastWriteFramePreview = "none"

    /** 最近一次 GATT 活动时间（elapsedRealtime 时间系） */
    internal var lastGattActivityElapsedMs = 0L

    /** 命令超时是否因写入进行中而推迟 */
    /**
     * Set when the response timeout fires while a write is still pending. Every completion, retry,
     * failure and queue clear resets it to false.
     */
    internal var commandTimeoutDeferredForWrite = false

    /** 当前 BLE 连接会话序号 */
    /** 每次物理连接生成的会话代号，用于隔离旧 GATT 延迟命令。 */
    // 连接会话 ID：用于拒绝旧连接会话遗留的初始化查询
    /**
     * Captured by delayed runnables; a runnable whose captured id no longer matches after
     * invalidateConnectionSession does nothing.
     */
    @Volatile internal var connectionSessionId = 0L

    /** 连接初始化所属的会话序号 */
    /**
     * Volatile so that a value written on one thread is seen by reads on any other; -1 is its
     * value before any session is set.
     */
    /**
     * -1 means no session has run its init yet; resetConnectionSessionState restores -1.
     */
    @Volatile internal var connectionInitSessionId = -1L

    /**
     * These Runnables do not override equals, so the set compares them by identity and adding the
     * same instance twice stores it once.
     */
    /**
     * Session runnables still waiting on the handler, guarded by their own lock because each task
     * removes itself when it runs while cancelConnectionSessionTasks may drain the set.
     */
    private val connectionSessionTasks = mutableSetOf<Runnable>()

    // 蓝牙相关变量
    /**
     * Identity of this handle is the staleness check: the ready timeout and service discovery act
     * only when their captured gatt is still this reference, and cleanup nulls it before closing.
     */
    internal var bluetoothGatt: BluetoothGatt? = null
    private var bluetoothLeScanner: BluetoothLeScanner? = null
    // GATT相关
    internal var writeCharacteristic: BluetoothGattCharacteristic? = null
    internal var notifyCharacteristic: BluetoothGattCharacteristic? = null
    internal var currentDevice: BleDevice? = null
    /**
     * Cleared whenever a session is invalidated, so each new connection must set it again.
     */
    /**
     * Required by isCommunicationReady along with both characteristics, so writes are refused
     * until notifications are marked ready.
     */
    internal var notificationsReady = false
    internal var bleConnectedElapsedMs = 0L
    private var connectionReadyTimeout: Runnable? = null
    /**
     * While true, every enqueue is rejected with reason transport_failure_in_progress.
     */
    /**
     * While true, the initial queries are refused even if the session ids still match.
     */
    private var transportFailureInProgress = false
    /**
     * While true, enqueue accepts only FACTORY_RESET and FACTORY_RESET_ACK and fails every other
     * command through its callbacks.
     */
    /**
     * Set when a reset starts and checked to refuse another one. In this code it is cleared only
     * on a precheck error, so it stays set after success, partial failure or an unverified result.
     */
    /**
     * While true, startPeriodicDataQuery returns without starting or deferring.
     */
    private var factoryResetExclusive = false

    /**
     * Set just before an app-initiated disconnect so the later state change can be attributed;
     * reset returns it to REMOTE_OR_SYSTEM.
     */
    internal var pendingDisconnectOrigin: DisconnectOrigin = DisconnectOrigin.REMOTE_OR_SYSTEM
    internal var pendingDisconnectDetail: String = "none"

    /**
     * Each Runnable is created once and kept in a field, so the same instance can later be passed
     * to handler.removeCallbacks. A new lambda for every post could not be cancelled that way.
     */
    /**
     * The timeout Runnables are created once because Handler.removeCallbacks matches by instance,
     * so the same object must be posted and later cancelled.
     */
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
     * Removed before every submission and re-posted with the new command's timeoutMs, so at most
     * one timeout is pending.
     */
    /**
     * One shared instance, so that handler.removeCallbacks can cancel the pending timeout for
     * whichever command is active.
     */
    private val commandTimeoutRunnable = Runnable {
        handleActiveCommandTimeout()
    }
    /**
     * Posted 6000 ms after each chunk is submitted and removed before every re-post, so only the
     * newest chunk's deadline is armed.
     */
    internal val writeWatchdogRunnable = Runnable {
        handleGattWriteWatchdog()
    }
    /**
     * Acts only if the link is still up and the reset state is one of the two rebooting states. If
     * the device has already dropped the link, or the reset went another way, a late run does
     * nothing.
     */
    /**
     * connectToDevice removes this callback, so a leftover reset fallback cannot tear down a new
     * connection.
     */
    // Drops the link if the device has not disconnected on its own after a factory reset.
    private val factoryResetDisconnectFallbackRunnable = Runnable {
        // If the device already dropped the link during its reboot, the fallback does nothing.
        if (
            _connectionState.value == ConnectionState.CONNECTED &&
            (_factoryResetState.value == FactoryResetState.SUCCESS_REBOOTING ||
                _factoryResetState.value == FactoryResetState.PARTIAL_FAILURE_REBOOTING)
        ) {
            log("[恢复出厂] 设备5秒内未主动断开，App关闭当前连接并保持手动重连")
            disconnectForReason(DisconnectOrigin.FACTORY_RESET, "factory_reset_disconnect_fallback")
        }
    }

    // 连接后自动同步时间开关（默认开启，启动时从偏好设置读取）。
    internal val _autoSyncTimeOnConnect = MutableStateFlow(true)
    val autoSyncTimeOnConnect: StateFlow<Boolean> = _autoSyncTimeOnConnect

    // ASCII 数据缓冲
    // 数据缓冲区，用于处理分包接收的数据
    // 处理粘包的缓冲区
    /**
     * Collects incoming text until a whole frame forms; the timeout runnable below discards
     * whatever is left.
     */
    internal var dataBuffer = StringBuilder()
    internal var lastDataTime = 0L
    /**
     * Kept in milliseconds; it is the delay of the buffer timeout armed after a partial frame. It
     * is an instance field, not a companion constant, so every manager holds its own copy.
     */
    internal val DATA_TIMEOUT = 2000L // 2秒超时，如果2秒内没有新数据，则认为包结束

    private var isScanning = false
    private var scanStopTask: Runnable? = null
    
    // SharedPreferences 用于存储蓝牙配置
    /**
     * Lazy, so the preferences file is opened only on first use; it holds last_connected_address
     * and auto_sync_time_on_connect.
     */
    private val sharedPreferences: SharedPreferences by lazy {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Must stay below both sharedPreferences and _autoSyncTimeOnConnect, since property
     * initializers run in source order. If the key is missing, the stored default of true is used.
     */
    init {
        _autoSyncTimeOnConnect.value = sharedPreferences.getBoolean(KEY_AUTO_SYNC_TIME_ON_CONNECT, true)
    }
    
    // BluetoothAdapter 延迟初始化
    /**
     * Null when the system service has no adapter; every use goes through a safe call, and
     * isBluetoothEnabled treats null as disabled.
     */
    private val bluetoothAdapter: BluetoothAdapter? by lazy {
        // The as? cast gives null when the system service is absent, so the adapter is null on a
        // device without Bluetooth and every caller must handle that.
        val bluetoothManager = context.getSystemService(android.content.Context.BLUETOOTH_SERVICE) as? android.bluetooth.BluetoothManager
        bluetoothManager?.adapter
    }
    
    // BLE设备相关状态
    private var isInitialScan = true
    /**
     * Keyed by device address string, together with deviceLastRssi below. An address seen again
     * overwrites its earlier entry.
     */
    /**
     * Last accepted update time and RSSI per address, cleared at each scan start and read by
     * shouldUpdateRssi to throttle list updates.
     */
    // 设备RSSI缓存，用于节流RSSI更新
    private val deviceLastUpdateTime = mutableMapOf<String, Long>() // 记录设备最后更新时间
    // 连接重试计数器
    /**
     * connectToDevice resets this to 0 and attemptConnection increments it before connecting, so
     * the first attempt logs 1/3.
     */
    private var connectionRetryCount = 0
    private val deviceLastRssi = mutableMapOf<String, Int>()

    /**
     * Every timer Runnable posted here runs on the UI thread, one at a time, in the order it comes
     * due.
     */
    /**
     * Runnables posted here run on the main thread, so timeout handlers update state there.
     */
    /**
     * All delayed work (scan stop, session tasks, buffer timeout, reset fallback) runs on the main
     * looper, which isBleStateThread treats as the BLE state thread.
     */
    /**
     * All delayed work and thread hops go through this handler; it and the runnables and buffer
     * must exist before resetConnectionSessionState runs, since that method touches each of them.
     */
    /**
     * Bound to the main looper, so timeout callbacks and reposted completions run on the main
     * thread.
     */
    /**
     * Bound to the main looper, so the ticks, timeouts and parser-callback assignments all run one
     * at a time on the main thread.
     */
    internal val handler = Handler(Looper.getMainLooper())

    // 缓冲超时检查
    /**
     * Passes the packet-timeout reason and the current wall-clock time when flushing.
     */
    internal val asciiBufferTimeoutRunnable = Runnable {
        // Drops a partial frame that waited too long instead of parsing it.
        flushPendingAsciiBuffer("数据包超时", System.currentTimeMillis())
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)
            val device = result.device
            // The name from the scan record is preferred over the cached device name; a result
            // with neither is ignored.
            val deviceName = result.scanRecord?.deviceName ?: device.name
            val rssi = result.rssi
            if (deviceName != null) {
                val currentTime = System.currentTimeMillis()
                val address = device.address
                // When the throttle rejects a result, neither the list nor the cache changes, so
                // the next check still compares against the last accepted values.
                if (shouldUpdateRssi(address, rssi, currentTime)) {
                    log("发现设备: $deviceName ($address) RSSI: $rssi")
                    val bleDevice = BleDevice(deviceName, device.address, rssi, device)
                    // Works on a copy and assigns a new list, because a StateFlow does not emit
                    // when the same mutated instance is assigned again.
                    val list = _discoveredDevices.value.toMutableList()
                    if (list.any { it.address == device.address }) {
                        // 已存在的设备：原位替换
                        val index = list.indexOfFirst { it.address == device.address }
                        if (index != -1) {
                            list[index] = bleDevice
                            _discoveredDevices.value = list
                            deviceLastUpdateTime[address] = currentTime
                            deviceLastRssi[address] = rssi
                        }
                    } else {
                        list.add(bleDevice)
                        // 首次扫描时按信号强度从强到弱排序
                        if (isInitialScan && list.size > 1) {
                            list.sortByDescending { it.rssi }
                        }
                        _discoveredDevices.value = list
                        deviceLastUpdateTime[address] = currentTime
                        deviceLastRssi[address] = rssi
                    }
                }
            }
        }

        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
            log("扫描失败，错误代码: $errorCode")
            // Clears the flag so it shows that no scan is running.
            isScanning = false
        }
    }

    /**
     * The GATT callback holds a reference to this manager.
     */
    private val gattCallback = BluetoothManagerGattCallback(this)

    /**
     * Sets the ceiling for connectionRetryCount, which starts at 0.
     */
    // 连接超时自动重连配置
    private val maxRetryCount = 3 // 最大重试次数
    
    companion object {
        private const val TAG = "BluetoothManager"
        private const val PREF_NAME = "ble_preferences"
        private const val KEY_LAST_CONNECTED_ADDRESS = "last_connected_address"
        private const val KEY_AUTO_SYNC_TIME_ON_CONNECT = "auto_sync_time_on_connect"
        private const val RSSI_UPDATE_THRESHOLD = 3
        private const val RSSI_UPDATE_INTERVAL = 1000L
        private const val SCAN_PERIOD = 10000L // 扫描时长 10s

        /**
         * Battery commands get 3500 ms, which is 1000 ms more than the general 2500 ms command
         * timeout. A readback is tried at most 2 times, 300 ms apart.
         */
        private const val BATTERY_COMMAND_TIMEOUT_MS = 3500L
        private const val BATTERY_READBACK_MAX_ATTEMPTS = 2
        private const val BATTERY_READBACK_RETRY_DELAY_MS = 300L
        private const val BLE_COMMAND_FIRE_AND_FORGET_DELAY_MS = 120L
        private const val BLE_COMMAND_TIMEOUT_MS = 2500L
        private const val BLE_FRAME_MAX_BYTES = 512
        /**
         * The backslash escapes the dollar sign, so Kotlin keeps it as a literal character instead
         * of starting a string template.
         */
        private const val FACTORY_RESET_ACK_COMMAND = "\$CFG,FACTORY_RESET_ACK"
        /**
         * The 5000 ms disconnect fallback fits inside the 15000 ms overall factory-reset limit.
         */
        private const val FACTORY_RESET_DISCONNECT_FALLBACK_MS = 5000L
        /**
         * Passed as timeoutMs for the reset command, which is sent with maxRetries 0, so it gets a
         * single attempt.
         */
        private const val FACTORY_RESET_TIMEOUT_MS = 15000L
        /**
         * Delay between a confirmed or partial reset and the fallback disconnect, giving the
         * acknowledgement time to go out and the device time to drop the link itself.
         */
        private const val FACTORY_RESET_ACK_DISCONNECT_DELAY_MS: Long = 5000L
        /**
         * At 6000 ms, the GATT write watchdog outlasts both the 2500 ms and the 3500 ms command
         * timeouts.
         */
        private const val GATT_WRITE_WATCHDOG_MS = 6000L
        private const val TIME_CAL_STATUS_MAX_RETRIES = 2
        private const val TIME_CAL_STATUS_RETRY_DELAY_MS = 1000L
        private const val TIME_SYNC_ACK_TIMEOUT_MS = 3000L

        /**
         * These alias the shared BleConstants values, so changing a UUID there changes it here as
         * well.
         */
        internal val SERVICE_UUID: UUID = BleConstants.SERVICE_UUID
        internal val WRITE_CHARACTERISTIC_UUID: UUID = BleConstants.WRITE_CHARACTERISTIC_UUID
        internal val NOTIFY_CHARACTERISTIC_UUID: UUID = BleConstants.NOTIFY_CHARACTERISTIC_UUID

        // 状态代码到标签的映射
        private val chargeStateMap = BleConstants.chargeStateMap

        // 电池类型
        private val batteryTypeMap = BleConstants.batteryTypeMap

        // 根据报警代码获取报警信息
        // ========== 告警代码映射 ==========
        fun getAlertMessage(alertCode: String): Pair<String, String> {
            // 直接使用 BleConstants.getAlertMessage
            return BleConstants.getAlertMessage(alertCode)
        }
    }

    /**
     * Replaces any earlier callback; it is invoked for every equalization reply after that reply
     * is logged.
     */
    fun setEqualizationResultCallback(cb: (Boolean, String) -> Unit) {
        _equalizationResultCallback = cb
    }

    /*
     * Wraps the Android Bluetooth adapter to scan for target devices and hold one GATT connection,
     * publishing connection state, discovered devices, connected-device identity and solar data
     * through state flows. It also keeps the last address and the auto time-sync choice in private
     * preferences. Work tied to one physical connection is posted to a main-looper handler and tagged
     * with a session number. Each new connection attempt increments that number and cancels queued
     * tasks, so late work aimed at an old GATT is dropped. A scan stops itself after ten seconds, and
     * each attempt closes the previous GATT before opening a new one.
     */
    /**
     * Records the peak queue size on every call but logs only once the window reaches 5000 ms: a
     * call at 4999 ms only updates the peak, while one at 5200 ms logs window_ms=5200 and restarts
     * the window. last_rx_ms is the time since the last receive, or -1 if none. After logging, the
     * peak restarts at the current queue length rather than zero, so a backlog carries into the
     * next window.
     */
    internal fun reportCommunicationSummary() {
        val now = SystemClock.elapsedRealtime()
        summaryPeak = maxOf(summaryPeak, commandQueue.size)
        if (now - summaryStartedMs < 5000L) return
        val lastRx = lastSummaryRxMs?.let { now - it } ?: -1L
        log("[BLE摘要] window_ms=${now - summaryStartedMs} tx=$summarySent rx=$summaryReceived skip=$summarySkipped timeout=$summaryTimeouts pending=${commandQueue.size} peak=$summaryPeak active=${if (activeCommand == null) 0 else 1} last_rx_ms=$lastRx")
        summaryStartedMs = now
        summarySent = 0
        summaryReceived = 0
        summarySkipped = 0
        summaryTimeouts = 0
        summaryPeak = commandQueue.size
    }

    /**
     * Copies and empties the set under its lock, then removes the callbacks from the handler
     * outside it, which keeps the locked section short.
     */
    private fun cancelConnectionSessionTasks() {
        val pendingTasks = synchronized(connectionSessionTasks) {
            connectionSessionTasks.toList().also { connectionSessionTasks.clear() }
        }
        pendingTasks.forEach(handler::removeCallbacks)
    }

    /**
     * Synchronized on the instance. After incrementing connectionSessionId, any task still holding
     * the old id is rejected when it fires: a task scheduled in session 4 that runs once the id is
     * 5 is logged and skipped.
     */
    @Synchronized
    private fun invalidateConnectionSession(reason: String) {
        summaryStartedMs = SystemClock.elapsedRealtime()
        summarySent = 0
        summaryReceived = 0
        summarySkipped = 0
        summaryTimeouts = 0
        summaryPeak = 0
        lastSummaryRxMs = null
        cancelConnectionReadyTimeout()
        notificationsReady = false
        connectionSessionId += 1L
        cancelConnectionSessionTasks()
        log("[BLE会话] 当前连接会话已失效: session=$connectionSessionId, reason=$reason")
    }

    /**
     * sessionId and expectedGatt are captured when the task is scheduled. When the task fires, it
     * first removes itself from the tracking set. It then requires expectedGatt to still be the
     * same object as bluetoothGatt and, unless requireConnected is false, the state to be
     * CONNECTED. BleConnectionSessionPolicy.canRun decides from the scheduled id, the current id
     * and that flag. lateinit lets the runnable refer to itself for removal.
     */
    internal fun postConnectionSessionTask(
        delayMs: Long,
        taskName: String,
        expectedGatt: BluetoothGatt?,
        sessionId: Long = connectionSessionId,
        requireConnected: Boolean = true,
        action: () -> Unit
    ) {
        lateinit var task: Runnable
        task = Runnable {
            synchronized(connectionSessionTasks) { connectionSessionTasks.remove(task) }
            val gattStillActive = expectedGatt === bluetoothGatt &&
                (!requireConnected || _connectionState.value == ConnectionState.CONNECTED)
            if (!BleConnectionSessionPolicy.canRun(sessionId, connectionSessionId, gattStillActive)) {
                log("[BLE会话] 忽略过期连接任务: task=$taskName, scheduled=$sessionId, current=$connectionSessionId")
                return@Runnable
            }
            action()
        }
        synchronized(connectionSessionTasks) { connectionSessionTasks.add(task) }
        handler.postDelayed(task, delayMs)
    }

    /**
     * Assigning null clears the listener in the parser as well.
     */
    var onAlertMessage: ((String, String, String) -> Unit)? = null
        set(value) {
            field = value
            protocolParser.onAlertMessage = value
        }

    var onLogCountReceived: ((Int) -> Unit)? = null
        set(value) {
            field = value
            protocolParser.onLogCountReceived = value
        }

    var onLogDataReceived: ((String) -> Unit)? = null
        set(value) {
            field = value
            protocolParser.onLogDataReceived = value
        }

    var onFactoryResetCompleted: (() -> Unit)? = null

    var solarViewModel: SolarControllerViewModel? = null
        set(value) {
            // The view model is also handed to the parser; reading only while
            // batteryConfigReceived is false avoids a second read when the session already has the
            // configuration.
            field = value
            protocolParser.solarViewModel = value
            // 已连接但本次会话尚未收到电池配置时，重新读取一次
            if (value != null && _connectionState.value == ConnectionState.CONNECTED &&
                !_solarData.value.batteryConfigReceived) {
                log("📋 ViewModel重建且无会话配置快照，重新读取电池参数")
                readBatteryConfiguration()
            }
        }

    private fun isBleStateThread(): Boolean {
        // True only on the main looper, the handler's looper.
        return Looper.myLooper() == handler.looper
    }

    /**
     * 不在 BLE 状态线程上时，把回调转投到该线程执行并返回 true；
     * 已在该线程上时返回 false，由调用方直接处理。
     */
    internal fun dispatchGattCallbackToBleStateThread(callback: () -> Unit): Boolean {
        if (isBleStateThread()) return false
        // Posting instead of running in place keeps all connection state changes on one thread.
        handler.post { callback() }
        return true
    }

    /**
     * Allows an update on first sighting, once 1000 ms have passed, or when RSSI moves by 3 or
     * more. Example: last -70 at t=5000; -72 at 5400 gives false, -73 at 5400 gives true, and -72
     * at 6000 gives true. A missing timestamp returns true before the RSSI difference is computed.
     */
    private fun shouldUpdateRssi(deviceAddress: String, newRssi: Int, currentTime: Long): Boolean {
        val lastTimestamp = deviceLastUpdateTime[deviceAddress] ?: 0L
        val lastKnownRssi = deviceLastRssi[deviceAddress] ?: Int.MIN_VALUE

        return when {
            lastTimestamp == 0L -> true
            currentTime - lastTimestamp >= RSSI_UPDATE_INTERVAL -> true
            abs(newRssi - lastKnownRssi) >= RSSI_UPDATE_THRESHOLD -> true
            else -> false
        }
    }

    /**
     * Returns at once when empty. Otherwise it logs the UTF-8 byte length of the trimmed text,
     * drops the partial frame and cancels the pending timeout so it cannot fire on a later buffer.
     */
    internal fun flushPendingAsciiBuffer(reason: String, timestamp: Long) {
        if (dataBuffer.isEmpty()) return
        val bytes = dataBuffer.toString().trim().toByteArray(Charsets.UTF_8)
        log("$reason，丢弃未完成BLE逻辑帧: length=${bytes.size}")
        dataBuffer.clear()
        handler.removeCallbacks(asciiBufferTimeoutRunnable)
    }

    fun getLastConnectedAddress(): String? {
        // Null until saveLastConnectedAddress has stored an address.
        return sharedPreferences.getString(KEY_LAST_CONNECTED_ADDRESS, null)
    }

    fun setAutoSyncTimeOnConnect(enabled: Boolean) {
        // An unchanged value returns early, so repeated calls neither rewrite preferences nor log;
        // apply writes in the background.
        if (_autoSyncTimeOnConnect.value == enabled) return
        _autoSyncTimeOnConnect.value = enabled
        sharedPreferences.edit().putBoolean(KEY_AUTO_SYNC_TIME_ON_CONNECT, enabled).apply()
        log(if (enabled) "已启用连接后自动同步时间" else "已关闭连接后自动同步时间，可先观察设备未同步前时间")
    }

    internal fun saveLastConnectedAddress(address: String) {
        sharedPreferences.edit().putString(KEY_LAST_CONNECTED_ADDRESS, address).apply()
        log("已保存上次连接的设备地址: $address")
    }

    /**
     * 检查蓝牙是否已启用
     */
    fun isBluetoothEnabled(): Boolean {
        return bluetoothAdapter?.isEnabled == true
    }

    /**
     * 检查扫描和连接所需的权限是否已全部授予。
     */
    fun hasRequiredPermissions(): Boolean {
        // Uses the same API-level list as getRequiredPermissions, and every entry must be granted.
        return getRequiredPermissions().all { perm ->
            ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * 获取需要的权限列表
     */
    fun getRequiredPermissions(): Array<String> {
        // Branches run from the newest API level down, so a device at S or above is asked only for
        // the two Bluetooth permissions and no location permission.
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
                arrayOf(
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT
                )
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                // Android 10+ Enforce FINE location
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            }
            else -> {
                // Android 9 and below accepts COARSE
                arrayOf(
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            }
        }
    }

    /**
     * 检查权限状态并返回详细信息
     */
    fun checkPermissionStatus(): String {
        // The report starts with the SDK level, then adds one line per required permission named
        // by the text after the last dot, e.g. BLUETOOTH_SCAN followed by its status.
        val permissionReport = StringBuilder()
        permissionReport.append("Android版本: ${Build.VERSION.SDK_INT}\n")

        getRequiredPermissions().forEach { permission ->
            val status = if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) "已授予" else "未授予"
            permissionReport.append("${permission.substringAfterLast('.')}: $status\n")
        }

        return permissionReport.toString()
    }

    /**
     * 开始扫描设备
     *
     * @param reportEmpty 扫描结束后仍未连接且未发现目标设备时，是否通过 onConnectionHint 发出提示。
     */
    fun startScan(reportEmpty: Boolean = true) {
        // Guards run in order: adapter enabled, permissions granted, not already scanning, scanner
        // available. Each failure only logs and returns, so no stop task is posted.
        if (!isBluetoothEnabled()) {
            log("蓝牙未启用")
            return
        }

        if (!hasRequiredPermissions()) {
            val status = checkPermissionStatus()
            log("缺少必要权限")
            log(status)
            return
        }

        if (isScanning) {
            log("正在扫描中...")
            return
        }

        bluetoothLeScanner = bluetoothAdapter?.bluetoothLeScanner
        if (bluetoothLeScanner == null) {
            log("无法获取蓝牙扫描器")
            return
        }

        // 清空之前的扫描结果和记录
        _discoveredDevices.value = emptyList()
        deviceLastUpdateTime.clear()
        deviceLastRssi.clear()
        isInitialScan = true

        // Report delay 0 delivers each result at once instead of batching; the null filter list
        // reports every advertiser, and target devices are told apart by name later.
        val scanSettings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .setReportDelay(0)
            .build()

        log("开始扫描设备...")
        isScanning = true
        bluetoothLeScanner?.startScan(null, scanSettings, scanCallback)

        // 10秒后自动停止扫描
        scanStopTask = Runnable {
            // stopScan also clears scanStopTask. The hint fires only if reportEmpty is set, the
            // state is DISCONNECTED and no discovered device has a target name, so a scan that
            // found only unrelated devices still raises bsmScanEmpty.
            stopScan()
            if (reportEmpty &&
                _connectionState.value == ConnectionState.DISCONNECTED &&
                _discoveredDevices.value.none { BleConstants.isTargetDeviceName(it.name) }) {
                onConnectionHint?.invoke("bsmScanEmpty")
            }
        }.also { handler.postDelayed(it, SCAN_PERIOD) }
    }

    /**
     * 停止扫描
     */
    fun stopScan() {
        // Cancels the pending auto-stop even when no scan is running, so a manual stop also
        // prevents the empty hint; the scanner and flags change only while isScanning is true.
        scanStopTask?.let(handler::removeCallbacks)
        scanStopTask = null
        if (isScanning) {
            bluetoothLeScanner?.stopScan(scanCallback)
            isScanning = false
            isInitialScan = false
            log("停止扫描")
        }
    }

    /**
     * Receives string keys such as bsmScanEmpty from the auto-stop task on the main looper.
     */
    var onConnectionHint: ((String) -> Unit)? = null

    /**
     * 连接设备
     */
    fun connectToDevice(device: BleDevice) {
        // Requests for non-target names are rejected first, then any request made while not
        // DISCONNECTED, so a second tap during CONNECTING is ignored.
        if (!BleConstants.isTargetDeviceName(device.name)) {
            log("忽略非BSM设备连接请求: ${device.name} (${device.address})")
            return
        }

        if (_connectionState.value != ConnectionState.DISCONNECTED) {
            log("当前正在连接或已连接")
            return
        }

        // The reset flags and fallback are cleared only once the request is accepted.
        factoryResetExclusive = false
        suppressAutomaticReconnectOnce = false
        _factoryResetState.value = FactoryResetState.IDLE
        handler.removeCallbacks(factoryResetDisconnectFallbackRunnable)

        // Identity is published before the attempt, so observers already see the device while it
        // is CONNECTING.
        currentDevice = device
        _connectedDeviceName.value = device.name
        _connectedDeviceAddress.value = device.address
        connectionRetryCount = 0  // 重置重试计数器

        attemptConnection()
    }

    /**
     * 内部方法：尝试连接
     */
    private fun attemptConnection() {
        // Does nothing without a current device. Each call counts one attempt and ends the old
        // session so its queued tasks are skipped, then moves to CONNECTING.
        val device = currentDevice ?: return

        connectionRetryCount++
        log("正在连接设备: ${device.name} (${device.address}) - 尝试 $connectionRetryCount/$maxRetryCount")
        invalidateConnectionSession("new_connection_attempt")
        resetConnectionSessionState()
        _connectionState.value = ConnectionState.CONNECTING

        // bluetoothGatt is set to null before the old instance is closed, so session tasks
        // comparing against it see a mismatch.
        val previousGatt = bluetoothGatt
        bluetoothGatt = null
        previousGatt?.close()
        // autoConnect false asks for a direct connection, and TRANSPORT_LE forces the LE transport
        // on dual-mode devices.
        bluetoothGatt = device.device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        // connectGatt can return null; setup then fails instead of arming the ready timeout.
        if (bluetoothGatt == null) {
            failConnectionSetup("gatt_unavailable")
            return
        }
        startConnectionReadyTimeout(bluetoothGatt!!)
    }

    /**
     * 断开连接
     */
    fun disconnect() {
        // Tagged USER so logs attribute this disconnect to the user.
        disconnectForReason(DisconnectOrigin.USER, "user_disconnect")
    }

    /**
     * Runs one BLE session on the handler thread: connection setup with a 10-second readiness timeout
     * and limited retries, command writes split into MTU-sized chunks under a 6-second write watchdog,
     * and a teardown path that resets the per-session state.
     */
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
        val gatt = bluetoothGatt
        if (gatt == null) {
            _connectionState.value = ConnectionState.DISCONNECTED
            return
        }
        gatt.disconnect()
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
            timeCalibrationStatus = "UNKNOWN"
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

    internal fun cancelConnectionReadyTimeout() {
        connectionReadyTimeout?.let { handler.removeCallbacks(it) }
        connectionReadyTimeout = null
    }

    /**
     * Replaces any earlier timeout; after 10 s it fails setup only if the session id, gatt handle
     * and CONNECTING state are all unchanged, so a connection that finished or was replaced is
     * left alone.
     */
    internal fun startConnectionReadyTimeout(gatt: BluetoothGatt) {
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
    internal fun discoverServicesWhileConnecting(gatt: BluetoothGatt) {
        if (gatt != bluetoothGatt || _connectionState.value != ConnectionState.CONNECTING ||
            bleConnectedElapsedMs == 0L
        ) return
        // A refused discovery request is treated like any other setup failure, which may start a
        // retry.
        if (!gatt.discoverServices()) failConnectionSetup("service_discovery_submit_failed")
    }

    /**
     * Ignored outside CONNECTING; retries through attemptConnection while connectionRetryCount is
     * below maxRetryCount (3), otherwise tears down, reports DISCONNECTED and emits the hint key
     * "bsmConnectFailed".
     */
    internal fun failConnectionSetup(reason: String) {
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
    internal fun cleanup() {
        handler.removeCallbacks(factoryResetDisconnectFallbackRunnable)
        invalidateConnectionSession("cleanup")
        val gatt = bluetoothGatt
        bluetoothGatt = null
        gatt?.close()
        resetConnectionSessionState()
        connectionRetryCount = 0
        currentDevice = null
        _connectedDeviceName.value = ""
        _connectedDeviceAddress.value = ""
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
    internal fun writeNextChunk(): BleWriteSubmitResult {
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
        handler.postDelayed(writeWatchdogRunnable, GATT_WRITE_WATCHDOG_MS)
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
    internal fun failGattTransport(reason: String, disconnectGatt: Boolean) {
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
            writeBatteryConfigurationNow(config, onResult)
        }
    }


    /*
     * Runs battery configuration reads and writes against a BLE solar controller over a queued
     * text-command protocol, where each step's reply callback enqueues the next step. A write is a
     * chained transaction: pre-validation, BAT_BEGIN, one BAT_PROFILE per voltage class in map order,
     * then BAT_COMMIT, whose revision must advance before verification starts. A read fetches
     * BAT_META, may retry until an AUTO active class is known, and then fetches each valid profile in
     * ascending volts. batteryWriteContext and batteryReadInProgress are the shared state that stops a
     * read and a write from overlapping, and parseFrameParams decodes the KEY=VALUE reply frames used
     * at every step.
     */
    /**
     * Keeps connection and solar data in state flows and a LinkedList command queue on which the
     * battery chains run; delayed retries are posted through a handler on the main looper.
     */
    /**
     * Starts a battery write transaction: BAT_BEGIN, one BAT_PROFILE per voltage class, then BAT_COMMIT.
     * Every profile is validated before anything is sent to the device.
     */
    private fun writeBatteryConfigurationNow(
        config: BatteryConfig,
        onResult: ((BatteryWriteOutcome, String) -> Unit)?
    ) {
        // Fails at once without touching any state unless the device is connected and a write
        // characteristic exists.
        if (_connectionState.value != ConnectionState.CONNECTED || writeCharacteristic == null) {
            onResult?.invoke(BatteryWriteOutcome.FAILED, "not_connected")
            return
        }
        // Only one battery operation at a time: an active write context or an in-flight read
        // rejects the new write with "battery_operation_busy".
        if (batteryWriteContext != null || batteryReadInProgress) {
            onResult?.invoke(BatteryWriteOutcome.FAILED, "battery_operation_busy")
            return
        }
        val mode = if (config.systemVoltage == SystemVoltage.AUTO) {
            BatteryVoltageMode.AUTO
        } else {
            BatteryVoltageMode.FIXED
        }
        // Only fixed modes name a class; AUTO yields null, so the BEGIN frame later carries no FIX
        // part.
        val fixedVoltageClass = when (config.systemVoltage) {
            SystemVoltage.V12 -> BatteryVoltageClass.V12
            SystemVoltage.V24 -> BatteryVoltageClass.V24
            SystemVoltage.AUTO -> null
        }
        val profiles = buildBatteryWriteProfiles(config)
        // Stops at the first profile in map order that fails validation and pairs its class with
        // the error, so nothing is sent to the device if any profile is invalid.
        val invalidProfile = profiles.entries.firstNotNullOfOrNull { (voltageClass, profile) ->
            BatteryWriteProfilePolicy.validationError(profile)?.let { voltageClass to it }
        }
        if (invalidProfile != null) {
            val (voltageClass, error) = invalidProfile
            log("[电池写入] 参数预检失败: class=${voltageClass.volts}V, reason=${error.detail}")
            onUserNotifyMessageKey?.invoke(error.messageKey)
            onResult?.invoke(BatteryWriteOutcome.FAILED, error.detail)
            return
        }

        // Transaction id: positive 31-bit value derived from the current time
        val txId = (System.currentTimeMillis() and 0x7fffffffL).coerceAtLeast(1L)
        // The context snapshots the current solar data and its batteryConfigRevision before any
        // frame is sent. Its callback forwards to onResult first and then maps each outcome to a
        // user message key and a view-model notification.
        batteryWriteContext = BatteryWriteContext(
            txId,
            mode,
            fixedVoltageClass,
            profiles,
            _solarData.value,
            _solarData.value.batteryConfigRevision,
            { outcome, detail ->
                onResult?.invoke(outcome, detail)
                when (outcome) {
                    BatteryWriteOutcome.VERIFIED -> {
                        onUserNotifyMessageKey?.invoke("batteryConfigVerified")
                        solarViewModel?.onBatterySetupSavedSuccessfully()
                    }
                    BatteryWriteOutcome.COMMITTED_UNVERIFIED -> {
                        onUserNotifyMessageKey?.invoke("batteryConfigCommittedUnverified")
                        solarViewModel?.onBatteryConfigCommittedUnverified(detail)
                    }
                    BatteryWriteOutcome.FAILED -> {
                        onUserNotifyMessageKey?.invoke("batteryConfigWriteFailed")
                        solarViewModel?.onBatteryConfigWriteFailed(detail)
                    }
                }
            }
        )
        // Periodic polling is stopped and queued commands are dropped after their callbacks
        // report failure.
        stopPeriodicDataQuery()
        val droppedCommands = commandQueue.toList()
        commandQueue.clear()
        startPeriodicWhenCommandQueueIdle = false
        droppedCommands.forEach { dropped ->
            dropped.onFailureReason?.invoke("battery_write_in_progress")
            dropped.onResult?.invoke(null, false)
        }
        // For example, AUTO with two profiles and txId 12345 produces
        // "$CFG,BAT_BEGIN:TX=12345,M=AUTO,N=2"; a fixed mode appends ",FIX=" and that class's
        // volts.
        val fixedSuffix = fixedVoltageClass?.let { ",FIX=${it.volts}" } ?: ""
        enqueueBatteryTransactionCommand(
            command = "\$CFG,BAT_BEGIN:TX=$txId,M=${mode.name},N=${profiles.size}$fixedSuffix",
            responseTag = "BAT_BEGIN",
            transactionId = txId
        ) {
            // Only a validated BEGIN reply starts the profile chain, at index 0.
            sendNextBatteryProfile(0)
        }
    }

    /**
     * A fixed voltage gives a one-entry map for its class, with temperature compensation forced to
     * 0; AUTO delegates to BatteryWriteProfilePolicy with the device's current profiles and active
     * class. The LinkedHashMap's insertion order sets the order in which BAT_PROFILE frames are
     * sent.
     */
    private fun buildBatteryWriteProfiles(config: BatteryConfig): LinkedHashMap<BatteryVoltageClass, BatteryConfig> {
        if (config.systemVoltage != SystemVoltage.AUTO) {
            val voltageClass = if (config.systemVoltage == SystemVoltage.V24) {
                BatteryVoltageClass.V24
            } else {
                BatteryVoltageClass.V12
            }
            return linkedMapOf(
                voltageClass to config.copy(systemVoltage = config.systemVoltage, temperatureCompensation = 0f)
            )
        }

        return BatteryWriteProfilePolicy.buildAutoProfiles(
            config = config,
            existingProfiles = _solarData.value.batteryProfiles,
            activeClass = _solarData.value.batteryActiveVoltageClass
        )
    }

    /**
     * Wraps enqueueBleCommand with a 3500 ms timeout and one retry. Any reply that fails the
     * checks below, or a null reply (reported as "timeout"), goes to failBatteryWriteBeforeCommit,
     * and onSuccess is not called, so the chain stops.
     */
    private fun enqueueBatteryTransactionCommand(
        command: String,
        responseTag: String,
        transactionId: Long,
        expectedVoltageClass: BatteryVoltageClass? = null,
        onSuccess: (String) -> Unit
    ) {
        enqueueBleCommand(
            command = command,
            timeoutMs = BATTERY_COMMAND_TIMEOUT_MS,
            maxRetries = 1
        ) { reply, success ->
            val params = parseFrameParams(reply)
            val replyTx = params["TX"]?.toLongOrNull()
            // A missing or non-numeric SV becomes 0 before it reaches fromVolts.
            val replyVoltageClass = BatteryVoltageClass.fromVolts(params["SV"]?.toIntOrNull() ?: 0)
            val voltageClassMatches = expectedVoltageClass == null || replyVoltageClass == expectedVoltageClass
            // For example, for txId 12345 the reply "$RSP,BAT_BEGIN,OK,TX=12345" parses TX=12345
            // and passes (the bare "OK" part has no '=' and is skipped). A reply carrying TX=12346
            // fails even though it says OK.
            val valid = success &&
                reply != null && reply.startsWith("\$RSP,$responseTag,OK") &&
                replyTx == transactionId &&
                voltageClassMatches
            if (valid) {
                onSuccess(reply)
            } else {
                failBatteryWriteBeforeCommit("$responseTag failed: ${reply ?: "timeout"}")
            }
        }
    }

    /**
     * Recursive step driven by reply callbacks; it rereads the context on each call and stops
     * silently once the context is null.
     */
    private fun sendNextBatteryProfile(index: Int) {
        val context = batteryWriteContext ?: return
        // Entries are listed again on each call; indexes follow the map's insertion order.
        val profiles = context.profiles.entries.toList()
        // Past the last profile, the commit frame is sent instead of another profile.
        if (index >= profiles.size) {
            enqueueBatteryTransactionCommand(
                command = "\$CFG,BAT_COMMIT:TX=${context.txId}",
                responseTag = "BAT_COMMIT",
                transactionId = context.txId
            ) { reply ->
                val commitRevision = parseFrameParams(reply)["REV"]?.toLongOrNull()
                // A commit acknowledged with OK is still treated as failed if REV is missing or
                // BatteryRevisionPolicy.isAdvanced rejects it against the revision captured when
                // the write started.
                if (!BatteryRevisionPolicy.isAdvanced(context.previousRevision, commitRevision)) {
                    failBatteryWriteBeforeCommit(
                        "BAT_COMMIT invalid revision: commit=$commitRevision previous=${context.previousRevision}"
                    )
                    return@enqueueBatteryTransactionCommand
                }
                // The accepted revision is stored on the context before verification begins at
                // attempt 1.
                context.commitRevision = commitRevision
                log("[电池写入] 提交成功: tx=${context.txId}, commitRev=$commitRevision，开始完整回读确认")
                verifyCommittedBatteryWrite(attempt = 1)
            }
            return
        }

        val (voltageClass, profile) = profiles[index]
        // The reply must also echo this class in SV, so a reply for another class aborts the
        // transaction.
        enqueueBatteryTransactionCommand(
            command = generateBatteryProfileCommand(context.txId, voltageClass, profile),
            responseTag = "BAT_PROFILE",
            transactionId = context.txId,
            expectedVoltageClass = voltageClass
        ) {
            sendNextBatteryProfile(index + 1)
        }
    }

    /**
     * 读取电池配置元信息和所有存在的电压桥接配置
     * @param onResult 读取完成后的回调，参数：是否成功，详细说明
     */
    private fun startBatteryRead(onResult: (Boolean, String) -> Unit) {
        // Reset battery configuration state
        batteryReadInProgress = true
        // readBatteryProfiles reports success from batteryConfigReceived, so that flag is reset to
        // false here together with the profiles for this read.
        _solarData.value = _solarData.value.copy(
            batteryConfigReceived = false,
            batterySetupRequired = false,
            batteryMetaReceived = false,
            batteryProfiles = emptyMap()
        )
        requestBatteryMeta(attempt = 1, onResult = onResult)
    }
    
    /**
     * Any failed, missing or non-BAT_META reply ends the read, clears the busy flag and reports
     * the reply or "meta_timeout".
     */
    private fun requestBatteryMeta(attempt: Int, onResult: (Boolean, String) -> Unit) {
        enqueueBleCommand(
            command = "\$CFG,GET_BAT_META",
            timeoutMs = BATTERY_COMMAND_TIMEOUT_MS,
            maxRetries = 1
        ) { metaReply, metaSuccess ->
            if (!metaSuccess || metaReply == null || !metaReply.startsWith("\$RSP,BAT_META,")) {
                batteryReadInProgress = false
                onResult(false, metaReply ?: "meta_timeout")
                return@enqueueBleCommand
            }
            val params = parseFrameParams(metaReply)
            // An SR value of "1" ends the read as successful with status "setup_required", and no
            // profiles are fetched.
            if (params["SR"] == "1") {
                batteryReadInProgress = false
                onResult(true, "setup_required")
                return@enqueueBleCommand
            }
            val modeName = params["M"]?.uppercase()
            val mode = when (modeName) {
                "AUTO" -> BatteryVoltageMode.AUTO
                "FIXED" -> BatteryVoltageMode.FIXED
                else -> BatteryVoltageMode.UNSET
            }
            // A missing ACTIVE value becomes 0 before fromVolts; its result decides whether an
            // AUTO read waits for a retry.
            val activeClass = BatteryVoltageClass.fromVolts(params["ACTIVE"]?.toIntOrNull() ?: 0)
            if (BatteryMetaActivePolicy.shouldRetry(mode, activeClass, attempt)) {
                log("[BAT_META] AUTO活动档位尚未识别，200ms后重试 ${attempt + 1}/10")
                // The delayed retry checks again that the read is still in progress and the link
                // is still connected, because either may have changed during the 200 ms wait.
                handler.postDelayed({
                    if (!batteryReadInProgress) return@postDelayed
                    if (_connectionState.value != ConnectionState.CONNECTED) {
                        batteryReadInProgress = false
                        onResult(false, "disconnected")
                        return@postDelayed
                    }
                    requestBatteryMeta(attempt + 1, onResult)
                }, BatteryMetaActivePolicy.POLL_INTERVAL_MS)
                return@enqueueBleCommand
            }
            // This is false only in AUTO mode with no active class after retries stop; the read
            // still continues and later reports "ok_active_unresolved".
            val activeResolved = mode != BatteryVoltageMode.AUTO || activeClass != null
            if (!activeResolved) {
                log("[BAT_META] AUTO活动档位连续10次未识别；继续读取配置档位，不判定为Flash写入失败")
            }
            // An empty VALID list fails the read; sorting by volts fixes the order of the profile
            // requests.
            val validClasses = parseVoltageClasses(params["VALID"])
            if (validClasses.isEmpty()) {
                batteryReadInProgress = false
                onResult(false, "empty_valid_profiles")
                return@enqueueBleCommand
            }
            readBatteryProfiles(validClasses.sortedBy { it.volts }, 0, activeResolved, onResult)
        }
    }

    private fun readBatteryProfiles(
        classes: List<BatteryVoltageClass>,
        index: Int,
        activeResolved: Boolean,
        onResult: (Boolean, String) -> Unit
    ) {
        // After the last class, success is whatever batteryConfigReceived now holds: "ok",
        // "ok_active_unresolved" when the AUTO class stayed unknown, or "profiles_incomplete" with
        // false.
        if (index >= classes.size) {
            batteryReadInProgress = false
            val status = if (_solarData.value.batteryConfigReceived) {
                if (activeResolved) "ok" else "ok_active_unresolved"
            } else {
                "profiles_incomplete"
            }
            onResult(_solarData.value.batteryConfigReceived, status)
            return
        }
        val voltageClass = classes[index]
        // The reply must start with this exact SV echo, e.g. "$RSP,BAT_PROFILE,SV=12," for a class
        // of 12 volts; any other reply ends the whole read with false.
        enqueueBleCommand(
            command = "\$CFG,GET_BAT_PROFILE:SV=${voltageClass.volts}",
            timeoutMs = BATTERY_COMMAND_TIMEOUT_MS,
            maxRetries = 1
        ) { profileReply, profileSuccess ->
            if (!profileSuccess || profileReply == null || !profileReply.startsWith("\$RSP,BAT_PROFILE,SV=${voltageClass.volts},")) {
                batteryReadInProgress = false
                onResult(false, profileReply ?: "profile_timeout")
                return@enqueueBleCommand
            }
            readBatteryProfiles(classes, index + 1, activeResolved, onResult)
        }
    }

    // Splits a reply frame on ',' and collects the trimmed KEY=VALUE pairs
    private fun parseFrameParams(frame: String?): Map<String, String> {
        if (frame == null) {
            return emptyMap()
        }
        return frame.split(',').mapNotNull { part ->
            val separator = part.indexOf('=')
            // A part with no '=' or with '=' at index 0 is dropped, and only the first '=' splits,
            // so "A=b=c" maps A to "b=c". Values keep their case, which is why the mode is
            // uppercased later.
            if (separator <= 0) {
                null
            } else {
                // Duplicate keys collapse in toMap, with the last occurrence winning.
                part.substring(0, separator).trim() to part.substring(separator + 1).trim()
            }
        }.toMap()
    }

    /*
     * Runs a device factory reset as one exclusive transaction on the BLE command queue. factoryReset
     * checks the link and any battery read or write in progress, stops periodic polling, marks the
     * reset exclusive and RUNNING, and enqueues the reset command. Its reply callback sets the
     * outcome: rebooting, partial failure, precheck failure or unverified. Except on a precheck
     * failure, it clears the device-derived flows and parser session and arms reconnect suppression; a
     * confirmed reply also sends an acknowledgement and schedules a fallback disconnect.
     * Pipe-separated voltage classes are parsed here, and two battery configs are compared field by
     * field.
     */
    // The factory-reset flow, its acknowledgement and cache-clearing helpers, voltage class parsing
    // and the battery profile comparison of the BluetoothManager class.
    /**
     * A null input becomes an empty string, giving one empty token. Tokens that are not integers
     * map to 0 before fromVolts. Example: "12|24|x" is looked up as 12, 24 and 0. Nulls from
     * fromVolts are dropped, and repeated volts collapse in the set.
     */
    private fun parseVoltageClasses(raw: String?): Set<BatteryVoltageClass> {
        return (raw ?: "")
            .split('|')
            .mapNotNull { token -> BatteryVoltageClass.fromVolts(token.toIntOrNull() ?: 0) }
            .toSet()
    }

    private fun batteryProfileMismatchFields(
        expected: BatteryConfig,
        actual: BatteryConfig
    ): List<String> {
        // Float fields match within 0.03. Example: 14.40 and 14.42 differ by 0.02 and match; 14.40
        // and 14.45 differ by 0.05 and are flagged.
        fun close(a: Float, b: Float): Boolean = abs(a - b) <= 0.03f

        // Only flooded batteries use equalization; for other types it is compared as zero.
        val effectiveExpected = if (expected.batteryType == BatteryType.FLOODED) {
            expected
        } else {
            expected.copy(
                equalizationVoltage = 0f,
                equalizationDuration = 0,
                equalizationPeriod = 0
            )
        }
        // Codes are added in a fixed order, and an empty list means the profiles match. Integer
        // and enum fields must be equal. Because the expected equalization values are zeroed for
        // non-flooded types, an actual config that reports nonzero equalization is flagged EV, ET
        // or EP.
        return buildList {
            if (effectiveExpected.batteryType != actual.batteryType) add("T")
            if (effectiveExpected.systemVoltage != actual.systemVoltage) add("SV")
            if (!close(effectiveExpected.nominalVoltage, actual.nominalVoltage)) add("NV")
            if (!close(effectiveExpected.fastChargeVoltage, actual.fastChargeVoltage)) add("FV")
            if (!close(effectiveExpected.floatChargeVoltage, actual.floatChargeVoltage)) add("FLV")
            if (!close(effectiveExpected.fastReturnVoltage, actual.fastReturnVoltage)) add("FR")
            if (!close(effectiveExpected.bulkChargeStartVoltage, actual.bulkChargeStartVoltage)) add("BS")
            if (!close(effectiveExpected.fullChargeVoltage, actual.fullChargeVoltage)) add("UV")
            if (!close(effectiveExpected.overVoltageProtection, actual.overVoltageProtection)) add("OV")
            if (!close(effectiveExpected.equalizationVoltage, actual.equalizationVoltage)) add("EV")
            if (!close(effectiveExpected.prechargeCurrentLimit, actual.prechargeCurrentLimit)) add("PT")
            if (!close(effectiveExpected.maxChargeCurrent, actual.maxChargeCurrent)) add("MC")
            if (!close(effectiveExpected.terminationCurrent, actual.terminationCurrent)) add("IT")
            if (effectiveExpected.absorptionDuration != actual.absorptionDuration) add("FT")
            if (effectiveExpected.equalizationDuration != actual.equalizationDuration) add("ET")
            if (effectiveExpected.equalizationPeriod != actual.equalizationPeriod) add("EP")
        }
    }

    // 恢复出厂设置

    fun factoryReset() {
        // A reset without a link fails at once and tells the user, so the state never shows
        // RUNNING.
        if (_connectionState.value != ConnectionState.CONNECTED) {
            _factoryResetState.value = FactoryResetState.FAILED
            onUserNotifyMessageKey?.invoke("factoryResetNotConnected")
            return
        }

        // A repeat request is ignored silently, with no state change or message.
        if (_factoryResetState.value == FactoryResetState.RUNNING || factoryResetExclusive) {
            return
        }

        // Refused while a battery parameter transaction is active, so the reset cannot interleave
        // with a write or read.
        if (batteryWriteContext != null || batteryReadInProgress) {
            _factoryResetState.value = FactoryResetState.FAILED
            onUserNotifyMessageKey?.invoke("factoryResetBatteryOperationBusy")
            log("[恢复出厂] 电池参数事务进行中，拒绝启动恢复出厂")
            return
        }

        // Polling stops before the state becomes RUNNING. RUNNING must be set before enqueueing,
        // because markFactoryResetUnverified acts only in that state.
        stopPeriodicDataQuery()
        factoryResetExclusive = true
        _factoryResetState.value = FactoryResetState.RUNNING

        log(
            "[恢复出厂] 已进入独占事务，保留队列中${commandQueue.size}条既有命令并等待完成"
        )

        // 加入蓝牙命令队列
        enqueueBleCommand(
            command = "\$CFG,FACTORY_RESET",
            expectedPrefixes = listOf("\$RSP,FACTORY_RESET", "\$ERR,FACTORY_RESET"),
            timeoutMs = FACTORY_RESET_TIMEOUT_MS,
            maxRetries = 0,
            onFailureReason = { reason -> markFactoryResetUnverified(reason) },
            onResult = { content, success ->
                when {
                    // Success needs both the queue's success flag and an OK reply; an OK prefix
                    // with success false falls through to the unverified branch.
                    success && content?.startsWith("\$RSP,FACTORY_RESET,OK") == true -> {
                        _factoryResetState.value = FactoryResetState.SUCCESS_REBOOTING
                        suppressAutomaticReconnectOnce = true
                        clearDeviceDerivedCachesAfterFactoryReset()
                        solarViewModel?.onFactoryResetCompleted()
                        onFactoryResetCompleted?.invoke()
                        // The acknowledgement is queued first. Then any earlier fallback is
                        // removed before reposting, so only one timer is ever pending.
                        enqueueFactoryResetAck()
                        handler.removeCallbacks(factoryResetDisconnectFallbackRunnable)
                        handler.postDelayed(
                            factoryResetDisconnectFallbackRunnable,
                            FACTORY_RESET_ACK_DISCONNECT_DELAY_MS
                        )
                        log("[恢复出厂] 下位机确认完成，等待软件重启断开")
                    }

                    // This branch must come before the generic ERR branch, because a partial reply
                    // also starts with the ERR prefix. A partial failure is treated as a reboot
                    // with caches invalidated, not as a precheck failure.
                    content?.startsWith("\$ERR,FACTORY_RESET") == true &&
                        content.contains("PARTIAL=1") -> {
                        _factoryResetState.value = FactoryResetState.PARTIAL_FAILURE_REBOOTING
                        suppressAutomaticReconnectOnce = true
                        clearDeviceDerivedCachesAfterFactoryReset()
                        solarViewModel?.onFactoryResetCompleted()
                        onUserNotifyMessageKey?.invoke("factoryResetPartialFailure")
                        enqueueFactoryResetAck()
                        handler.removeCallbacks(factoryResetDisconnectFallbackRunnable)
                        handler.postDelayed(
                            factoryResetDisconnectFallbackRunnable,
                            FACTORY_RESET_ACK_DISCONNECT_DELAY_MS
                        )
                        log("[恢复出厂] 下位机报告部分失败，缓存已失效，等待设备重启")
                    }

                    // Any other ERR reply means the device refused before changing data.
                    // Exclusivity is released and polling resumes only if the link is still up.
                    content?.startsWith("\$ERR,FACTORY_RESET") == true -> {
                        _factoryResetState.value = FactoryResetState.FAILED
                        factoryResetExclusive = false
                        // The codes are tried in order. Example:
                        // "$ERR,FACTORY_RESET,CODE=FLASH_BUSY" gives
                        // "factoryResetPrecheckFlashBusy"; an unknown code gives
                        // "factoryResetPrecheckFailed".
                        val key = when {
                            content.contains("CODE=VOLTAGE_LOW") ->
                                "factoryResetPrecheckVoltageLow"

                            content.contains("CODE=FLASH_BUSY") ->
                                "factoryResetPrecheckFlashBusy"

                            content.contains("CODE=FLASH_NOT_READY") ->
                                "factoryResetPrecheckFlashNotReady"

                            else -> "factoryResetPrecheckFailed"
                        }
                        onUserNotifyMessageKey?.invoke(key)
                        if (_connectionState.value == ConnectionState.CONNECTED) {
                            startPeriodicDataQuery()
                        }
                        log("[恢复出厂] 执行前检查失败，设备数据未修改: $content")
                    }

                    // Any other non-null reply makes the result unverified; a null reply matches
                    // no branch and leaves the state unchanged.
                    content != null -> markFactoryResetUnverified(content)
                }
            }
        )
    }

    /**
     * The acknowledgement expects no reply prefixes and uses the default timeout. A failure here
     * is only logged and never changes _factoryResetState.
     */
    private fun enqueueFactoryResetAck() {
        enqueueBleCommand(
            command = FACTORY_RESET_ACK_COMMAND,
            expectedPrefixes = emptyList(),
            maxRetries = 0,
            onFailureReason = { reason ->
                log("[恢复出厂] ACK物理写入失败，保持已收到的设备结果并等待下位机兜底重启: $reason")
            },
            onResult = { _, success ->
                if (success) {
                    log("[恢复出厂] ACK已提交，等待设备软件重启")
                }
            }
        )
    }

    /**
     * Puts every device-derived flow back to its empty default and resets the parser's
     * per-connection state, so pre-reset values are not shown after the reboot.
     */
    private fun clearDeviceDerivedCachesAfterFactoryReset() {
        _solarData.value = BluetoothSolarData()
        _pwmScanState.value = PwmScanState()
        _receivedData.value = listOf()
        _asciiData.value = listOf()
        protocolParser.resetConnectionSessionState()
    }

    /**
     * The RUNNING guard lets only the first call act. A later timeout or stray reply cannot
     * overwrite a state already set to rebooting, failed or unverified. Exclusivity stays set, and
     * the link is dropped if it is still connected.
     */
    internal fun markFactoryResetUnverified(reason: String) {
        if (_factoryResetState.value != FactoryResetState.RUNNING) return
        _factoryResetState.value = FactoryResetState.UNVERIFIED
        suppressAutomaticReconnectOnce = true
        factoryResetExclusive = true
        clearDeviceDerivedCachesAfterFactoryReset()
        solarViewModel?.onFactoryResetCompleted()
        onUserNotifyMessageKey?.invoke("factoryResetUnverified")
        log("[恢复出厂] 未收到最终响应，结果不能确认: $reason")
        if (_connectionState.value == ConnectionState.CONNECTED) {
            disconnectForReason(DisconnectOrigin.FACTORY_RESET, "factory_reset_unverified")
        }
    }


    /*
     * Runs BLE ASCII commands through a single queue, one active command at a time, and runs a
     * battery-configuration write that ends in a readback check. Public entry points pass commands to
     * enqueueBleCommand. It rejects or drops some commands, inserts the rest at a policy-chosen index,
     * then calls drainBleCommandQueue. Draining runs only on the BLE state thread, only when no
     * command is active and no write chunks remain. It submits the head command, then arms either the
     * timeout runnable or a 120 ms fire-and-forget completion. A battery write keeps its state in
     * batteryWriteContext, and every path ends in finishBatteryWrite.
     */
    private fun verifyCommittedBatteryWrite(attempt: Int) {
        val context = batteryWriteContext ?: return
        val expectedRevision = context.commitRevision ?: return
        // Compares fresh readback data with the written context; both the revision and every
        // written profile must match.
        startBatteryRead { ok, detail ->
            val current = _solarData.value
            val revisionMatches = current.batteryConfigRevision == expectedRevision
            val setupConfigured = current.batterySetupFlagReceived && !current.batterySetupRequired
            val missingClasses = context.profiles.keys.filter { it !in current.batteryProfiles }
            // Only classes present in the readback are compared here; absent ones are counted in
            // missingClasses. Each entry reads like "12V:fieldA|fieldB".
            val mismatchedClasses = context.profiles.mapNotNull { (cls, expected) ->
                val actual = current.batteryProfiles[cls] ?: return@mapNotNull null
                batteryProfileMismatchFields(expected, actual)
                    .takeIf { it.isNotEmpty() }
                    ?.let { "${cls.volts}V:${it.joinToString("|")}" }
            }
            // All five checks must pass; a successful read with a stale revision still counts as
            // unverified.
            val verified = ok && setupConfigured && revisionMatches &&
                missingClasses.isEmpty() && mismatchedClasses.isEmpty()
            log(
                "[电池写入回读] attempt=$attempt/2, detail=$detail, commitRev=$expectedRevision, " +
                    "readRev=${current.batteryConfigRevision}, setupValid=$setupConfigured, " +
                    "missing=${missingClasses.joinToString { "${it.volts}V" }.ifBlank { "none" }}, " +
                    "mismatch=${mismatchedClasses.joinToString().ifBlank { "none" }}"
            )
            when {
                verified -> finishBatteryWrite(BatteryWriteOutcome.VERIFIED, "ok")
                // Allows two attempts: a failed attempt 1 schedules attempt 2 after 300 ms, and a
                // failed attempt 2 ends as COMMITTED_UNVERIFIED.
                attempt < BATTERY_READBACK_MAX_ATTEMPTS -> {
                    solarViewModel?.onBatteryConfigReadbackRetrying()
                    handler.postDelayed({
                        val retryContext = batteryWriteContext
                        // Skips the retry if the write was finished or replaced (identity check)
                        // or its commit revision changed during the delay.
                        if (
                            retryContext !== context ||
                            retryContext?.commitRevision != expectedRevision
                        ) return@postDelayed
                        verifyCommittedBatteryWrite(attempt + 1)
                    }, BATTERY_READBACK_RETRY_DELAY_MS)
                }
                else -> finishBatteryWrite(
                    BatteryWriteOutcome.COMMITTED_UNVERIFIED,
                    "readback_unverified: $detail, commitRev=$expectedRevision, readRev=${current.batteryConfigRevision}, " +
                        "missing=${missingClasses.joinToString { "${it.volts}V" }.ifBlank { "none" }}, " +
                        "mismatch=${mismatchedClasses.joinToString().ifBlank { "none" }}"
                )
            }
        }
    }

    private fun failBatteryWriteBeforeCommit(detail: String) {
        val context = batteryWriteContext ?: return
        // Once the device has committed, the write can no longer be reported as failed, only as
        // unverified.
        if (context.commitRevision != null) {
            finishBatteryWrite(BatteryWriteOutcome.COMMITTED_UNVERIFIED, detail)
            return
        }
        // The abort uses the write's txId, a 1500 ms timeout and no retry. The write finishes as
        // FAILED whatever the abort returns, including an immediate rejection by enqueue.
        if (_connectionState.value == ConnectionState.CONNECTED) {
            enqueueBleCommand(
                command = "\$CFG,BAT_ABORT:TX=${context.txId}",
                timeoutMs = 1500L,
                maxRetries = 0,
                continueOnFailure = true
            ) { _, _ ->
                finishBatteryWrite(BatteryWriteOutcome.FAILED, detail)
            }
        } else {
            finishBatteryWrite(BatteryWriteOutcome.FAILED, detail)
        }
    }

    /**
     * Publishes the written configuration as if it had been read back; it does nothing without a
     * commit revision.
     */
    private fun publishCommittedBatterySnapshot(
        context: BatteryWriteContext,
        unverified: Boolean
    ) {
        val commitRevision = context.commitRevision ?: return
        val current = _solarData.value
        _solarData.value = current.copy(
            batteryConfigReceived = true,
            batteryConfigValid = true,
            batteryConfigRevision = commitRevision,
            batteryConfigCommittedUnverified = unverified,
            batterySetupFlagReceived = true,
            batterySetupRequired = false,
            batteryVoltageLabel = if (context.mode == BatteryVoltageMode.AUTO) "AUTO"
                else context.fixedClass?.let { "${it.volts}V" } ?: "UNSET",
            batteryVoltageMode = context.mode,
            batterySupportedVoltageClasses = current.batterySupportedVoltageClasses +
                context.profiles.keys,
            batteryValidVoltageClasses = context.profiles.keys,
            batteryFixedVoltageClass = context.fixedClass,
            batteryProfiles = context.profiles
        )
    }

    private fun finishBatteryWrite(outcome: BatteryWriteOutcome, detail: String) {
        // Clearing the context first makes a second finish call a no-op and stops pending readback
        // retries.
        val context = batteryWriteContext ?: return
        batteryWriteContext = null
        batteryReadInProgress = false

        when (outcome) {
            // A verified write keeps the readback data already in _solarData.
            BatteryWriteOutcome.VERIFIED -> Unit
            BatteryWriteOutcome.COMMITTED_UNVERIFIED ->
                publishCommittedBatterySnapshot(context, unverified = true)
            // Rolls back to the snapshot held in the context.
            BatteryWriteOutcome.FAILED -> _solarData.value = context.previousData
        }

        context.callback(outcome, detail)
        if (_connectionState.value == ConnectionState.CONNECTED) {
            // Periodic queries restart only while connected, after the caller's callback has run.
            startPeriodicDataQuery()
        }
    }


    // KEYREC 命令入口：DELETE 不重发，其余最多重发一次
    fun sendKeyRecordCommand(command: String, callback: (String?, Boolean) -> Unit) {
        require(command.startsWith("\$KEYREC,")) { "Failed requirement." }
        // maxRetries 0 means a single attempt; other KEYREC commands get two attempts in total.
        val maxRetries = if (command.startsWith("\$KEYREC,DELETE,")) {
            0
        } else {
            1
        }
        enqueueBleCommand(
            command = command,
            expectedPrefixes = listOf("\$RSP,KEYREC", "\$ERR,KEYREC", "\$ERR,UNKNOWN_CMD", "\$ERR,SYSTEM"),
            timeoutMs = 4_000L,
            maxRetries = maxRetries,
            onResult = callback
        )
    }

    fun sendLineResistanceCommand(command: String, callback: (String?, Boolean) -> Unit) {
        // Accepts only the exact read command or a set command with the SET_LINE_R: prefix.
        require(command == "\$CFG,GET_LINE_R" || command.startsWith("\$CFG,SET_LINE_R:"))
        // Sent as a non-automatic command with no retries.
        sendManagedCommand(command = command, automatic = false, maxRetries = 0, onResult = callback)
    }

    fun sendDeviceLogCommand(command: String, callback: (String?, Boolean) -> Unit) {
        require(command.startsWith("\$LOG,"))
        enqueueBleCommand(
            command = command,
            expectedPrefixes = if (command == "\$LOG,CLEAR") listOf("\$LOG_OK,", "\$ERR,LOG,") else expectedResponsePrefixesFor(command),
            timeoutMs = 4_000L,
            maxRetries = 0,
            onResult = callback
        )
    }

    /**
     * Defaults for prefixes, timeout and retries are derived from the command text at each call.
     */
    private fun enqueueBleCommand(
        command: String,
        automatic: Boolean = false,
        expectedPrefixes: List<String> = expectedResponsePrefixesFor(command),
        timeoutMs: Long = commandTimeoutMsFor(command),
        maxRetries: Int = maxRetriesFor(command),
        continueOnFailure: Boolean = true,
        onFailureReason: ((String) -> Unit)? = null,
        onResult: ((String?, Boolean) -> Unit)? = null
    ) {
        // 强制调度到主线程发送，保证 commandQueue 及其状态的线性化访问安全
        if (!isBleStateThread()) {
            // Re-posts with identical arguments, so every rejection check and queue change runs on
            // the state thread.
            handler.post {
                enqueueBleCommand(
                    command,
                    automatic,
                    expectedPrefixes,
                    timeoutMs,
                    maxRetries,
                    continueOnFailure,
                    onFailureReason,
                    onResult
                )
            }
            return
        }

        // The trimmed text is what gets compared, deduplicated and stored; the logs show the raw
        // text.
        val normalized = command.trim()

        if (factoryResetExclusive &&
            normalized != "\$CFG,FACTORY_RESET" &&
            normalized != FACTORY_RESET_ACK_COMMAND
        ) {
            // 恢复出厂独占期间，普通 ACK、配置读写、传感器查询等命令全部拒绝入队；
            // 这里不能 drop/合并，否则对应 UI 或业务入口可能一直等不到回调。
            log("[BLE队列] 恢复出厂独占期间拒绝入队: $command")
            // Each rejection calls onFailureReason before onResult(null, false), so the caller
            // always gets a result.
            onFailureReason?.invoke("factory_reset_exclusive")
            onResult?.invoke(null, false)
            return
        }

        if (transportFailureInProgress) {
            log("[BLE队列] 拒绝入队: $command, reason=transport_failure_in_progress")
            onFailureReason?.invoke("transport_failure_in_progress")
            onResult?.invoke(null, false)
            return
        }

        if (!isCommunicationReady()) {
            log("[BLE队列] 拒绝入队: $command, reason=communication_not_ready")
            onFailureReason?.invoke("communication_not_ready")
            onResult?.invoke(null, false)
            return
        }

        if (automatic) {
            val activeCmd = activeCommand?.command
            val queuedCmds = commandQueue.map { it.command }
            if (BleAutoQueryPolicy.isDuplicate(normalized, activeCmd, queuedCmds)) {
                // Duplicate automatic commands return without invoking any callback.
                summarySkipped++
                reportCommunicationSummary()
                return
            }
        }

        val insertIndex = if (normalized == "\$CFG,FACTORY_RESET") {
            // 出厂恢复排在所有已入队命令之后
            commandQueue.size
        } else {
            // For other commands the policy picks the index from the automatic flags of the queued
            // commands.
            BleAutoQueryPolicy.insertionIndex(automatic, commandQueue.map { it.automatic })
        }

        commandQueue.add(
            insertIndex,
            BleCommandRequest(
                command = normalized,
                automatic = automatic,
                expectedPrefixes = expectedPrefixes,
                timeoutMs = timeoutMs,
                maxRetries = maxRetries,
                continueOnFailure = continueOnFailure,
                onFailureReason = onFailureReason,
                onResult = onResult
            )
        )

        val expectedPrefixStr = expectedPrefixes.joinToString("|")
        log("[BLE队列] 入队: $command, expected=${expectedPrefixStr.ifBlank { "none" }}")
        reportCommunicationSummary()
        // Tries to send at once; drain returns without action if another command is active.
        drainBleCommandQueue()
    }


    internal fun drainBleCommandQueue() {
        // 强制调度到主线程操作 commandQueue、活动命令及发送动作，彻底杜绝多线程竞态
        if (!isBleStateThread()) {
            log("[BLE队列] 队列推进被重新投递到主线程")
            handler.post { drainBleCommandQueue() }
            return
        }

        // Each guard leaves the command queued for a later drain call.
        if (!isCommunicationReady()) return
        if (activeCommand != null) return
        if (writeChunkInProgress || pendingWriteChunks.isNotEmpty()) return

        // pollFirst removes the head before it is sent, so a failed submission does not leave it
        // queued.
        val next = commandQueue.pollFirst()
        if (next == null) {
            if (startPeriodicWhenCommandQueueIdle &&
                _connectionState.value == ConnectionState.CONNECTED
            ) {
                startPeriodicWhenCommandQueueIdle = false
                startPeriodicDataQuery()
            }
            return
        }

        activeCommand = next
        // Counted before submission; with maxRetries 1 the log shows 1/2 on the first try.
        next.attempt += 1

        log("[BLE队列] 准备提交(${next.attempt}/${next.maxRetries + 1}): ${next.command}")
        val submit = sendAsciiCommandNow(next.command)
        if (!submit.submitted) {
            // Android 可能在 writeCharacteristic 返回 false 后不会再给写回调；
            // 这里直接走统一传输失败收口，避免只完成当前命令却遗留写队列或 GATT 连接。
            failGattTransport(
                submit.failureReason ?: "gatt_write_start_failed",
                disconnectGatt = true
            )
            return
        }

        handler.removeCallbacks(commandTimeoutRunnable)
        if (next.expectedPrefixes.isEmpty()) {
            // 标记为无响应确认，不设置 Timeout 的超时重试！
            handler.postDelayed({
                if (activeCommand !== next) {
                    return@postDelayed
                }
                // chunk 已完成且无残留才直接推进；否则设 ready-after-write 标记，等待写入回调推进
                if (!writeChunkInProgress && pendingWriteChunks.isEmpty()) {
                    // The identity check above keeps a late delayed callback from completing a
                    // newer command.
                    completeActiveCommand(frame = null, success = true, reason = "fire-and-forget")
                } else {
                    fireAndForgetReadyAfterWrite = true
                    log("[BLE队列] 无响应命令已到完成时间，等待物理写入回调: ${next.command}")
                }
            }, BLE_COMMAND_FIRE_AND_FORGET_DELAY_MS)
            return
        }

        // Commands that expect a response complete on reply or when this runnable fires after
        // timeoutMs.
        handler.postDelayed(commandTimeoutRunnable, next.timeoutMs)
    }


    /*
     * Runs a one-at-a-time queue of ASCII BLE commands. Each command is written as a CRLF-terminated
     * UTF-8 frame, and the active command then waits until an incoming frame matches its expected
     * prefixes and passes per-command binding checks, or until its timeout runnable fires. Completion
     * passes through commandCompletionGate, which holds a response while write chunks are still
     * pending, so results are reported only after the physical write finishes. A timeout either puts
     * the command back at the head of the queue for a retry or fails it, and then the queue either
     * continues or is cleared. completeActiveCommandIfMatched reposts itself to the handler when
     * isBleStateThread is false.
     */
    /**
     * The frame must match one of the active command's expected prefixes and then pass
     * responseBelongsToCommand; only after both does the active command complete. Success is
     * decided by the frame alone: any frame starting with "$ERR," completes the command as a
     * failure.
     */
    internal fun completeActiveCommandIfMatched(frame: String) {
        if (!isBleStateThread()) {
            handler.post { completeActiveCommandIfMatched(frame) }
            return
        }
        val command = activeCommand ?: return
        val expected = command.expectedPrefixes
        // Commands with no expected prefixes, such as "$GET,VERSION", are never completed by an
        // incoming frame here.
        if (expected.isEmpty()) return
        // A key-record busy error bypasses the expected-prefix check.
        if (!frame.startsWith("\$ERR,SYSTEM,BUSY,KEY_RECORD")) {
            // The key-record busy error skips only this prefix test. It still has to pass
            // responseBelongsToCommand, and it completes as a failure because it starts with
            // "$ERR,".
            if (expected.none { prefix -> frame.startsWith(prefix) }) return
        }
        if (!responseBelongsToCommand(command.command, frame)) {
            log("[BLE\u961f\u5217] \u5ffd\u7565\u8fc7\u671f\u6216\u9519\u6863\u54cd\u5e94: command=${command.command}, frame=$frame")
            return
        }
        // Identity check so that completion only ever targets the same request object that was
        // captured at the top of the method.
        if (activeCommand !== command) return
        completeActiveCommand(frame, success = !frame.startsWith("\$ERR,"), reason = "matched")
    }

    /**
     * Rejects frames whose prefix matches but which belong to a different request of the same
     * kind. It binds VOLT48H page and SID, batch-transfer TX and profile SV. Key-record commands
     * are delegated entirely to KeyRecordProtocol.matches.
     */
    private fun responseBelongsToCommand(command: String, frame: String): Boolean {
        if (command.startsWith("\$KEYREC,")) return KeyRecordProtocol.matches(command, frame)
        val normalizedCommand = command.trim()
        // Only the part after the first colon is parsed as command parameters. A command with no
        // colon yields an empty string here.
        val commandValue = normalizedCommand.substringAfter(':', "")
        val commandParams = parseFrameParams(commandValue)
        val responseParams = parseFrameParams(frame)
        val rspFrame = frame.startsWith("\$RSP,")

        // The page and SID binding is enforced only for "$RSP," frames. Other accepted frames,
        // such as "$VOLT48H" or "$ERR,VOLT48H", skip it. For "$QUERY,VOLT48H,3" the expected page
        // is "3", and a response whose PAGE differs is rejected.
        if (normalizedCommand.startsWith("\$QUERY,VOLT48H,") && rspFrame) {
            val expectedPage = normalizedCommand.split(',').getOrNull(2)
            if (responseParams["PAGE"] != expectedPage) return false
            // When the command carries a SID, the response must carry the same SID.
            parseFrameParams(normalizedCommand)["SID"]
                ?.let { expectedSid -> if (responseParams["SID"] != expectedSid) return false }
        }

        val batchPayloadCommand = normalizedCommand.startsWith("\$CFG,BAT_BEGIN:") ||
            normalizedCommand.startsWith("\$CFG,BAT_PROFILE:") ||
            normalizedCommand.startsWith("\$CFG,BAT_COMMIT:") ||
            normalizedCommand.startsWith("\$CFG,BAT_ABORT:")
        if (batchPayloadCommand) {
            val expectedTransferId = commandParams["TX"]
            val responseTransferId = responseParams["TX"]
            // A TX that is present but different always rejects. A TX missing from either side
            // rejects only for "$RSP," frames, so an "$ERR,BAT_BEGIN" frame without a TX is still
            // accepted.
            if (responseTransferId != null && responseTransferId != expectedTransferId) return false
            if (rspFrame && (expectedTransferId == null || responseTransferId == null)) return false
        }

        // "$CFG,BAT_PROFILE:" commands pass both the TX check and this SV check. They must
        // therefore match on both transfer id and voltage class.
        val profileVoltageBinding = normalizedCommand.startsWith("\$CFG,BAT_PROFILE:") ||
            normalizedCommand.startsWith("\$CFG,GET_BAT_PROFILE:")
        if (profileVoltageBinding) {
            val expectedVoltageClass = commandParams["SV"]
            val responseVoltageClass = responseParams["SV"]
            if (responseVoltageClass != null && responseVoltageClass != expectedVoltageClass) return false
            if (rspFrame && (expectedVoltageClass == null || responseVoltageClass == null)) return false
        }
        return true
    }

    /**
     * Cancels the timeout first. The gate then returns null while a write is still pending, in
     * which case the response is held and finishActiveCommand is not called yet.
     */
    internal fun completeActiveCommand(frame: String?, success: Boolean, reason: String) {
        val active = activeCommand ?: return
        handler.removeCallbacks(commandTimeoutRunnable)
        commandTimeoutDeferredForWrite = false
        val completion = PendingCommandCompletion(frame, success, reason)
        val readyCompletion = commandCompletionGate.onResponse(
            writeChunkInProgress || pendingWriteChunks.isNotEmpty(),
            completion,
        )
        if (readyCompletion == null) {
            log("[BLE\u961f\u5217] \u54cd\u5e94\u5df2\u5230\u8fbe\uff0c\u7b49\u5f85\u7269\u7406\u5199\u5165\u5b8c\u6210: ${active.command}")
            return
        }
        finishActiveCommand(readyCompletion)
    }

    /**
     * State is cleared before the callbacks run, so drainBleCommandQueue starts from an idle queue
     * with no active command.
     */
    internal fun finishActiveCommand(completion: PendingCommandCompletion) {
        // With no active command, the gate is still cleared, so that a held completion is dropped.
        val active = activeCommand ?: run {
            commandCompletionGate.clear()
            return
        }
        commandCompletionGate.clear()
        activeCommand = null
        commandTimeoutDeferredForWrite = false
        fireAndForgetReadyAfterWrite = false
        log("[BLE\u961f\u5217] \u5b8c\u6210: ${active.command}, reason=${completion.reason}")
        // onFailureReason runs only for failures that carry no frame. An "$ERR," response reports
        // its failure through onResult alone.
        if (!completion.success && completion.frame == null) {
            active.onFailureReason?.invoke(completion.reason)
        }
        active.onResult?.invoke(completion.frame, completion.success)
        drainBleCommandQueue()
    }

    /**
     * Runs from commandTimeoutRunnable. While a write is pending, the timeout is only recorded in
     * commandTimeoutDeferredForWrite and nothing is retried or failed.
     */
    internal fun handleActiveCommandTimeout() {
        val active = activeCommand ?: return
        val writePending = writeChunkInProgress || pendingWriteChunks.isNotEmpty()
        if (writePending) {
            commandTimeoutDeferredForWrite = true
            log("[BLE\u961f\u5217] \u54cd\u5e94\u8d85\u65f6\u4f46\u7269\u7406\u5199\u5165\u672a\u5b8c\u6210\uff0c\u7b49\u5f85\u5199\u5165\u56de\u8c03\u6216\u770b\u95e8\u72d7: ${active.command}")
            return
        }
        commandTimeoutDeferredForWrite = false
        // With maxRetries 1, a command at attempt 1 is retried and a command at attempt 2 fails.
        // With maxRetries 0, attempt 1 already fails.
        if (active.attempt <= active.maxRetries) {
            summaryTimeouts++
            reportCommunicationSummary()
            log("[BLE\u961f\u5217] \u8d85\u65f6\u91cd\u8bd5: ${active.command}, attempt=${active.attempt}, timeout=${active.timeoutMs}ms")
            commandCompletionGate.clear()
            activeCommand = null
            // Putting the command at the head of the queue makes the retry run before anything
            // queued after it.
            commandQueue.addFirst(active)
            drainBleCommandQueue()
            return
        }
        log("[BLE\u961f\u5217] \u8d85\u65f6\u5931\u8d25: ${active.command}, timeout=${active.timeoutMs}ms")
        summaryTimeouts++
        reportCommunicationSummary()
        commandCompletionGate.clear()
        activeCommand = null
        active.onFailureReason?.invoke("response_timeout")
        active.onResult?.invoke(null, false)
        // Without continueOnFailure, every remaining queued command is dropped and none of its
        // callbacks are invoked.
        if (active.continueOnFailure) {
            drainBleCommandQueue()
        } else {
            commandQueue.clear()
        }
    }

    /**
     * Drops the active and queued commands without invoking any of their callbacks, and resets
     * every queue flag.
     */
    private fun clearBleCommandQueue() {
        handler.removeCallbacks(commandTimeoutRunnable)
        commandQueue.clear()
        commandCompletionGate.clear()
        activeCommand = null
        startPeriodicWhenCommandQueueIdle = false
        commandTimeoutDeferredForWrite = false
        fireAndForgetReadyAfterWrite = false
    }

    /**
     * The order of the branches matters only where one prefix contains another. An empty list
     * means the command is never completed by a matched frame.
     */
    private fun expectedResponsePrefixesFor(command: String): List<String> {
        val normalizedCommand = command.trim()
        if (normalizedCommand == "\$GET,VERSION") return emptyList()
        return when {
            normalizedCommand == "\$CFG,GET_BAT_META" ->
                listOf("\$RSP,BAT_META", "\$ERR,BAT_META", "\$ERR,GET_BAT_META")
            normalizedCommand.startsWith("\$CFG,GET_BAT_PROFILE:") ->
                listOf("\$RSP,BAT_PROFILE", "\$ERR,BAT_PROFILE", "\$ERR,GET_BAT_PROFILE")
            normalizedCommand.startsWith("\$CFG,BAT_BEGIN:") ->
                listOf("\$RSP,BAT_BEGIN", "\$ERR,BAT_BEGIN")
            normalizedCommand.startsWith("\$CFG,BAT_PROFILE:") ->
                listOf("\$RSP,BAT_PROFILE", "\$ERR,BAT_PROFILE")
            normalizedCommand.startsWith("\$CFG,BAT_COMMIT:") ->
                listOf("\$RSP,BAT_COMMIT", "\$ERR,BAT_COMMIT")
            normalizedCommand.startsWith("\$CFG,BAT_ABORT:") ->
                listOf("\$RSP,BAT_ABORT", "\$ERR,BAT_ABORT")
            normalizedCommand == "\$CFG,FACTORY_RESET" ->
                listOf("\$RSP,FACTORY_RESET", "\$ERR,FACTORY_RESET")
            normalizedCommand == "\$CFG,GET_PWM_FREQ" ->
                listOf("\$RSP,GET_PWM_FREQ", "\$ERR,GET_PWM_FREQ")
            normalizedCommand == "\$CFG,GET_DATETIME" ->
                listOf("\$RSP,GET_DATETIME", "\$ERR,GET_DATETIME")
            normalizedCommand == "\$CFG,BMS_ALERT_ACK" ->
                listOf("\$RSP,BMS_ALERT_ACK", "\$ERR,BMS_ALERT_ACK")
            normalizedCommand == "\$CFG,CHARGE_ACCEPT_ALERT_ACK" ->
                listOf("\$RSP,CHARGE_ACCEPT_ALERT_ACK", "\$ERR,CHARGE_ACCEPT_ALERT_ACK")
            normalizedCommand == "\$TIME_CAL,STATUS" ->
                listOf("\$RSP,TIME_CAL_STATUS", "\$ERR,TIME_CAL")
            normalizedCommand.startsWith("\$CFG,SET_TZ:") ->
                listOf("\$RSP,SET_TZ", "\$ERR,SET_TZ")
            normalizedCommand.startsWith("\$CFG,SET_TS:") ->
                listOf("\$RSP,SET_TS", "\$ERR,SET_TS")
            normalizedCommand == "\$QUERY,REALTIME" ->
                listOf("\$REALTIME", "\$RSP,REALTIME", "\$ERR,REALTIME")
            normalizedCommand == "\$QUERY,BMS_ALERT" ->
                listOf("\$RSP,BMS_ALERT", "\$ERR,BMS_ALERT")
            normalizedCommand == "\$QUERY,CHARGE_ACCEPT_ALERT" ->
                listOf("\$RSP,CHARGE_ACCEPT_ALERT", "\$ERR,CHARGE_ACCEPT_ALERT")
            normalizedCommand == "\$QUERY,ENERGY" ->
                listOf("\$RSP,ENERGY", "\$ENERGY", "\$ERR,ENERGY")
            normalizedCommand == "\$QUERY,DAILY7" ->
                listOf("\$RSP,DAILY7", "\$DAILY7", "\$ERR,DAILY7")
            normalizedCommand == "\$QUERY,MONTHLY12" ->
                listOf("\$RSP,MONTHLY12", "\$MONTHLY12", "\$ERR,MONTHLY12")
            normalizedCommand.startsWith("\$QUERY,VOLT48H,") ->
                listOf("\$RSP,VOLT48H", "\$VOLT48H", "\$ERR,VOLT48H")
            normalizedCommand == "\$QUERY,MPPT_STATUS" ->
                listOf("\$RSP,MPPT_STATUS", "\$MPPT_STATUS", "\$ERR,MPPT_STATUS")
            normalizedCommand == "\$LOG,GET_COUNT" ->
                listOf("\$RSP,LOG_COUNT", "\$LOG_COUNT", "\$ERR,LOG")
            normalizedCommand.startsWith("\$LOG,GET_DATA,") ->
                listOf("\$RSP,LOG_DATA", "\$LOG_DATA", "\$ERR,LOG")
            normalizedCommand == "\$CFG,GET_LINE_R" ->
                listOf("\$RSP,GET_LINE_R", "\$ERR,GET_LINE_R")
            normalizedCommand.startsWith("\$CFG,SET_LINE_R:") ->
                listOf("\$RSP,SET_LINE_R", "\$ERR,SET_LINE_R")
            // "$CFG," commands not matched by any branch above, and all "$DEBUG," commands, expect
            // no response frame.
            normalizedCommand.startsWith("\$CFG,") -> emptyList()
            normalizedCommand.startsWith("\$DEBUG,") -> emptyList()
            else -> emptyList()
        }
    }

    /**
     * The first matching branch wins, so FACTORY_RESET gets 15000 ms before the generic cases are
     * tried. For example, "$CFG,BAT_COMMIT:TX=1" gets 3500 ms and "$QUERY,ENERGY" falls through to
     * 2500 ms.
     */
    private fun commandTimeoutMsFor(command: String): Long {
        val normalizedCommand = command.trim()
        return when {
            normalizedCommand == "\$CFG,FACTORY_RESET" -> FACTORY_RESET_TIMEOUT_MS
            normalizedCommand.startsWith("\$CFG,BAT_") ||
                normalizedCommand.startsWith("\$CFG,GET_BAT_") -> BATTERY_COMMAND_TIMEOUT_MS
            normalizedCommand.startsWith("\$CFG,SET_TZ:") ||
                normalizedCommand.startsWith("\$CFG,SET_TS:") -> TIME_SYNC_ACK_TIMEOUT_MS
            normalizedCommand.startsWith("\$LOG,GET_DATA,") ||
                normalizedCommand.startsWith("\$QUERY,VOLT48H,") -> 4000L
            else -> BLE_COMMAND_TIMEOUT_MS
        }
    }

    private fun maxRetriesFor(command: String): Int {
        val normalizedCommand = command.trim()
        return when {
            normalizedCommand == "\$CFG,FACTORY_RESET" -> 0
            normalizedCommand.startsWith("\$CFG,SET_TZ:") ||
                normalizedCommand.startsWith("\$CFG,SET_TS:") -> 0
            // This is a prefix match, so any command starting with "$QUERY,REALTIME" gets no
            // retry.
            normalizedCommand.startsWith("\$QUERY,REALTIME") -> 0
            else -> 1
        }
    }

    private fun sendAsciiCommandNow(command: String): BleWriteSubmitResult {
        log("\ud83d\ude80 [\u53d1\u9001ASCII] \u51c6\u5907\u53d1\u9001\u547d\u4ee4: '$command'")
        // Trailing CR and LF are stripped before exactly one CRLF is appended. Both "A" and "A\n"
        // therefore become the bytes of "A\r\n".
        val frameData = (command.trimEnd('\r', '\n') + "\r\n").toByteArray(Charsets.UTF_8)
        log("\ud83d\udcdd [\u53d1\u9001ASCII] \u8f6c\u6362\u4e3a\u5b57\u8282\u6570\u7ec4: \u957f\u5ea6=${frameData.size}, HEX=${frameData.joinToString(" ") { "%02X".format(it) }}")
        val submitResult = submitData(frameData)
        // When the write is not submitted, the result is returned with its reason, and the
        // time-sync timer, the record and the sent counter are all left untouched.
        if (!submitResult.submitted) {
            log("\u274c [\u53d1\u9001ASCII] \u547d\u4ee4\u672a\u63d0\u4ea4: reason=${submitResult.failureReason}")
            return submitResult
        }
        startTimeSyncAckTimeoutIfNeeded(command)
        appendAsciiRecord("\u2192 [${System.currentTimeMillis()}] $command")
        log("\u2705 [\u53d1\u9001ASCII] \u547d\u4ee4\u5df2\u63d0\u4ea4")
        summarySent++
        reportCommunicationSummary()
        return submitResult
    }

    private fun startTimeSyncAckTimeoutIfNeeded(command: String) {
        pendingTimeSyncEpochSeconds ?: return
        // The timer is armed only while a time sync is pending, the state is CONNECTED and a write
        // characteristic is set.
        if (_connectionState.value != ConnectionState.CONNECTED || writeCharacteristic == null) return
        when {
            command.trim().startsWith("\$CFG,SET_TZ:") ->
                startTimeSyncAckTimeout(TimeSyncAckStage.SET_TZ)
            command.trim().startsWith("\$CFG,SET_TS:") ->
                startTimeSyncAckTimeout(TimeSyncAckStage.SET_TS)
        }
    }

    /**
     * The status counts as fresh for 5000 ms inclusive. If it was received at 10000, it is fresh
     * at 15000 but stale at 15001.
     */
    private fun hasFreshTimeCalibrationStatus(): Boolean {
        return lastTimeCalStatusReceivedAtMs > 0L &&
            System.currentTimeMillis() - lastTimeCalStatusReceivedAtMs <= 5000L
    }

    /**
     * Compares the reason with a single fixed string; any other reason returns false.
     */
    private fun isConnectionInitTimeSync(reason: String?): Boolean {
        return reason == "\u8fde\u63a5\u521d\u59cb\u5316"
    }


    /*
     * Coordinates a two-step device clock sync and the post-connection queries that follow it. A sync
     * request first reads the auto-calibration status with a 1000 ms timeout and up to two retries,
     * then passes it through a gate that may block sync until a minimum interval has passed since the
     * calibration baseline. An allowed sync sends SET_TZ, then SET_TS, each guarded by a 3000 ms ACK
     * timeout. Whether a connection-init sync succeeds, fails or is blocked, it ends by scheduling the
     * one-time initial queries. All timeouts run on one main-thread Handler, and log lines go into a
     * StateFlow list capped at 200.
     */
    /**
     * Called from every end of a connection-init time sync: completed, failed, gate blocked, or
     * status wait released. It checks the current connection state, GATT, write characteristic and
     * session ids before sending battery, realtime, energy and 48H voltage queries.
     */
    internal fun schedulePostConnectionInitQueries(source: String) {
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
        handler.postDelayed(timeCalStatusTimeoutRunnable, TIME_CAL_STATUS_RETRY_DELAY_MS)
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

        if (timeCalStatusRetryCount < TIME_CAL_STATUS_MAX_RETRIES) {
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
        handler.postDelayed(timeSyncAckTimeoutRunnable, TIME_SYNC_ACK_TIMEOUT_MS)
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
    internal fun requestDeviceTimeSync(reason: String) {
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
    internal fun log(message: String) {
        Log.d(TAG, message)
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

    /**
     * Holds one BLE session's state: the GATT handle, the write characteristic, the connection and
     * record flows, and a command queue. A main-looper handler runs the periodic query loop, the debug
     * reads with their timeouts, and the battery-configuration dialogs.
     */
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

        AlertDialog.Builder(context)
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

        AlertDialog.Builder(context)
            .setTitle("快速预设配置")
            .setMessage("选择电池类型和系统电压组合")
            .setItems(presetNames) { _, which ->
                val preset = presets[which]
                // Here the voltage part is "12" or "24", while the named dialog passes "12V" or
                // "24V"; both go through as-is.
                val parts = preset.first.split(",")
                val config = runCatching { generateNamedParameterConfig(parts[0], parts[1]) }
                    .getOrElse { log("❌ [预设配置] ${preset.second}: ${it.message}"); return@setItems }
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

        AlertDialog.Builder(context)
            .setTitle("命名参数配置")
            .setMessage("使用事务协议写入完整电池配置")
            .setItems(optionNames) { _, which ->
                val option = configOptions[which]
                val parts = option.first.split(",")
                val config = runCatching { generateNamedParameterConfig(parts[0], parts[1]) }
                    .getOrElse { log("❌ [命名参数配置] ${option.second}: ${it.message}"); return@setItems }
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


    /*
     * Holds a Context-bound manager whose code maps user-facing battery choices to preset
     * configurations and declares the private records for battery writes, queued BLE commands, write
     * submissions, disconnect causes and time-sync gating. Named battery type and system voltage
     * strings are normalized, then resolved through BatteryConfigPresets, and anything unrecognized
     * fails at once.
     */
    // Maps a named battery type and system voltage ("12", "24", optionally with a "V" suffix) to its preset config.
    private fun generateNamedParameterConfig(batteryType: String, systemVoltage: String): BatteryConfig {
        // Uppercasing with Locale.ROOT keeps the match independent of the device locale, so "gel"
        // becomes "GEL" everywhere; any name not listed throws IllegalStateException through
        // error().
        val type = when (batteryType.uppercase(Locale.ROOT)) {
            "SEALED_LEAD_ACID", "SLA" -> BatteryType.SEALED
            "AGM" -> BatteryType.AGM
            "FLA", "FLOODED_LEAD_ACID" -> BatteryType.FLOODED
            "GEL" -> BatteryType.GEL
            else -> error("Unsupported battery type: $batteryType")
        }
        // Only an uppercase trailing "V" is stripped, so "24V" resolves to V24, while "24v" or
        // "48" throw.
        val voltage = when (systemVoltage.removeSuffix("V")) {
            "12" -> SystemVoltage.V12
            "24" -> SystemVoltage.V24
            else -> error("Unsupported system voltage: $systemVoltage")
        }
        return BatteryConfigPresets.getPresetConfig(type, voltage)
    }

    /**
     * commitRevision stays null until it is set later, and profiles keeps its insertion order
     * because it is a LinkedHashMap.
     */
    private data class BatteryWriteContext(
        val txId: Long,
        val mode: BatteryVoltageMode,
        val fixedClass: BatteryVoltageClass?,
        val profiles: LinkedHashMap<BatteryVoltageClass, BatteryConfig>,
        val previousData: BluetoothSolarData,
        val previousRevision: Long,
        val callback: (BatteryWriteOutcome, String) -> Unit,
        var commitRevision: Long? = null
    )

    /**
     * attempt is mutable and starts at 0, so the same request object carries its own retry count.
     */
    internal data class BleCommandRequest(
        val command: String,
        val automatic: Boolean,
        val expectedPrefixes: List<String>,
        val timeoutMs: Long,
        val maxRetries: Int,
        val continueOnFailure: Boolean,
        val onFailureReason: ((String) -> Unit)? = null,
        val onResult: ((String?, Boolean) -> Unit)? = null,
        var attempt: Int = 0
    )

    internal data class BleWriteSubmitResult(
        val submitted: Boolean,
        val failureReason: String? = null
    )


    internal data class PendingCommandCompletion(
        val frame: String?,
        val success: Boolean,
        val reason: String
    )

    private data class TimeSyncGateDecision(
        val allowSync: Boolean,
        val logMessage: String
    )

}
