/*
 * Holds one Bluetooth LE session's state and exposes it as read-only StateFlows, each backed by a
 * private MutableStateFlow that only this class writes. Scan results feed an address-keyed device
 * list that is throttled per device. A BleProtocolParser built here writes parsed values straight
 * into the shared solar-data flow and calls back into this class to log, send commands, move time
 * sync along, and update PWM-scan and equalization state. Timeouts are Runnables created once and
 * posted on a main-looper Handler. Property initializers and the init block run in source order,
 * so declarations that init depends on must stay above it.
 */
package com.example.ble_demo

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.example.ble_demo.ble.BleCommandCompletionGate
import com.example.ble_demo.ble.BleDevice
import com.example.ble_demo.ble.BleProtocolParser
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.ble.ConnectionState
import com.example.ble_demo.ble.PwmScanState
import com.example.ble_demo.model.SystemVoltage
import java.util.ArrayDeque
import java.util.LinkedList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class BluetoothManager(private val context: Context) {

    /**
     * Says who started a disconnect; logValue is the string written to logs, and REMOTE_OR_SYSTEM
     * is the default pending origin.
     */
    enum class DisconnectOrigin(val logValue: String) {
        REMOTE_OR_SYSTEM("remote_or_system"),
        USER("user"),
        TRANSPORT_FAILURE("transport_failure"),
        FACTORY_RESET("factory_reset")
    }

    // 时间同步应答阶段：先设置时区，再设置时间戳
    private enum class TimeSyncAckStage {
        NONE,
        SET_TZ,
        SET_TS
    }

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

    private val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    val connectionState: StateFlow<ConnectionState> = _connectionState

    private val _discoveredDevices = MutableStateFlow<List<BleDevice>>(emptyList())
    val discoveredDevices: StateFlow<List<BleDevice>> = _discoveredDevices

    private val _connectedDeviceName = MutableStateFlow<String?>(null)
    val connectedDeviceName: StateFlow<String?> = _connectedDeviceName

    private val _connectedDeviceAddress = MutableStateFlow<String?>(null)
    val connectedDeviceAddress: StateFlow<String?> = _connectedDeviceAddress

    private val _receivedData = MutableStateFlow<List<String>>(emptyList())
    val receivedData: StateFlow<List<String>> = _receivedData

    private val _asciiData = MutableStateFlow<List<String>>(emptyList())
    val asciiData: StateFlow<List<String>> = _asciiData
    private val _isProtocolRecordPaused = MutableStateFlow(false)
    val isProtocolRecordPaused: StateFlow<Boolean> = _isProtocolRecordPaused

    private val _logMessages = MutableStateFlow<List<String>>(emptyList())
    val logMessages: StateFlow<List<String>> = _logMessages

    private val _solarData = MutableStateFlow(BluetoothSolarData())
    val solarData: StateFlow<BluetoothSolarData> = _solarData

    private val _pwmScanState = MutableStateFlow(PwmScanState())
    val pwmScanState: StateFlow<PwmScanState> = _pwmScanState

    private val _factoryResetState = MutableStateFlow(FactoryResetState.IDLE)
    val factoryResetState: StateFlow<FactoryResetState> = _factoryResetState

    /**
     * The parser gets the same _solarData flow, so its parsed values reach collectors directly.
     * The three lambdas let it log, send ASCII commands and send automatic queries through this
     * manager. The callbacks set in apply capture this manager but run only when the parser fires
     * them, after construction.
     */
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
     * Moves through the stages from TimeSyncAckStage as the parser acknowledges the timezone step
     * and then the timestamp step.
     */
    private var timeSyncAckStage = TimeSyncAckStage.NONE
    private val commandQueue = LinkedList<BleCommandRequest>()
    private var summaryStartedMs = SystemClock.elapsedRealtime()
    private val commandCompletionGate = BleCommandCompletionGate<PendingCommandCompletion>()
    /**
     * Starts at 23, the default ATT MTU in BLE, which leaves 20 bytes of payload per write until a
     * larger MTU is negotiated.
     */
    private var negotiatedMtu = 23
    private val pendingWriteChunks = ArrayDeque<ByteArray>()
    private var lastWriteFramePreview = "none"
    private var pendingDisconnectOrigin: DisconnectOrigin = DisconnectOrigin.REMOTE_OR_SYSTEM
    private var pendingDisconnectDetail: String = "none"
    /**
     * Volatile so that a value written on one thread is seen by reads on any other; -1 is its
     * value before any session is set.
     */
    @Volatile private var connectionInitSessionId = -1L
    private val connectionSessionTasks = mutableSetOf<Runnable>()
    /**
     * The timeout Runnables are created once because Handler.removeCallbacks matches by instance,
     * so the same object must be posted and later cancelled.
     */
    private val timeCalStatusTimeoutRunnable = Runnable {
        handleTimeCalibrationStatusTimeout()
    }
    private val timeSyncAckTimeoutRunnable = Runnable {
        handleTimeSyncAckTimeout()
    }
    private val commandTimeoutRunnable = Runnable {
        handleActiveCommandTimeout()
    }
    private val writeWatchdogRunnable = Runnable {
        handleGattWriteWatchdog()
    }
    /**
     * Acts only if the link is still up and the reset state is one of the two rebooting states. If
     * the device has already dropped the link, or the reset went another way, a late run does
     * nothing.
     */
    private val factoryResetDisconnectFallbackRunnable = Runnable {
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
    private val _autoSyncTimeOnConnect = MutableStateFlow(true)
    val autoSyncTimeOnConnect: StateFlow<Boolean> = _autoSyncTimeOnConnect

    // 数据缓冲区，用于处理分包接收的数据
    private var dataBuffer = StringBuilder()
    private val DATA_TIMEOUT = 2000L // 2秒超时，如果2秒内没有新数据，则认为包结束

    private val sharedPreferences by lazy {
        context.getSharedPreferences("ble_preferences", Context.MODE_PRIVATE)
    }

    /**
     * Must stay below both sharedPreferences and _autoSyncTimeOnConnect, since property
     * initializers run in source order. If the key is missing, the stored default of true is used.
     */
    init {
        _autoSyncTimeOnConnect.value = sharedPreferences.getBoolean("auto_sync_time_on_connect", true)
    }

    private val bluetoothAdapter by lazy {
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as android.bluetooth.BluetoothManager
        bluetoothManager.adapter
    }

    private var isScanning = false
    private var isInitialScan = true
    
    // 设备RSSI缓存，用于节流RSSI更新
    private val deviceLastUpdateTime = mutableMapOf<String, Long>()
    private val deviceLastRssi = mutableMapOf<String, Int>()

    /**
     * Runnables posted here run on the main thread, so timeout handlers update state there.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Passes the packet-timeout reason and the current wall-clock time when flushing.
     */
    private val asciiBufferTimeoutRunnable = Runnable {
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
    private val gattCallback = BleGattCallback(this)
    private val maxRetryCount = 2 // 最大重试次数

    /**
     * Replaces any earlier callback; it is invoked for every equalization reply after that reply
     * is logged.
     */
    fun setEqualizationResultCallback(cb: (Boolean, String) -> Unit) {
        _equalizationResultCallback = cb
    }
}
