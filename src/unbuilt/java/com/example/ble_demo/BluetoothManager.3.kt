/*
 * Wraps the Android Bluetooth adapter to scan for target devices and hold one GATT connection,
 * publishing connection state, discovered devices, connected-device identity and solar data
 * through state flows. It also keeps the last address and the auto time-sync choice in private
 * preferences. Work tied to one physical connection is posted to a main-looper handler and tagged
 * with a session number. Each new connection attempt increments that number and cancels queued
 * tasks, so late work aimed at an old GATT is dropped. A scan stops itself after ten seconds, and
 * each attempt closes the previous GATT before opening a new one.
 */
package com.example.ble_demo

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.example.ble_demo.ble.BleConnectionSessionPolicy
import com.example.ble_demo.ble.BleConstants
import com.example.ble_demo.ble.BleDevice
import com.example.ble_demo.ble.BleProtocolParser
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.ble.ConnectionState
import java.util.LinkedList
import kotlin.math.abs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Suppresses the missing-permission lint for every Bluetooth call in the class; startScan checks
 * hasRequiredPermissions at runtime before touching the scanner.
 */
@SuppressLint("MissingPermission")
class BluetoothManager(private val context: Context) {

    /**
     * Lazy, so the preferences file is opened only on first use; it holds last_connected_address
     * and auto_sync_time_on_connect.
     */
    private val sharedPreferences: SharedPreferences by lazy {
        context.getSharedPreferences("BluetoothManagerPrefs", Context.MODE_PRIVATE)
    }

    /**
     * Null when the system service has no adapter; every use goes through a safe call, and
     * isBluetoothEnabled treats null as disabled.
     */
    private val bluetoothAdapter: BluetoothAdapter? by lazy {
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as android.bluetooth.BluetoothManager
        bluetoothManager.adapter
    }

    private val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    private val _discoveredDevices = MutableStateFlow<List<BleDevice>>(emptyList())
    private val _connectedDeviceName = MutableStateFlow<String?>(null)
    private val _connectedDeviceAddress = MutableStateFlow<String?>(null)
    private val _solarData = MutableStateFlow(BluetoothSolarData())
    private val _factoryResetState = MutableStateFlow(FactoryResetState.IDLE)
    /**
     * The parser gets this manager, and the listener setters below copy each callback into it, so
     * both objects always report to the same listeners.
     */
    private val protocolParser = BleProtocolParser(this)
    /**
     * Only its size is read here, for the pending and peak figures of the communication summary.
     */
    private val commandQueue: LinkedList<BleCommandRequest> = LinkedList()

    private var bluetoothGatt: BluetoothGatt? = null
    private var bluetoothLeScanner: BluetoothLeScanner? = null
    private var currentDevice: BleDevice? = null

    private var isScanning = false
    private val _autoSyncTimeOnConnect = MutableStateFlow(false)
    val autoSyncTimeOnConnect: StateFlow<Boolean> = _autoSyncTimeOnConnect
    /**
     * Collects incoming text until a whole frame forms; the timeout runnable below discards
     * whatever is left.
     */
    private var dataBuffer = StringBuilder()
    /**
     * connectToDevice resets this to 0 and attemptConnection increments it before connecting, so
     * the first attempt logs 1/3.
     */
    private var connectionRetryCount = 0
    private var isInitialScan = false
    private val maxRetryCount = 3
    /**
     * Last accepted update time and RSSI per address, cleared at each scan start and read by
     * shouldUpdateRssi to throttle list updates.
     */
    private val deviceLastUpdateTime = mutableMapOf<String, Long>()
    private val deviceLastRssi = mutableMapOf<String, Int>()
    /**
     * All delayed work (scan stop, session tasks, buffer timeout, reset fallback) runs on the main
     * looper, which isBleStateThread treats as the BLE state thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var activeCommand: BleCommandRequest? = null
    private var scanStopTask: Runnable? = null

    // 缓冲超时检查
    private val asciiBufferTimeoutRunnable = Runnable {
        // Drops a partial frame that waited too long instead of parsing it.
        flushPendingAsciiBuffer(
            reason = "缓冲超时，当前累积数据未形成完整二进制指令帧",
            timestamp = SystemClock.elapsedRealtime()
        )
    }

    /**
     * Rolling summary window; reportCommunicationSummary logs and resets it, and
     * invalidateConnectionSession zeroes it when a session ends.
     */
    private var summaryStartedMs = SystemClock.elapsedRealtime()
    private var summarySent = 0
    private var summaryReceived = 0
    private var summarySkipped = 0
    private var summaryTimeouts = 0
    private var summaryPeak = 0
    private var lastSummaryRxMs: Long? = null
    /**
     * Session runnables still waiting on the handler, guarded by their own lock because each task
     * removes itself when it runs while cancelConnectionSessionTasks may drain the set.
     */
    private val connectionSessionTasks = mutableSetOf<Runnable>()
    private var factoryResetExclusive = false
    /**
     * connectToDevice removes this callback, so a leftover reset fallback cannot tear down a new
     * connection.
     */
    private val factoryResetDisconnectFallbackRunnable = Runnable {
        disconnectForReason(DisconnectOrigin.FACTORY_RESET, "factory_reset_fallback")
    }

    private var suppressAutomaticReconnectOnce = false

    /**
     * Cleared whenever a session is invalidated, so each new connection must set it again.
     */
    private var notificationsReady = false
    /** 每次物理连接生成的会话代号，用于隔离旧 GATT 延迟命令。 */
    @Volatile
    private var connectionSessionId = 0L

    /** 断开来源，logValue 用于日志归因。 */
    private enum class DisconnectOrigin(val logValue: String) {
        REMOTE_OR_SYSTEM("remote_or_system"),
        USER("user"),
        TRANSPORT_FAILURE("transport_failure"),
        FACTORY_RESET("factory_reset")
    }

    /**
     * Records the peak queue size on every call but logs only once the window reaches 5000 ms: a
     * call at 4999 ms only updates the peak, while one at 5200 ms logs window_ms=5200 and restarts
     * the window. last_rx_ms is the time since the last receive, or -1 if none. After logging, the
     * peak restarts at the current queue length rather than zero, so a backlog carries into the
     * next window.
     */
    private fun reportCommunicationSummary() {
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
    private fun postConnectionSessionTask(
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
    private fun dispatchGattCallbackToBleStateThread(callback: () -> Unit): Boolean {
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
            currentTime - lastTimestamp >= 1000L -> true
            abs(newRssi - lastKnownRssi) >= 3 -> true
            else -> false
        }
    }

    /**
     * Returns at once when empty. Otherwise it logs the UTF-8 byte length of the trimmed text,
     * drops the partial frame and cancels the pending timeout so it cannot fire on a later buffer.
     */
    private fun flushPendingAsciiBuffer(reason: String, timestamp: Long) {
        if (dataBuffer.isEmpty()) return
        val bytes = dataBuffer.toString().trim().toByteArray(Charsets.UTF_8)
        log("$reason，丢弃未完成BLE逻辑帧: length=${bytes.size}")
        dataBuffer.clear()
        handler.removeCallbacks(asciiBufferTimeoutRunnable)
    }

    fun getLastConnectedAddress(): String? {
        // Null until saveLastConnectedAddress has stored an address.
        return sharedPreferences.getString("last_connected_address", null)
    }

    fun setAutoSyncTimeOnConnect(enabled: Boolean) {
        // An unchanged value returns early, so repeated calls neither rewrite preferences nor log;
        // apply writes in the background.
        if (_autoSyncTimeOnConnect.value == enabled) return
        _autoSyncTimeOnConnect.value = enabled
        sharedPreferences.edit().putBoolean("auto_sync_time_on_connect", enabled).apply()
        log(if (enabled) "已启用连接后自动同步时间" else "已关闭连接后自动同步时间，可先观察设备未同步前时间")
    }

    private fun saveLastConnectedAddress(address: String) {
        sharedPreferences.edit().putString("last_connected_address", address).apply()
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
        val permissionMap = StringBuilder()
        permissionMap.append("Android版本: ${Build.VERSION.SDK_INT}\n")

        getRequiredPermissions().forEach { permission ->
            val status = if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) "已授予" else "未授予"
            permissionMap.append("${permission.substringAfterLast('.')}: $status\n")
        }

        return permissionMap.toString()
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
        }.also { handler.postDelayed(it, 10000) }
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
        // The reset flags and fallback are cleared before any check, so even a rejected request
        // cancels a pending reset fallback.
        factoryResetExclusive = false
        suppressAutomaticReconnectOnce = false
        _factoryResetState.value = FactoryResetState.IDLE
        handler.removeCallbacks(factoryResetDisconnectFallbackRunnable)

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

}
