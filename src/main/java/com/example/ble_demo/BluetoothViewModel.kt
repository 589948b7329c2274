/*
 * Wraps a BluetoothManager for the UI. Most of the manager's state flows are passed straight
 * through, while a few events from the manager and its protocol parser become this class's own
 * flows through callbacks assigned in init. The BMS alert and the charge-accept alert each allow
 * one pending acknowledgement, which ends on the parser's reply, a 5-second timeout or a
 * disconnect, whichever comes first. A quick-connect coroutine scans, picks a device, connects and
 * reports its progress through quickConnectStatus, then returns the status to Idle after a
 * 2-second hold. Most other methods forward directly to the manager, some inside viewModelScope.
 */
package com.example.ble_demo

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.ble_demo.ble.BleConstants
import com.example.ble_demo.ble.BleDevice
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.ble.BmsAlertStatus
import com.example.ble_demo.ble.ChargeAcceptAlertStatus
import com.example.ble_demo.ble.ConnectionState
import com.example.ble_demo.ble.FilteredDeviceList
import com.example.ble_demo.ble.PwmScanState
import com.example.ble_demo.model.BatteryConfig
import com.example.ble_demo.model.BatteryWriteOutcome
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class BluetoothViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Created with the application and kept for the ViewModel's whole life; onCleared disconnects
     * it.
     */
    val bluetoothManager = BluetoothManager(application)
    /**
     * A non-null callback marks a BMS alert acknowledgement as in flight. The timeout job, the
     * parser's ack result and the disconnect branch in init each clear both fields, so the
     * callback runs at most once.
     */
    private var bmsAlertAckTimeoutJob: Job? = null
    private var bmsAlertAckCallback: ((Boolean, String) -> Unit)? = null
    /**
     * Same pairing for charge-accept alert acknowledgements, kept apart so both acknowledgements
     * can be pending at the same time.
     */
    private var chargeAcceptAlertAckTimeoutJob: Job? = null
    private var chargeAcceptAlertAckCallback: ((Boolean, String) -> Unit)? = null

    // 暴露状态流
    val connectionState: StateFlow<ConnectionState> = bluetoothManager.connectionState
    /**
     * These are the manager's own flow instances, exposed unchanged, so collectors see exactly the
     * manager's values.
     */
    val discoveredDevices: StateFlow<List<BleDevice>> = bluetoothManager.discoveredDevices
    val connectedDeviceName: StateFlow<String> = bluetoothManager.connectedDeviceName
    val connectedDeviceAddress: StateFlow<String> = bluetoothManager.connectedDeviceAddress
    val receivedData: StateFlow<List<String>> = bluetoothManager.receivedData
    val asciiData: StateFlow<List<String>> = bluetoothManager.asciiData
    val logMessages: StateFlow<List<String>> = bluetoothManager.logMessages
    val solarData: StateFlow<BluetoothSolarData> = bluetoothManager.solarData
    val pwmScanState: StateFlow<PwmScanState> = bluetoothManager.pwmScanState
    val isProtocolRecordPaused: StateFlow<Boolean> = bluetoothManager.isProtocolRecordPaused
    val autoSyncTimeOnConnect: StateFlow<Boolean> = bluetoothManager.autoSyncTimeOnConnect
    val factoryResetState: StateFlow<FactoryResetState?> = bluetoothManager.factoryResetState
    /**
     * Set only by the parser's alert-status callback, and reset to a default BmsAlertStatus when
     * an acknowledgement succeeds.
     */
    private val _bmsAlertStatus = MutableStateFlow(BmsAlertStatus())
    val bmsAlertStatus: StateFlow<BmsAlertStatus> = _bmsAlertStatus
    private val _chargeAcceptAlertStatus = MutableStateFlow(ChargeAcceptAlertStatus())
    val chargeAcceptAlertStatus: StateFlow<ChargeAcceptAlertStatus> = _chargeAcceptAlertStatus

    // 目标设备名称（用于筛选）
    private val _targetDeviceName = MutableStateFlow(BleConstants.TARGET_DEVICE_PREFIX)
    /**
     * Starts as "BSM" and acts as an extra substring filter, ignoring case, on top of
     * BleConstants.isTargetDeviceName.
     */
    val targetDeviceName: StateFlow<String> = _targetDeviceName

    // 是否显示其他设备
    private val _showOtherDevices = MutableStateFlow(false)
    /**
     * filteredDevices puts a device in targetDevices only if its name contains the target name and
     * also passes isTargetDeviceName. otherDevices holds the devices that fail isTargetDeviceName.
     * Each list is sorted strongest RSSI first, and totalCount counts every discovered device. The
     * combined flow keeps running for 5 seconds after its last collector leaves.
     */
    val showOtherDevices: StateFlow<Boolean> = _showOtherDevices

    private var quickConnectJob: kotlinx.coroutines.Job? = null
    /**
     * Internal so other code in the module can set the status; only the read-only view is public.
     */
    internal val _quickConnectStatus = MutableStateFlow<QuickConnectStatus>(QuickConnectStatus.Idle)
    val quickConnectStatus: StateFlow<QuickConnectStatus> = _quickConnectStatus
    /**
     * A counter rather than a flag, because a StateFlow ignores an assignment equal to its current
     * value. Each completed reset bumps the count, and consuming the notice sets it back to 0.
     */
    private val _factoryResetReconnectNoticeToken = MutableStateFlow(0)
    val factoryResetReconnectNoticeToken: StateFlow<Int> = _factoryResetReconnectNoticeToken
    private val _equalizationMessage = MutableStateFlow<String?>(null)
    val equalizationMessage: StateFlow<String?> = _equalizationMessage
    /**
     * Pairs an ever-increasing token with the message key, so the same key reported twice still
     * gives a new value, e.g. (1, k) then (2, k). Null means nothing is pending.
     */
    private val _userNotifyEvent = MutableStateFlow<Pair<Int, String>?>(null)
    val userNotifyEvent: StateFlow<Pair<Int, String>?> = _userNotifyEvent
    private var userNotifyToken = 0

    // 过滤后的设备列表
    val filteredDevices: StateFlow<FilteredDeviceList> = combine(
        discoveredDevices,
        _targetDeviceName,
        _showOtherDevices
    ) { devices, targetName, showOther ->
        FilteredDeviceList(
            targetDevices = devices
                .filter { it.name.contains(targetName, ignoreCase = true) && BleConstants.isTargetDeviceName(it.name) }
                .sortedByDescending { it.rssi },
            otherDevices = devices
                .filter { !BleConstants.isTargetDeviceName(it.name) }
                .sortedByDescending { it.rssi },
            showOtherDevices = showOther,
            totalDevicesCount = devices.size
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = FilteredDeviceList(emptyList(), emptyList(), false, 0)
    )

    /**
     * Each handler assigned here replaces whatever the manager or parser held before, and runs
     * whenever those objects invoke it.
     */
    init {
        // Any connection hint from the manager appears as a quick-connect failure carrying its
        // reason.
        bluetoothManager.onConnectionHint = { reason ->
            _quickConnectStatus.value = QuickConnectStatus.Failed(reason)
        }
        bluetoothManager.onFactoryResetCompleted = {
            _factoryResetReconnectNoticeToken.value += 1
        }
        bluetoothManager.onUserNotifyMessageKey = { key ->
            userNotifyToken += 1
            _userNotifyEvent.value = userNotifyToken to key
        }
        bluetoothManager.setEqualizationResultCallback { _, message ->
            _equalizationMessage.value = message
        }
        // Stores the latest pending flag and voltages reported by the parser as a new
        // BmsAlertStatus.
        bluetoothManager.protocolParser.onBmsAlertStatus = { pending, targetVoltage, tripVoltage ->
            _bmsAlertStatus.value = BmsAlertStatus(pending, targetVoltage, tripVoltage)
        }
        // The timeout is cancelled first so it cannot report response_timeout after a real reply
        // has arrived. On success the shown alert is also cleared. The waiting caller is told once
        // and then forgotten.
        bluetoothManager.protocolParser.onBmsAlertAckResult = { success, message ->
            bmsAlertAckTimeoutJob?.cancel()
            bmsAlertAckTimeoutJob = null
            if (success) {
                _bmsAlertStatus.value = BmsAlertStatus()
            }
            bmsAlertAckCallback?.invoke(success, message)
            bmsAlertAckCallback = null
        }
        bluetoothManager.protocolParser.onChargeAcceptAlertStatus = { status ->
            _chargeAcceptAlertStatus.value = status
        }
        // Mirrors the BMS handler above for the charge-accept alert.
        bluetoothManager.protocolParser.onChargeAcceptAlertAckResult = { success, message ->
            chargeAcceptAlertAckTimeoutJob?.cancel()
            chargeAcceptAlertAckTimeoutJob = null
            if (success) {
                _chargeAcceptAlertStatus.value = ChargeAcceptAlertStatus()
            }
            chargeAcceptAlertAckCallback?.invoke(success, message)
            chargeAcceptAlertAckCallback = null
        }
        viewModelScope.launch {
            // collectLatest cancels the previous block whenever the state changes. If the link
            // drops within the 1500 ms wait, that wait is abandoned and no query is sent.
            connectionState.collectLatest { state ->
                if (state != ConnectionState.CONNECTED) {
                    // Leaving CONNECTED fails any pending acknowledgement at once with
                    // "disconnected", instead of leaving it to wait for its timeout.
                    bmsAlertAckTimeoutJob?.cancel()
                    bmsAlertAckTimeoutJob = null
                    bmsAlertAckCallback?.invoke(false, "disconnected")
                    bmsAlertAckCallback = null
                    chargeAcceptAlertAckTimeoutJob?.cancel()
                    chargeAcceptAlertAckTimeoutJob = null
                    chargeAcceptAlertAckCallback?.invoke(false, "disconnected")
                    chargeAcceptAlertAckCallback = null
                } else {
                    // On every new connection, both alerts are queried after a short settle delay,
                    // so both alert flows are refreshed from the device.
                    delay(1500)
                    bluetoothManager.sendCommand("\$QUERY,BMS_ALERT")
                    bluetoothManager.sendCommand("\$QUERY,CHARGE_ACCEPT_ALERT")
                }
            }
        }
    }

    // 蓝牙状态
    fun isBluetoothEnabled(): Boolean = bluetoothManager.isBluetoothEnabled()
    
    // 权限相关
    fun hasRequiredPermissions(): Boolean = bluetoothManager.hasRequiredPermissions()
    fun getRequiredPermissions(): Array<String> = bluetoothManager.getRequiredPermissions()
    fun checkPermissionStatus(): String = bluetoothManager.checkPermissionStatus()
    
    // 扫描操作
    fun startScan() {
        // Clears any quick-connect status to Idle before a manual scan, so an old failure message
        // does not linger.
        viewModelScope.launch {
            _quickConnectStatus.value = QuickConnectStatus.Idle
            bluetoothManager.startScan()
        }
    }

    fun stopScan() {
        bluetoothManager.stopScan()
    }

    fun connectToDevice(device: BleDevice) {
        viewModelScope.launch {
            // Connects only to names accepted by BleConstants.isTargetDeviceName. Any other device
            // shows a selectBsmDevice failure for 2 seconds, then the status goes back to Idle.
            if (BleConstants.isTargetDeviceName(device.name)) {
                _quickConnectStatus.value = QuickConnectStatus.Idle
                bluetoothManager.connectToDevice(device)
            } else {
                _quickConnectStatus.value = QuickConnectStatus.Failed("selectBsmDevice")
                delay(2000)
                _quickConnectStatus.value = QuickConnectStatus.Idle
            }
        }
    }

    fun disconnect() {
        bluetoothManager.disconnect()
    }

    // 发送命令
    fun sendKeyRecordCommand(command: String, callback: (String?, Boolean) -> Unit) {
        bluetoothManager.sendKeyRecordCommand(command, callback)
    }

    fun sendLineResistanceCommand(command: String, callback: (String?, Boolean) -> Unit) {
        bluetoothManager.sendLineResistanceCommand(command, callback)
    }

    /**
     * Launched in viewModelScope so this call returns at once; the send runs on that scope.
     */
    fun sendCommand(command: String) {
        viewModelScope.launch {
            bluetoothManager.sendCommand(command)
        }
    }

    /**
     * Only one BMS acknowledgement may be pending. A second call is answered immediately with
     * ack_in_progress and sends nothing.
     */
    fun acknowledgeBmsAlert(onResult: (Boolean, String) -> Unit) {
        if (bmsAlertAckCallback != null) {
            onResult(false, "ack_in_progress")
            return
        }
        // The callback is stored before the command goes out, so a reply that arrives quickly
        // still finds it.
        bmsAlertAckCallback = onResult
        bluetoothManager.sendCommand("\$CFG,BMS_ALERT_ACK")
        // If no reply has taken the callback after 5000 ms, this job takes it and invokes it with
        // response_timeout. If a reply or a disconnect has already cleared it, the job returns
        // without calling anything.
        bmsAlertAckTimeoutJob = viewModelScope.launch {
            delay(5000)
            val callback = bmsAlertAckCallback ?: return@launch
            bmsAlertAckCallback = null
            callback(false, "response_timeout")
        }
    }

    /**
     * Same flow as acknowledgeBmsAlert, with its own callback and timeout, for the charge-accept
     * alert.
     */
    fun acknowledgeChargeAcceptAlert(onResult: (Boolean, String) -> Unit) {
        if (chargeAcceptAlertAckCallback != null) {
            onResult(false, "ack_in_progress")
            return
        }
        chargeAcceptAlertAckCallback = onResult
        bluetoothManager.sendCommand("\$CFG,CHARGE_ACCEPT_ALERT_ACK")
        chargeAcceptAlertAckTimeoutJob = viewModelScope.launch {
            delay(5000)
            val callback = chargeAcceptAlertAckCallback ?: return@launch
            chargeAcceptAlertAckCallback = null
            callback(false, "response_timeout")
        }
    }

    fun factoryReset() {
        bluetoothManager.factoryReset()
    }

    fun readBatteryConfiguration(onResult: ((Boolean, String) -> Unit)? = null) {
        bluetoothManager.readBatteryConfiguration(onResult)
    }

    fun writeBatteryConfiguration(config: BatteryConfig, onResult: ((BatteryWriteOutcome, String) -> Unit)? = null) {
        bluetoothManager.writeBatteryConfiguration(config, onResult)
    }

    fun clearLogs() {
        bluetoothManager.clearLogs()
    }

    fun toggleProtocolRecordPause() {
        bluetoothManager.toggleProtocolRecordPause()
    }

    fun refreshData() {
        bluetoothManager.refreshData()
    }

    fun testFrameLength(length: Int, onResult: (Boolean, Int, Int, Long) -> Unit) {
        bluetoothManager.testFrameLength(length, onResult)
    }

    fun readAdc5(onResult: (String) -> Unit) {
        bluetoothManager.readAdc5(onResult)
    }

    fun readCalXy10(onResult: (String) -> Unit) {
        bluetoothManager.readCalXy10(onResult)
    }

    fun setFixedPwm(dutyPercent: Float) {
        bluetoothManager.setFixedPwm(dutyPercent)
    }

    fun clearFixedPwm() {
        bluetoothManager.clearFixedPwm()
    }

    fun startEqualization() {
        bluetoothManager.startEqualization()
    }

    fun stopEqualization() {
        bluetoothManager.stopEqualization()
    }

    /**
     * Sends through the manager's ASCII command path rather than sendCommand.
     */
    fun requestVersionInfo() {
        viewModelScope.launch {
            bluetoothManager.sendAsciiCommand("\$GET,VERSION")
        }
    }

    // 设置相关

    fun toggleOtherDevices() {
        // Inverts the same flow as toggleShowOtherDevices, so two calls restore the original
        // value.
        _showOtherDevices.value = !_showOtherDevices.value
    }

    fun getChargeStateDescription(state: String): String {
        return bluetoothManager.getChargeStateDescription(state)
    }

    fun getBatteryTypeDescription(type: Int): String {
        return bluetoothManager.getBatteryTypeDescription(type)
    }

    fun simulateProtocolData() {
        bluetoothManager.simulateProtocolData()
    }

    fun setAutoSyncTimeOnConnect(enabled: Boolean) {
        bluetoothManager.setAutoSyncTimeOnConnect(enabled)
    }

    fun updateTargetDeviceName(name: String) {
        // Any new name recomputes filteredDevices for active collectors.
        _targetDeviceName.value = name
    }

    fun toggleShowOtherDevices() {
        _showOtherDevices.value = !_showOtherDevices.value
    }

    fun setShowOtherDevices(show: Boolean) {
        _showOtherDevices.value = show
    }

    fun consumeFactoryResetReconnectNotice() {
        // Setting 0 marks the notice as handled; the next completed reset raises it to 1 again.
        _factoryResetReconnectNoticeToken.value = 0
    }

    fun consumeEqualizationMessage() {
        // Null tells observers there is no equalization message left to show.
        _equalizationMessage.value = null
    }

    fun consumeUserNotifyEvent() {
        // Null clears the pending event; the token counter is not reset, so later events keep
        // getting new values.
        _userNotifyEvent.value = null
    }

    /**
     * 一键连接 BSM 设备
     * 逻辑：扫描所有 BSM 设备，优先连接上次连接的设备，否则连接信号最强的 BSM 设备
     */
    fun quickAutoConnect() {
        // 如果已经在连接中或已连接，不重复操作
        if (connectionState.value == ConnectionState.CONNECTING ||
            connectionState.value == ConnectionState.CONNECTED) {
            // Refuses to start while connecting or connected. This failure is not reset to Idle
            // here, so it stays until another action sets the status.
            _quickConnectStatus.value = QuickConnectStatus.Failed("设备已连接或正在连接中")
            return
        }

        // 取消之前的任务
        quickConnectJob?.cancel()

        // Any earlier quick-connect run has just been cancelled, so only one loop drives
        // quickConnectStatus at a time.
        quickConnectJob = viewModelScope.launch {
            try {
                // 1. 更新状态，获取上次连接的设备地址
                _quickConnectStatus.value = QuickConnectStatus.Scanning
                // Read once before scanning, so the preference uses the device connected last
                // before this run.
                val lastAddress = bluetoothManager.getLastConnectedAddress()

                // 2. 开始扫描
                bluetoothManager.startScan(false)

                // 3. 等待扫描结果（最多10秒或找到设备）
                var scanTime = 0L
                var targetDevice: BleDevice? = null

                // Polls every 500 ms for at most 10000 ms, which is 20 checks, and stops early
                // once a device is chosen.
                while (scanTime < BleConstants.SCAN_PERIOD && targetDevice == null) {
                    delay(500)
                    scanTime += 500

                    // 从完整的扫描设备列表中查找
                    val allDevices = discoveredDevices.value
                    if (allDevices.isNotEmpty()) {
                        // 优先查找上次连接的设备
                        if (lastAddress != null) {
                            // The last-connected device is preferred only if it shows up in the
                            // same poll. Otherwise, if any other target device is already visible,
                            // the strongest one is taken in that poll.
                            targetDevice = allDevices.find { device ->
                                device.address == lastAddress && BleConstants.isTargetDeviceName(device.name)
                            }
                            if (targetDevice != null) break
                        }

                        // 如果没有上次连接的设备，找信号最强的 BSM 设备
                        val bsmDevices = allDevices.filter { device ->
                            BleConstants.isTargetDeviceName(device.name)
                        }
                        if (bsmDevices.isNotEmpty()) {
                            // The strongest signal wins: an RSSI of -55 beats -70 because it is
                            // the larger value.
                            targetDevice = bsmDevices.maxByOrNull { it.rssi }
                            break
                        }
                    }
                }

                // 4. 停止扫描
                bluetoothManager.stopScan()

                // 5. 如果找到设备，连接；否则提示
                if (targetDevice != null) {
                    _quickConnectStatus.value = QuickConnectStatus.Connecting(
                        targetDevice.name,
                        targetDevice.address
                    )

                    bluetoothManager.connectToDevice(targetDevice)

                    // 监听连接状态
                    var connectTime = 0L
                    // Waits up to 45000 ms, in 90 checks of 500 ms. CONNECTING keeps waiting;
                    // CONNECTED or DISCONNECTED ends the wait after a 2-second status hold.
                    while (connectTime < 45000L) {
                        delay(500)
                        connectTime += 500

                        when (connectionState.value) {
                            ConnectionState.CONNECTED -> {
                                _quickConnectStatus.value = QuickConnectStatus.Connected(
                                    targetDevice.name,
                                    targetDevice.address
                                )
                                delay(2000)
                                _quickConnectStatus.value = QuickConnectStatus.Idle
                                return@launch
                            }
                            ConnectionState.DISCONNECTED -> {
                                _quickConnectStatus.value = QuickConnectStatus.Failed(
                                    "bsmConnectFailed"
                                )
                                delay(2000)
                                _quickConnectStatus.value = QuickConnectStatus.Idle
                                return@launch
                            }
                            else -> {
                                // CONNECTING 状态，继续等待
                            }
                        }
                    }

                    // 超时处理
                    _quickConnectStatus.value = QuickConnectStatus.Failed(
                        "bsmConnectFailed"
                    )
                } else {
                    // If no target device is found within the scan window, it reports
                    // bsmScanEmpty. The shared 2-second hold below then returns the status to
                    // Idle.
                    _quickConnectStatus.value = QuickConnectStatus.Failed("bsmScanEmpty")
                }

                // 最后清理状态
                delay(2000)
                _quickConnectStatus.value = QuickConnectStatus.Idle

            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // 异常处理
                bluetoothManager.stopScan()
                // Any other exception stops the scan and shows the exception's message for 2 seconds
                // before the status returns to Idle.
                _quickConnectStatus.value = QuickConnectStatus.Failed("错误: ${e.message}")
                delay(2000)
                _quickConnectStatus.value = QuickConnectStatus.Idle
            }
        }
    }

    /**
     * Stops the quick-connect run and drops the link when the ViewModel goes away. The framework
     * also cancels viewModelScope at this point.
     */
    override fun onCleared() {
        super.onCleared()
        quickConnectJob?.cancel()
        bluetoothManager.disconnect()
    }

}
