/*
 * Holds the state of a single BLE (Bluetooth Low Energy) controller connection and exposes it as
 * read-only StateFlows that observers collect. Each public flow mirrors a private MutableStateFlow
 * that only this class writes, so outside code can watch but never change it. Timers are Runnables
 * posted to one main-looper Handler, and a session number separates one connection's work from the
 * next. Outgoing commands wait in a queue with one active command. Settings persist in a private
 * SharedPreferences file, and the adapter and preferences are only fetched when first used.
 */
package com.example.ble_demo

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import com.example.ble_demo.ble.BleCommandCompletionGate
import com.example.ble_demo.ble.BleConstants
import com.example.ble_demo.ble.BleDevice
import com.example.ble_demo.ble.BleProtocolParser
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.ble.ConnectionState
import com.example.ble_demo.ble.PwmScanState
import com.example.ble_demo.model.SystemVoltage
import java.util.ArrayDeque
import java.util.LinkedList
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The lint MissingPermission check is turned off for every member, so lint will not flag Bluetooth
 * calls here that need runtime permissions.
 */
@SuppressLint("MissingPermission")
class BluetoothManager(private val context: Context) {

    // 断开来源，logValue 用于日志输出
    private enum class DisconnectOrigin(val logValue: String) {
        /**
         * Each origin has a snake_case logValue for log text, and pendingDisconnectOrigin starts
         * as REMOTE_OR_SYSTEM.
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
    private val _connectionState = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
    val connectionState: StateFlow<ConnectionState> = _connectionState
    
    private val _discoveredDevices = MutableStateFlow<List<BleDevice>>(emptyList())
    val discoveredDevices: StateFlow<List<BleDevice>> = _discoveredDevices
    
    // 连接设备名称和地址的状态存储
    private val _connectedDeviceName = MutableStateFlow<String>("")
    val connectedDeviceName: StateFlow<String> = _connectedDeviceName
    
    private val _connectedDeviceAddress = MutableStateFlow<String>("")
    val connectedDeviceAddress: StateFlow<String> = _connectedDeviceAddress
    
    private val _receivedData = MutableStateFlow<List<String>>(emptyList())
    val receivedData: StateFlow<List<String>> = _receivedData
    
    private val _asciiData = MutableStateFlow<List<String>>(emptyList())
    val asciiData: StateFlow<List<String>> = _asciiData

    /** 协议记录是否暂停滚动 */
    private val _isProtocolRecordPaused = MutableStateFlow(false)
    val isProtocolRecordPaused: StateFlow<Boolean> = _isProtocolRecordPaused
    
    // 日志消息列表（用于日志界面显示）
    private val _logMessages = MutableStateFlow<List<String>>(emptyList())
    val logMessages: StateFlow<List<String>> = _logMessages
    
    // 太阳能控制器数据
    private val _solarData = MutableStateFlow(BluetoothSolarData())
    val solarData: StateFlow<BluetoothSolarData> = _solarData
    
    private val _pwmScanState = MutableStateFlow(PwmScanState())
    val pwmScanState: StateFlow<PwmScanState> = _pwmScanState

    private val _factoryResetState = MutableStateFlow(FactoryResetState())
    val factoryResetState: StateFlow<FactoryResetState> = _factoryResetState

    private val protocolParser = BleProtocolParser()

    /**
     * Starts at NONE, and the next stage is recorded in timeSyncAckStage.
     */
    private enum class TimeSyncAckStage {
        NONE,
        SET_TZ,
        SET_TS
    }

    private var timeSyncAckStage = TimeSyncAckStage.NONE
    private var activeTimeSyncReason: String? = null
    private var pendingTimeSyncEpochSeconds: Long? = null
    private var pendingTimeSyncRequestReason: String? = null
    private var _equalizationResultCallback: ((Boolean, String) -> Unit)? = null

    private var waitingTimeCalStatusForSync = false
    private var timeCalStatusRetryCount = 0
    private var lastTimeCalStatusReceivedAtMs = 0L

    private var batteryReadInProgress = false
    private var batteryWriteContext: BatteryWriteContext? = null

    /**
     * A plain LinkedList with no locking, so it must only be touched from one thread, such as the
     * main-looper handler.
     */
    private val commandQueue = LinkedList<BleCommandRequest>()
    private var activeCommand: BleCommandRequest? = null
    private val commandCompletionGate = BleCommandCompletionGate<PendingCommandCompletion>()
    private var summarySent = 0
    private var summaryReceived = 0
    private var summarySkipped = 0
    private var summaryTimeouts = 0
    private var summaryPeak = 0
    private var summaryStartedMs = 0L
    private var lastSummaryRxMs: Long? = null
    private var periodicQueryCounter = 0
    private var periodicQueryRunnable: Runnable? = null
    private var startPeriodicWhenCommandQueueIdle = false
    private var postConnectionInitQueriesScheduled = false

    /**
     * Starts at 23, the default ATT MTU, where a single write carries MTU minus 3, which is 20
     * bytes. Frames longer than that are held as chunks in pendingWriteChunks.
     */
    private var negotiatedMtu = 23
    private val pendingWriteChunks = ArrayDeque<ByteArray>()
    private var writeChunkInProgress = false
    /** 立即回复命令：写入提交后即视为就绪 */
    private var fireAndForgetReadyAfterWrite = false
    /** 最近一次提交写入的时间（elapsedRealtime） */
    private var lastWriteSubmittedElapsedMs = 0L
    private var lastNotifyElapsedMs = 0L
    /** 下一次断开时不自动重连 */
    private var suppressAutomaticReconnectOnce = false
    private var lastWriteFramePreview: String? = null

    /** 最近一次 GATT 活动时间（elapsedRealtime 时间系） */
    private var lastGattActivityElapsedMs = 0L

    /** 命令超时是否因写入进行中而推迟 */
    private var commandTimeoutDeferredForWrite = false

    /** 当前 BLE 连接会话序号 */
    @Volatile private var connectionSessionId = 0L

    /** 连接初始化所属的会话序号 */
    @Volatile private var connectionInitSessionId = 0L

    /**
     * These Runnables do not override equals, so the set compares them by identity and adding the
     * same instance twice stores it once.
     */
    private val connectionSessionTasks = mutableSetOf<Runnable>()

    private var bluetoothGatt: BluetoothGatt? = null
    private var bluetoothLeScanner: BluetoothLeScanner? = null
    private var writeCharacteristic: BluetoothGattCharacteristic? = null
    private var notifyCharacteristic: BluetoothGattCharacteristic? = null
    private var currentDevice: BleDevice? = null
    private var notificationsReady = false
    private var bleConnectedElapsedMs = 0L
    private var connectionReadyTimeout: Runnable? = null
    private var transportFailureInProgress = false
    private var factoryResetExclusive = false

    private var pendingDisconnectOrigin: DisconnectOrigin = DisconnectOrigin.REMOTE_OR_SYSTEM
    private var pendingDisconnectDetail: String? = null

    private var solarViewModel: SolarControllerViewModel? = null

    // 外部回调
    private var onActiveVoltageDetected: ((SystemVoltage) -> Unit)? = null
    private var onAlertMessage: ((String, String, String) -> Unit)? = null
    private var onConnectionHint: ((String) -> Unit)? = null
    private var onFactoryResetCompleted: (() -> Unit)? = null
    private var onLogCountReceived: ((Int) -> Unit)? = null
    private var onLogDataReceived: ((String) -> Unit)? = null
    private var onUserNotifyMessageKey: ((String) -> Unit)? = null

    /**
     * Each Runnable is created once and kept in a field, so the same instance can later be passed
     * to handler.removeCallbacks. A new lambda for every post could not be cancelled that way.
     */
    private val timeCalStatusTimeoutRunnable = Runnable { handleTimeCalStatusTimeout() }
    private val timeSyncAckTimeoutRunnable = Runnable { handleTimeSyncAckTimeout() }
    private val commandTimeoutRunnable = Runnable { handleCommandTimeout() }
    private val writeWatchdogRunnable = Runnable { handleWriteWatchdogTimeout() }
    private val factoryResetDisconnectFallbackRunnable = Runnable { handleFactoryResetDisconnectFallback() }

    private val _autoSyncTimeOnConnect = MutableStateFlow(false)
    val autoSyncTimeOnConnect: StateFlow<Boolean> = _autoSyncTimeOnConnect

    // ASCII 数据缓冲
    private var dataBuffer = StringBuilder()
    private var lastDataTime = 0L
    /**
     * Kept in milliseconds and compared against lastDataTime. It is an instance field, not a
     * companion constant, so every manager holds its own copy.
     */
    private val DATA_TIMEOUT = 100L

    private var isScanning = false
    private var scanStopTask: Runnable? = null
    
    // SharedPreferences 用于存储蓝牙配置
    private val sharedPreferences: SharedPreferences by lazy {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }
    
    // BluetoothAdapter 延迟初始化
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
    private val deviceLastUpdateTime = mutableMapOf<String, Long>() // 记录设备最后更新时间
    private var connectionRetryCount = 0
    private val deviceLastRssi = mutableMapOf<String, Int>()

    /**
     * Every timer Runnable posted here runs on the UI thread, one at a time, in the order it comes
     * due.
     */
    private val handler = Handler(Looper.getMainLooper())

    private val asciiBufferTimeoutRunnable = Runnable { flushAsciiBuffer() }

    private val scanCallback = object : ScanCallback() {
    }

    private val gattCallback = object : BluetoothGattCallback() {
    }

    /**
     * Sets the ceiling for connectionRetryCount, which starts at 0.
     */
    private val maxRetryCount = 3
    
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
        private const val FACTORY_RESET_TIMEOUT_MS = 15000L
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
        private val SERVICE_UUID: UUID = BleConstants.SERVICE_UUID
        private val WRITE_CHARACTERISTIC_UUID: UUID = BleConstants.WRITE_CHARACTERISTIC_UUID
        private val NOTIFY_CHARACTERISTIC_UUID: UUID = BleConstants.NOTIFY_CHARACTERISTIC_UUID

        // 状态代码到标签的映射
        private val chargeStateMap = BleConstants.chargeStateMap

        // 电池类型
        private val batteryTypeMap = BleConstants.batteryTypeMap

        // 根据报警代码获取报警信息
        fun getAlertMessage(alertCode: String): Pair<String, String> =
            BleConstants.getAlertMessage(alertCode)
    }

}
