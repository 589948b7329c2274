/*
 * Builds the root Compose screen for a Bluetooth-connected controller. It collects state flows
 * from SolarControllerViewModel and BluetoothViewModel, wires callbacks between the Bluetooth
 * manager, a DeviceRepository and the solar view model, and draws a top bar, the tab named by
 * currentTab, a bottom bar and stacked overlays. Side effects run in LaunchedEffect blocks keyed
 * on the state they react to. These cover one-time setup, queries while the data tab is open and
 * connected, resets on connection changes, and one-shot snackbar events that are consumed after
 * display. While a BMS or charge-accept alert is pending, a dialog that cannot be dismissed
 * replaces the other dialogs and pages until it is confirmed.
 */
package com.example.ble_demo.ui.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.example.ble_demo.BluetoothViewModel
import com.example.ble_demo.QuickConnectStatus
import com.example.ble_demo.SolarControllerViewModel
import com.example.ble_demo.prepareForPersistentBmsAlert
import com.example.ble_demo.ble.ConnectionState
import com.example.ble_demo.data.DeviceRepository
import com.example.ble_demo.ui.components.HomeTab
import com.example.ble_demo.ui.components.SettingsTab
import com.example.ble_demo.ui.components.SolarBottomNavigation
import com.example.ble_demo.ui.components.SolarTopAppBar
import com.example.ble_demo.ui.components.StringResources
import com.example.ble_demo.ui.dialogs.AlertMessageDialog
import com.example.ble_demo.ui.dialogs.DebugPasswordDialog
import com.example.ble_demo.ui.dialogs.SystemSettingsDialog
import com.example.ble_demo.ui.screens.BatteryTab
import com.example.ble_demo.ui.screens.BluetoothManagerPage
import com.example.ble_demo.ui.screens.DataTab
import com.example.ble_demo.ui.screens.DebugPage
import com.example.ble_demo.ui.screens.InfoTab
import com.example.ble_demo.ui.screens.MeasurementCalibrationPage
import com.example.ble_demo.ui.screens.SystemInfoPage

import kotlinx.coroutines.delay

/**
 * Stateless apart from remembered UI flags. All device state comes from the two view models, and
 * the permission and adapter-enable requests are handed back to the caller through the two
 * lambdas, because the composable cannot launch those system requests itself.
 */
@Composable
fun SolarControllerApp(
    solarViewModel: SolarControllerViewModel,
    bluetoothViewModel: BluetoothViewModel,
    onRequestPermissions: (Array<String>) -> Unit,
    onEnableBluetooth: () -> Unit
) {
    // 收集状态
    val controllerData by solarViewModel.controllerData.collectAsStateWithLifecycle()
    // currentTab is a plain route string; the content switch below handles "home", "battery",
    // "data", "info" and "settings", and the data-tab queries compare against "data".
    val currentTab by solarViewModel.currentTab.collectAsStateWithLifecycle()
    val currentLanguage by solarViewModel.currentLanguage.collectAsStateWithLifecycle()
    val logEvents by solarViewModel.logEvents.collectAsStateWithLifecycle()
    val deviceLogStatus by solarViewModel.deviceLogStatus.collectAsStateWithLifecycle()
    val statistics by solarViewModel.statistics.collectAsStateWithLifecycle()
    
    val showSystemSettings by solarViewModel.showSystemSettings.collectAsStateWithLifecycle()
    val showBluetoothPage by solarViewModel.showBluetoothPage.collectAsStateWithLifecycle()
    val showDebugPage by solarViewModel.showDebugPage.collectAsStateWithLifecycle()
    val showMeasurementCalibrationPage by solarViewModel.showMeasurementCalibrationPage.collectAsStateWithLifecycle()
    val showSystemInfoPage by solarViewModel.showSystemInfoPage.collectAsStateWithLifecycle()
    val batteryTypeDropdownExpandRequestToken by solarViewModel.batteryTypeDropdownExpandRequestToken.collectAsStateWithLifecycle()
    val batteryChargeTargetFocusRequestToken by solarViewModel.batteryChargeTargetFocusRequestToken.collectAsStateWithLifecycle()
    
    val connectionState by bluetoothViewModel.connectionState.collectAsStateWithLifecycle()
    val connectedDeviceAddress by bluetoothViewModel.connectedDeviceAddress.collectAsStateWithLifecycle()
    val discoveredDevices by bluetoothViewModel.discoveredDevices.collectAsStateWithLifecycle()
    val filteredDevices by bluetoothViewModel.filteredDevices.collectAsStateWithLifecycle()
    val receivedData by bluetoothViewModel.receivedData.collectAsStateWithLifecycle()
    val solarData by bluetoothViewModel.solarData.collectAsStateWithLifecycle()
    val quickConnectStatus by bluetoothViewModel.quickConnectStatus.collectAsStateWithLifecycle()
    // A counter rather than a flag: any value above zero means a notice is waiting, and the effect
    // below consumes it after showing it once.
    val factoryResetReconnectNoticeToken by bluetoothViewModel.factoryResetReconnectNoticeToken.collectAsStateWithLifecycle()
    val factoryResetState by bluetoothViewModel.factoryResetState.collectAsStateWithLifecycle()
    val bmsAlertStatus by bluetoothViewModel.bmsAlertStatus.collectAsStateWithLifecycle()
    val chargeAcceptAlertStatus by bluetoothViewModel.chargeAcceptAlertStatus.collectAsStateWithLifecycle()
    // 任一持久告警待确认时，屏蔽其它弹窗和功能页
    val persistentChargeAlertPending = bmsAlertStatus.pending || chargeAcceptAlertStatus.pending
    val equalizationMessage by bluetoothViewModel.equalizationMessage.collectAsStateWithLifecycle()
    val userNotifyEvent by bluetoothViewModel.userNotifyEvent.collectAsStateWithLifecycle()
    val realtimeDataPoints by solarViewModel.realtimeDataPoints.collectAsStateWithLifecycle()
    val capacityMeterData by solarViewModel.capacityMeterData.collectAsStateWithLifecycle()
    val dailyRecords by solarViewModel.dailyRecords.collectAsStateWithLifecycle()
    val monthlyRecords by solarViewModel.monthlyRecords.collectAsStateWithLifecycle()
    val voltHistoryPoints by solarViewModel.voltHistoryPoints.collectAsStateWithLifecycle()
    val statsValidityUiState by solarViewModel.statsValidityUiState.collectAsStateWithLifecycle()
    val supportedVoltages by solarViewModel.supportedVoltagesForUi.collectAsStateWithLifecycle()
    val productCapabilities by solarViewModel.productCapabilities.collectAsStateWithLifecycle()
    val homeDisplayBatteryVoltage by solarViewModel.homeDisplayBatteryVoltage.collectAsStateWithLifecycle()
    val homeDisplaySolarVoltage by solarViewModel.homeDisplaySolarVoltage.collectAsStateWithLifecycle()
    
    // 创建Snackbar状态
    val snackbarHostState = remember { SnackbarHostState() }

    // Remembered without keys, so the repository is built once from the bluetoothManager seen on
    // first composition and kept for the whole lifetime of this composable, even if a different
    // bluetoothViewModel is passed in later.
    val deviceRepository = remember { DeviceRepository(bluetoothViewModel.bluetoothManager) }
    
    // 调试密码弹窗状态
    var showDebugPasswordDialog by remember { mutableStateOf(false) }

    // 请求权限并开启蓝牙
    LaunchedEffect(Unit) {
        // Runs once on first composition. Permissions are checked before the adapter state, and
        // the caller is asked to enable Bluetooth on the same pass if it is also off.
        if (!bluetoothViewModel.hasRequiredPermissions()) {
            onRequestPermissions(bluetoothViewModel.requiredPermissions)
        }
        if (!bluetoothViewModel.isBluetoothEnabled()) {
            onEnableBluetooth()
        }
    }

    // 切到数据页且已连接时查询能量数据
    LaunchedEffect(currentTab, connectionState) {
        // Re-runs whenever either key changes, so the energy query fires both when the user opens
        // the data tab while connected and when a connection completes while the data tab is
        // already showing.
        if (currentTab == "data" && connectionState == ConnectionState.CONNECTED) {
            deviceRepository.queryEnergy()
        }
    }

    // 将 SolarControllerViewModel 关联到 BluetoothManager
    LaunchedEffect(Unit) {
        // Done once so that the Bluetooth manager can push parsed data into the solar view model;
        // the view model itself is passed in and not recreated here.
        bluetoothViewModel.bluetoothManager.setSolarViewModel(solarViewModel)
    }

    // 同步蓝牙数据到主控制器数据
    LaunchedEffect(solarData) {
        // Keyed on the whole solarData value, so every new snapshot from the Bluetooth side is
        // copied into the controller state.
        solarViewModel.syncDataFromBluetooth(solarData)
    }
    
    // 专门同步时间数据
    LaunchedEffect(solarData.deviceTime, solarData.rawDeviceTime, solarData.timeSyncStatus, solarData.timeZone) {
        // Keyed only on the four time fields, so the time sync runs when one of them changes, not
        // on every unrelated solarData update.
        solarViewModel.syncTimeDataFromBluetooth(solarData)
    }
    
    // 管理active_alert弹窗显示状态
    var showAlertDialog by remember { mutableStateOf(false) }
    // These three strings hold the last alert received through onAlertMessage; they are written
    // from the manager callback and cleared again when the dialog is dismissed.
    var currentAlertType by remember { mutableStateOf("") }
    var currentAlertTitle by remember { mutableStateOf("") }
    var currentAlertMessage by remember { mutableStateOf("") }
    // Per-alert acknowledgement flags: "in progress" blocks repeat taps while a confirmation is
    // outstanding, and "failed" switches the button label to retry.
    var bmsAlertAckInProgress by remember { mutableStateOf(false) }
    var bmsAlertAckFailed by remember { mutableStateOf(false) }
    var chargeAcceptAlertAckInProgress by remember { mutableStateOf(false) }
    var chargeAcceptAlertAckFailed by remember { mutableStateOf(false) }

    // BMS alert: when an active_alert arrives, force-close blocking AppBar overlays and show it first
    LaunchedEffect(bmsAlertStatus.pending) {
        // When the alert becomes pending, the locally held debug password dialog is closed here,
        // since it is state owned by this composable. When pending drops, both flags are cleared
        // so the next alert starts with the plain confirm label.
        if (bmsAlertStatus.pending) {
            prepareForPersistentBmsAlert(solarViewModel)
            showDebugPasswordDialog = false
        } else {
            bmsAlertAckInProgress = false
            bmsAlertAckFailed = false
        }
    }
    // Same handling as the BMS alert, with its own flags, so the two alerts never share
    // acknowledgement state.
    LaunchedEffect(chargeAcceptAlertStatus.pending) {
        if (chargeAcceptAlertStatus.pending) {
            prepareForPersistentBmsAlert(solarViewModel)
            showDebugPasswordDialog = false
        } else {
            chargeAcceptAlertAckInProgress = false
            chargeAcceptAlertAckFailed = false
        }
    }

    // 注册DeviceRepository到ViewModel，设置告警消息回调和设备日志命令回调
    LaunchedEffect(Unit) {
        // Registered once. The lambdas capture the remembered state holders, so later invocations
        // from the manager update this composable's state directly.
        solarViewModel.setDeviceRepository(deviceRepository)
        // Alerts whose title equals either of the two strings tested below are dropped and never
        // open the dialog; every other alert overwrites any alert still on screen, because only
        // one set of fields exists.
        bluetoothViewModel.bluetoothManager.onAlertMessage = { alertType, title, message ->
            if (title != "系统过温保护" && title != "温度恢复") {
                currentAlertType = alertType
                currentAlertTitle = title
                currentAlertMessage = message
                showAlertDialog = true
            }
        }
        // 设备日志命令经 BLE 发送
        solarViewModel.sendDeviceLogCommand = { command, callback ->
            bluetoothViewModel.bluetoothManager.sendDeviceLogCommand(command, callback)
        }
        
        // 注册主动系统电压检测回调
        bluetoothViewModel.bluetoothManager.onActiveVoltageDetected = { activeVoltage ->
            solarViewModel.updateActiveSystemVoltage(activeVoltage)
        }
    }

    // 数据页、已连接且时间有效时查询日/月统计
    LaunchedEffect(currentTab, connectionState, statsValidityUiState.isTimeValidForStats()) {
        // The time-validity result is itself a key, so daily and monthly statistics are requested
        // as soon as the device time becomes valid, not only on a tab or connection change.
        if (currentTab == "data" && connectionState == ConnectionState.CONNECTED && statsValidityUiState.isTimeValidForStats()) {
            deviceRepository.queryDaily7()
            deviceRepository.queryMonthly12()
        }
    }

    // 监听连接状态，作为“是否允许读取日志”的全局闸门
    LaunchedEffect(connectionState) {
        // Acts as the gate for log reading: any state other than CONNECTED cancels an ongoing log
        // read and resets the statistics validity and the voltage display filter.
        if (connectionState != ConnectionState.CONNECTED) {
            solarViewModel.cancelDeviceLogRead()
            solarViewModel.resetStatsValidityForConnection()
            solarViewModel.resetVoltageDisplayFilter()
        }
        // On connect, the same resets run before logs are requested, so values from a previous
        // device are not mixed into the new session.
        if (connectionState == ConnectionState.CONNECTED) {
            solarViewModel.resetStatsValidityForConnection()
            solarViewModel.resetVoltageDisplayFilter()
            // If connectionState changes during this one-second wait, LaunchedEffect cancels the
            // coroutine and the log refresh is skipped, so logs are only read after the link has
            // stayed connected for the full second.
            delay(1000)
            solarViewModel.refreshLogsFromDevice()
        }
    }

    // 监听快连状态，显示Snackbar提示
    LaunchedEffect(quickConnectStatus, currentLanguage) {
        // showSnackbar suspends until the message is dismissed or times out; a new status or
        // language cancels this effect and with it the snackbar on screen, so the latest status
        // replaces the previous message.
        when (val status = quickConnectStatus) {
            is QuickConnectStatus.Scanning -> {
                snackbarHostState.showSnackbar(
                    message = "正在扫描设备...",
                    duration = SnackbarDuration.Short
                )
            }

            is QuickConnectStatus.Connecting -> {
                // Keeps the first two colon-separated groups of the address, for example
                // "AA:BB:CC:DD:EE:FF" becomes "AABB", to tell devices apart in a short message.
                val shortId = status.deviceAddress.split(":").take(2).joinToString("")
                snackbarHostState.showSnackbar(
                    message = "正在连接 ${status.deviceName} ($shortId)...",
                    duration = SnackbarDuration.Short
                )
            }

            is QuickConnectStatus.Connected -> {
                val shortId = status.deviceAddress.split(":").take(2).joinToString("")
                snackbarHostState.showSnackbar(
                    message = "已连接 ${status.deviceName} ($shortId)",
                    duration = SnackbarDuration.Short
                )
            }

            is QuickConnectStatus.Failed -> {
                // Only this one reason is treated as a translation key; any other failure reason
                // is shown as the raw text supplied by the view model.
                val reason = if (status.reason == "selectBsmDevice") {
                    StringResources.getString("selectBsmDevice", currentLanguage)
                } else {
                    status.reason
                }
                snackbarHostState.showSnackbar(
                    message = reason,
                    duration = SnackbarDuration.Long
                )
            }

            // Idle shows nothing, but because it is a new key value it still cancels any snackbar
            // left from the previous status.
            QuickConnectStatus.Idle -> {
                // 不需要显示提示
            }
        }
    }

    LaunchedEffect(factoryResetReconnectNoticeToken, currentLanguage) {
        // The notice is consumed only after the long snackbar finishes. A language change while it
        // is showing restarts the effect, and the still-unconsumed token shows the notice again in
        // the new language.
        if (factoryResetReconnectNoticeToken > 0) {
            snackbarHostState.showSnackbar(
                message = StringResources.getString("factoryResetReconnectTip", currentLanguage),
                duration = SnackbarDuration.Long
            )
            bluetoothViewModel.consumeFactoryResetReconnectNotice()
        }
    }

    // 均衡状态提示，显示后消费该消息
    LaunchedEffect(equalizationMessage) {
        // Copied into a local so the smart cast to non-null holds; the message is consumed only
        // after display, so a cancelled display leaves it pending for the next run.
        val msg = equalizationMessage
        if (msg != null) {
            snackbarHostState.showSnackbar(
                message = msg,
                duration = SnackbarDuration.Short
            )
            bluetoothViewModel.consumeEqualizationMessage()
        }
    }

    // 用户通知事件：按 i18n key 显示提示，显示后消费该事件
    LaunchedEffect(userNotifyEvent, currentLanguage) {
        // The event is read as a pair whose second element is a translation key. A null event ends
        // the effect at once, and only "batteryConfigVerified" gets the short duration while all
        // other keys stay up for the long duration.
        val event = userNotifyEvent ?: return@LaunchedEffect
        val i18nKey = event.second
        snackbarHostState.showSnackbar(
            message = StringResources.getString(i18nKey, currentLanguage),
            duration = if (i18nKey == "batteryConfigVerified")
                SnackbarDuration.Short else SnackbarDuration.Long
        )
        bluetoothViewModel.consumeUserNotifyEvent()
    }

    // 主要内容
    // systemBarsPadding() 使内容避开状态栏和导航栏
    Scaffold(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding(),
        snackbarHost = {
            SnackbarHost(hostState = snackbarHostState)
        }
    ) { paddingValues ->
        Box(modifier = Modifier.fillMaxSize()) {
            // Vertical stack of top bar, tab content and bottom navigation; the content Box takes
            // weight 1f, so it fills whatever height the two bars leave.
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // 顶部状态栏
                SolarTopAppBar(
                    "appTitle",
                    languageCode = currentLanguage,
                    onSettingsClick = { solarViewModel.showSystemSettings() },
                    onBluetoothClick = { solarViewModel.showBluetoothPage() },
                    onQuickConnectClick = {
                        if (!bluetoothViewModel.hasRequiredPermissions()) {
                            // The quick-connect button repeats the startup checks in the same
                            // order and reaches quickAutoConnect only when both pass, so one tap
                            // fixes at most one missing precondition.
                            onRequestPermissions(bluetoothViewModel.requiredPermissions)
                        } else if (!bluetoothViewModel.isBluetoothEnabled()) {
                            onEnableBluetooth()
                        } else {
                            bluetoothViewModel.quickAutoConnect()
                        }
                    },
                    connectionState = connectionState,
                    isQuickConnectScanning = quickConnectStatus is QuickConnectStatus.Scanning || quickConnectStatus is QuickConnectStatus.Connecting
                )

                // 内容区域
                Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
                    // An unrecognised route string matches no branch and leaves the content area
                    // empty, while the top and bottom bars still render.
                    when (currentTab) {
                        "home" -> {
                            // Receives the display voltages from the view model rather than
                            // reading them from solarData, so the home screen shows the values
                            // that pass through the view model's voltage display filter.
                            HomeTab(
                                controllerData = controllerData,
                                solarData = solarData,
                                connectionState = connectionState,
                                languageCode = currentLanguage,
                                batteryVoltage = homeDisplayBatteryVoltage,
                                solarVoltage = homeDisplaySolarVoltage,
                                onRefreshData = {
                                    bluetoothViewModel.refreshData()
                                },
                                modifier = Modifier.fillMaxSize()
                            )
                        }

                        "battery" -> {
                            // Key-record commands take a callback so the tab can react to the
                            // device's reply, while plain commands are sent without waiting for
                            // one.
                            BatteryTab(
                                solarData = solarData,
                                isConnected = connectionState == ConnectionState.CONNECTED,
                                deviceAddress = connectedDeviceAddress,
                                batteryVoltageDisplay = homeDisplayBatteryVoltage,
                                languageCode = currentLanguage,
                                onSendCommand = { command: String ->
                                    bluetoothViewModel.sendCommand(command)
                                },
                                onSendKeyRecordCommand = { command, callback ->
                                    bluetoothViewModel.sendKeyRecordCommand(command, callback)
                                }
                            )
                        }

                        "data" -> {
                            // Every refresh, clear and force action goes straight to the shared
                            // DeviceRepository, the same instance used by the automatic queries
                            // above.
                            DataTab(
                                realtimeDataPoints = realtimeDataPoints,
                                capacityMeterData = capacityMeterData,
                                statsValidityUiState = statsValidityUiState,
                                dailyRecords = dailyRecords,
                                monthlyRecords = monthlyRecords,
                                voltHistoryPoints = voltHistoryPoints,
                                languageCode = currentLanguage,
                                onRefreshEnergy = { deviceRepository.queryEnergy() },
                                onRefreshDaily = { deviceRepository.queryDaily7() },
                                onRefreshMonthly = { deviceRepository.queryMonthly12() },
                                onRefreshVoltHistory = { deviceRepository.queryVolt48H() },
                                onClearStats = { deviceRepository.clearStatistics() },
                                onClearVoltHistory = { deviceRepository.clearVolt48H() },
                                // 强制生成整点快照 / 立即归档当日数据
                                onForceHourly = { deviceRepository.triggerHourlySnapshot() },
                                onForceDaily  = { deviceRepository.triggerDailyArchive() },
                                modifier = Modifier.fillMaxSize()
                            )
                        }

                        "info" -> {
                            // Clearing and refreshing logs go through the solar view model, which
                            // owns the log state; raw commands go through the Bluetooth view
                            // model.
                            InfoTab(
                                controllerData = controllerData,
                                solarData = solarData,
                                isConnected = connectionState == ConnectionState.CONNECTED,
                                languageCode = currentLanguage,
                                logEvents = logEvents,
                                deviceLogStatus = deviceLogStatus,
                                statistics = statistics,
                                onClearLogs = {
                                    solarViewModel.clearLogs()
                                },
                                onRefreshDeviceLog = {
                                    solarViewModel.refreshLogsFromDevice()
                                },
                                onSendCommand = { command: String ->
                                    bluetoothViewModel.sendCommand(command)
                                },
                                modifier = Modifier.fillMaxSize()
                            )
                        }

                        "settings" -> {
                            // Receives only the language; the settings tab's other state is not
                            // passed from here.
                            SettingsTab(
                                languageCode = currentLanguage,
                                modifier = Modifier.fillMaxSize()
                            )
                        }
                    }
                }

                // 底部导航栏
                SolarBottomNavigation(
                    currentRoute = currentTab,
                    languageCode = currentLanguage,
                    onTabSelected = { tab: String ->
                        solarViewModel.setCurrentTab(tab)
                    }
                )
            }

            // 系统设置弹窗
            if (showSystemSettings) {
                // Every navigation action hides the settings dialog before opening its target, so
                // the dialog and the page it leads to are never shown together.
                SystemSettingsDialog(
                    languageCode = currentLanguage,
                    onLanguageChange = { solarViewModel.setLanguage(it) },
                    onClose = { solarViewModel.hideSystemSettings() },
                    onDebugClick = {
                        solarViewModel.hideSystemSettings()
                        showDebugPasswordDialog = true
                    },
                    onMeasurementCalibrationClick = {
                        solarViewModel.hideSystemSettings()
                        solarViewModel.showMeasurementCalibrationPage()
                    },
                    onSystemInfoClick = {
                        solarViewModel.hideSystemSettings()
                        solarViewModel.showSystemInfoPage()
                    }
                )
            }

            // 告警消息弹窗（由 BluetoothManager.onAlertMessage 触发）
            if (showAlertDialog && !persistentChargeAlertPending) {
                 // While a persistent alert is pending this dialog is not composed, but
                 // showAlertDialog stays true, so the withheld alert appears once the persistent
                 // alert clears.
                 AlertMessageDialog(
                     messageType = currentAlertType,
                     title = currentAlertTitle,
                     message = currentAlertMessage,
                     onDismiss = {
                         showAlertDialog = false
                         currentAlertType = ""
                         currentAlertTitle = ""
                         currentAlertMessage = ""
                     }
                 )
            }

            // The BMS alert is checked first and so wins when both alerts are pending. The empty
            // dismiss handler means back presses and outside taps do nothing; only the confirm
            // button can end it.
            if (bmsAlertStatus.pending) {
                AlertDialog(
                    onDismissRequest = { },
                    title = {
                        Text(
                            text = StringResources.getString("batteryBmsAlarm", currentLanguage),
                            fontSize = 16.sp
                        )
                    },
                    text = {
                        Column {
                            // The alert body is formatted from the alert carried in
                            // bmsAlertStatus, then followed by the fixed text asking the user to
                            // confirm.
                            Text(
                                text = BmsAlertPresentation.formatActiveAlert(bmsAlertStatus.alert),
                                fontSize = 12.sp,
                                lineHeight = 16.sp
                            )
                            Text(
                                text = StringResources.getString("bmsAlertMustConfirm", currentLanguage),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    },
                    confirmButton = {
                        Button(
                            onClick = {
                                if (!bmsAlertAckInProgress) {
                                    // The flags are set before the request starts, so the button
                                    // is disabled and labelled as confirming until the callback
                                    // reports the outcome.
                                    bmsAlertAckInProgress = true
                                    bmsAlertAckFailed = false
                                    solarViewModel.acknowledgeBmsAlert(bluetoothViewModel) { ok ->
                                        bmsAlertAckInProgress = false
                                        // A false result leaves the dialog open with a retry
                                        // label. On success, the dialog only goes away once
                                        // bmsAlertStatus.pending turns false, which also resets
                                        // these flags.
                                        bmsAlertAckFailed = !ok
                                    }
                                }
                            },
                            enabled = !bmsAlertAckInProgress,
                            shape = RectangleShape,
                            modifier = Modifier.heightIn(min = 36.dp),
                            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp)
                        ) {
                            Text(
                                text = StringResources.getString(
                                    when {
                                        // Label priority: an outstanding confirmation shows
                                        // confirming, a failed one shows retry, and anything else
                                        // shows confirm.
                                        bmsAlertAckInProgress -> "confirmingText"
                                        bmsAlertAckFailed -> "retryText"
                                        else -> "confirmText"
                                    },
                                    currentLanguage
                                ),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                )
            } else if (!bmsAlertStatus.pending && chargeAcceptAlertStatus.pending) {
                // Shown only when no BMS alert is pending, so at most one persistent dialog is on
                // screen; once a BMS alert is confirmed, a queued charge-accept alert appears
                // next.
                AlertDialog(
                    onDismissRequest = { },
                    title = {
                        Text(
                            text = StringResources.getString("chargeAcceptProtectionTitle", currentLanguage),
                            fontSize = 16.sp
                        )
                    },
                    text = {
                        Column {
                            Text(
                                text = StringResources.getString("chargeAcceptProtectionMessage", currentLanguage),
                                fontSize = 12.sp,
                                lineHeight = 20.sp
                            )
                            Text(
                                text = StringResources.getString("chargeAcceptWaitingRelease", currentLanguage),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    },
                    confirmButton = {
                        Button(
                            onClick = {
                                if (!chargeAcceptAlertAckInProgress) {
                                    chargeAcceptAlertAckInProgress = true
                                    chargeAcceptAlertAckFailed = false
                                    // Same confirmation flow as the BMS alert, with its own flags.
                                    // Success is visible only when chargeAcceptAlertStatus.pending
                                    // clears.
                                    solarViewModel.acknowledgeChargeAcceptAlert(bluetoothViewModel) { ok ->
                                        chargeAcceptAlertAckInProgress = false
                                        chargeAcceptAlertAckFailed = !ok
                                    }
                                }
                            },
                            enabled = !chargeAcceptAlertAckInProgress,
                            shape = RectangleShape,
                            modifier = Modifier.heightIn(min = 36.dp),
                            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp)
                        ) {
                            Text(
                                text = StringResources.getString(
                                    when {
                                        chargeAcceptAlertAckInProgress -> "confirmingText"
                                        chargeAcceptAlertAckFailed -> "retryText"
                                        else -> "confirmText"
                                    },
                                    currentLanguage
                                ),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                )
            }

            // 蓝牙管理页
            if (showBluetoothPage && !persistentChargeAlertPending) {
                // This page and the ones after it are not composed while a persistent alert awaits
                // confirmation; whether each returns afterwards depends on its own show flag.
                BluetoothManagerPage(
                    bluetoothViewModel = bluetoothViewModel,
                    solarViewModel = solarViewModel,
                    languageCode = currentLanguage,
                    onClose = { solarViewModel.hideBluetoothPage() }
                )
            }

            // 调试密码弹窗
            if (showDebugPasswordDialog && !persistentChargeAlertPending) {
                // Password dialog state lives in this composable, not in the view model; a correct
                // password closes it and opens the debug page through the view model.
                DebugPasswordDialog(
                    languageCode = currentLanguage,
                    onClose = { showDebugPasswordDialog = false },
                    onPasswordCorrect = {
                        showDebugPasswordDialog = false
                        solarViewModel.showDebugPage()
                    }
                )
            }

            // 调试页
            if (showDebugPage && !persistentChargeAlertPending) {
                DebugPage(
                    bluetoothViewModel = bluetoothViewModel,
                    solarViewModel = solarViewModel,
                    languageCode = currentLanguage,
                    onClose = { solarViewModel.hideDebugPage() }
                )
            }

            // 测量&校准页面
            if (showMeasurementCalibrationPage && !persistentChargeAlertPending) {
                MeasurementCalibrationPage(
                    bluetoothViewModel = bluetoothViewModel,
                    languageCode = currentLanguage,
                    onClose = { solarViewModel.hideMeasurementCalibrationPage() }
                )
            }

            // 系统信息页面
            if (showSystemInfoPage && !persistentChargeAlertPending) {
                // Device info comes from controllerData rather than solarData, and the
                // factory-reset state is passed in so the page can show reset progress.
                SystemInfoPage(
                    deviceInfo = controllerData.deviceInfo,
                    productCapabilities = productCapabilities,
                    languageCode = currentLanguage,
                    onClose = {
                        solarViewModel.hideSystemInfoPage()
                    },
                    onRequestVersionInfo = {
                        bluetoothViewModel.requestVersionInfo()
                    },
                    isConnected = connectionState == ConnectionState.CONNECTED,
                    factoryResetState = factoryResetState,
                    onFactoryReset = {
                        bluetoothViewModel.factoryReset()
                    }
                )
            }
        }
    }
}
