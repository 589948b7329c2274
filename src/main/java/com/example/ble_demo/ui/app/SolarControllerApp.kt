/*
 * Builds the controller app's top-level Compose screen. It collects state from the two view
 * models, then uses LaunchedEffect blocks keyed on tab, connection, alert and notice values to
 * query the repository, copy Bluetooth data into the solar view model and show snackbars. It
 * renders a Scaffold with the top bar, the selected tab's content and the bottom navigation, and
 * draws dialogs and full-screen pages after that content in the same Box. State lives either in
 * the view models, such as the tab and page flags, or in remembered local variables that last only
 * as long as this composable, such as the alert text and the acknowledge flags. While a BMS or
 * charge-accept alert is pending, an undismissable dialog is shown and most other overlays are
 * withheld.
 */
package com.example.ble_demo.ui.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ble_demo.BluetoothViewModel
import com.example.ble_demo.QuickConnectStatus
import com.example.ble_demo.SolarControllerViewModel
import com.example.ble_demo.data.DeviceRepository
import com.example.ble_demo.ble.BmsAlertStatus
import com.example.ble_demo.ble.ConnectionState
import com.example.ble_demo.prepareForPersistentBmsAlert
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
 * 光伏充电控制器主界面
 * 整合所有组件，管理页面状态和交互逻辑
 *
 * 拆分后的结构：
 * - SolarControllerApp: 主容器，管理状态和ViewModel
 * - SolarTopAppBar: 顶部栏组件
 * - SolarBottomNavigation: 底部导航组件
 * - HomeTab, BatteryTab, DataTab, InfoTab, SettingsTab: 各个Tab页面
 * - SystemSettingsDialog, AlertMessageDialog, DebugPasswordDialog: 对话框组件
 * - SystemInfoPage, DebugPage, MeasurementCalibrationPage, BluetoothManagerPage: 页面级组件
 */
@Composable
fun SolarControllerApp(
    solarViewModel: SolarControllerViewModel,
    bluetoothViewModel: BluetoothViewModel
) {
    // 从SolarControllerViewModel获取控制器与界面状态
    val controllerData by solarViewModel.controllerData.collectAsStateWithLifecycle()
    // Each `by` delegate reads the flow's latest value and recomposes this function when it
    // changes; collection pauses while the lifecycle is below STARTED.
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

    // 从BluetoothViewModel获取蓝牙相关数据
    val connectionState by bluetoothViewModel.connectionState.collectAsStateWithLifecycle()
    val connectedDeviceAddress by bluetoothViewModel.connectedDeviceAddress.collectAsStateWithLifecycle()
    val discoveredDevices by bluetoothViewModel.discoveredDevices.collectAsStateWithLifecycle()
    val filteredDevices by bluetoothViewModel.filteredDevices.collectAsStateWithLifecycle()
    val receivedData by bluetoothViewModel.receivedData.collectAsStateWithLifecycle()
    val solarData by bluetoothViewModel.solarData.collectAsStateWithLifecycle()
    val quickConnectStatus by bluetoothViewModel.quickConnectStatus.collectAsStateWithLifecycle()
    // Treated as a counter: zero means no notice, and a positive value makes the effect further
    // down show the reconnect snackbar once and then consume it.
    val factoryResetReconnectNoticeToken by bluetoothViewModel.factoryResetReconnectNoticeToken.collectAsStateWithLifecycle()
    val factoryResetState by bluetoothViewModel.factoryResetState.collectAsStateWithLifecycle()

    val bmsAlertStatus by bluetoothViewModel.bmsAlertStatus.collectAsStateWithLifecycle()
    val chargeAcceptAlertStatus by bluetoothViewModel.chargeAcceptAlertStatus.collectAsStateWithLifecycle()
    // Derived on every recomposition. When true, it keeps the ordinary alert dialog, the Bluetooth
    // page, the debug password dialog and the debug, calibration and system info pages out of
    // composition until neither alert is pending.
    val persistentChargeAlertPending = bmsAlertStatus.pending || chargeAcceptAlertStatus.pending
    val equalizationMessage by bluetoothViewModel.equalizationMessage.collectAsStateWithLifecycle()
    val userNotifyEvent by bluetoothViewModel.userNotifyEvent.collectAsStateWithLifecycle()

    // 仪表盘实时数据
    val realtimeDataPoints by solarViewModel.realtimeDataPoints.collectAsStateWithLifecycle()
    // 容量仪表盘数据
    val capacityMeterData by solarViewModel.capacityMeterData.collectAsStateWithLifecycle()
    // 数据统计相关数据
    val dailyRecords by solarViewModel.dailyRecords.collectAsStateWithLifecycle()
    val monthlyRecords by solarViewModel.monthlyRecords.collectAsStateWithLifecycle()

    // 统计页：电压48H列表 与 历史读取进度
    val voltHistoryPoints by solarViewModel.voltHistoryPoints.collectAsStateWithLifecycle()
    val historyReadProgress by solarViewModel.historyReadProgress.collectAsStateWithLifecycle()
    val statsValidityUiState by solarViewModel.statsValidityUiState.collectAsStateWithLifecycle()
    val supportedVoltages by solarViewModel.supportedVoltagesForUi.collectAsStateWithLifecycle()
    val productCapabilities by solarViewModel.productCapabilities.collectAsStateWithLifecycle()
    val homeDisplayBatteryVoltage by solarViewModel.homeDisplayBatteryVoltage.collectAsStateWithLifecycle()
    val homeDisplaySolarVoltage by solarViewModel.homeDisplaySolarVoltage.collectAsStateWithLifecycle()

    // 创建DeviceRepository实例
    val repository = remember { DeviceRepository(bluetoothViewModel.bluetoothManager) }
    // SnackbarHostState用于显示连接状态与通知提示
    val snackbarHostState = remember { SnackbarHostState() }

    // 本地状态：调试密码对话框
    var showDebugPasswordDialog by remember { mutableStateOf(false) }

    // The returned function is called with BluetoothAction.QUICK from the top bar and with
    // BluetoothAction.SCAN from the Bluetooth manager page.
    val requestBluetooth = bluetoothActionLauncher(bluetoothViewModel, currentLanguage)

    // 首页/数据页在已连接时查询电量统计
    LaunchedEffect(currentTab, connectionState) {
        // Re-runs whenever the tab or the connection state changes, so switching between home and
        // data while connected queries energy again; any other tab, or any state other than
        // CONNECTED, sends nothing.
        if (setOf("home", "data").contains(currentTab) && connectionState == ConnectionState.CONNECTED) {
            repository.queryEnergy()
        }
    }

    // A Unit key makes this run once, when the composable first enters composition, and not on
    // later recompositions.
    LaunchedEffect(Unit) {
        bluetoothViewModel.bluetoothManager.solarViewModel = solarViewModel
    }

    // 同步蓝牙数据到控制器ViewModel
    LaunchedEffect(solarData) {
        // Keyed on the whole solarData value, so every new value emitted by the Bluetooth view
        // model is copied into the solar view model.
        solarViewModel.syncDataFromBluetooth(solarData)
    }

    // 设备时间相关字段变化时同步时间数据
    LaunchedEffect(solarData.deviceTime, solarData.rawDeviceTime, solarData.timeSyncStatus, solarData.timeZone) {
        // Keyed only on the four time fields, so time sync runs when one of them changes and not
        // on every data update.
        solarViewModel.syncTimeDataFromBluetooth(solarData)
    }

    // 本地状态：弹窗相关
    var showAlertDialog by remember { mutableStateOf(false) }
    // Filled by the alert callback registered below and reset to empty strings on dismiss. There
    // is only one set of fields, so a second alert that arrives before dismissal replaces the
    // first.
    var currentAlertType by remember { mutableStateOf("") }
    var currentAlertTitle by remember { mutableStateOf("") }
    var currentAlertMessage by remember { mutableStateOf("") }

    // BMS / 吸收确认弹窗：本地 loading 与失败态（仅随弹窗生命周期）
    var bmsAlertAckInProgress by remember { mutableStateOf(false) }
    var bmsAlertAckFailed by remember { mutableStateOf(false) }
    var chargeAcceptAlertAckInProgress by remember { mutableStateOf(false) }
    var chargeAcceptAlertAckFailed by remember { mutableStateOf(false) }

    // Keyed only on the pending flag, so the effect runs on each false-to-true or true-to-false
    // change. Becoming pending closes the local debug password dialog; clearing resets the
    // acknowledge spinner and failure flags, so the next alert starts without stale state.
    LaunchedEffect(bmsAlertStatus.pending) {
        if (bmsAlertStatus.pending) {
            prepareForPersistentBmsAlert(solarViewModel)
            showDebugPasswordDialog = false
        } else {
            bmsAlertAckInProgress = false
            bmsAlertAckFailed = false
        }
    }

    // Mirrors the BMS effect above. Both alerts call the same preparation function, so either one
    // arriving has the same effect on the solar view model.
    LaunchedEffect(chargeAcceptAlertStatus.pending) {
        if (chargeAcceptAlertStatus.pending) {
            prepareForPersistentBmsAlert(solarViewModel)
            showDebugPasswordDialog = false
        } else {
            chargeAcceptAlertAckInProgress = false
            chargeAcceptAlertAckFailed = false
        }
    }

    // 注册仓库、提示信息回调、设备日志命令与系统电压检测回调
    LaunchedEffect(Unit) {
        // Registered once: the solar view model needs this repository before its own statistics
        // logic can use it.
        solarViewModel.setDeviceRepository(repository)
        // The callback writes remembered state, which triggers a recomposition that shows
        // AlertMessageDialog. Titles that exactly match the two strings below never open the
        // dialog.
        bluetoothViewModel.bluetoothManager.onAlertMessage = { type, title, message ->
            // 过温保护与温度恢复不弹窗
            if (title != "系统过温保护" && title != "温度恢复") {
                currentAlertType = type
                currentAlertTitle = title
                currentAlertMessage = message
                showAlertDialog = true
            }
        }
        // Routes the solar view model's device log commands and their result callbacks through the
        // Bluetooth manager.
        solarViewModel.sendDeviceLogCommand = { command, callback ->
            bluetoothViewModel.bluetoothManager.sendDeviceLogCommand(command, callback)
        }
        // Passes each system voltage detected by the manager to the solar view model, which keeps
        // it as the active system voltage.
        bluetoothViewModel.bluetoothManager.onActiveVoltageDetected = { voltage ->
            solarViewModel.updateActiveSystemVoltage(voltage)
        }
    }

    // 数据页在已连接且时间有效时查询日/月统计
    LaunchedEffect(currentTab, connectionState, statsValidityUiState.isTimeValidForStats()) {
        // The time-validity flag is a key, so if it turns true while the data tab is open and
        // connected, the daily and monthly queries fire without any tab change.
        if (currentTab == "data" &&
            connectionState == ConnectionState.CONNECTED &&
            statsValidityUiState.isTimeValidForStats()
        ) {
            repository.queryDaily7()
            repository.queryMonthly12()
        }
    }

    // 连接状态变化：断开时取消日志读取，连接后延迟刷新设备日志
    LaunchedEffect(connectionState) {
        // Any state other than CONNECTED cancels a running log read and resets the statistics
        // validity and the voltage display filter.
        if (connectionState != ConnectionState.CONNECTED) {
            solarViewModel.cancelDeviceLogRead()
            solarViewModel.resetStatsValidityForConnection()
            solarViewModel.resetVoltageDisplayFilter()
        }
        // On connect, the resets run before the delay. If the state changes within the 1000 ms,
        // LaunchedEffect cancels this coroutine and the log refresh is skipped.
        if (connectionState == ConnectionState.CONNECTED) {
            solarViewModel.resetStatsValidityForConnection()
            solarViewModel.resetVoltageDisplayFilter()
            delay(1000L)
            solarViewModel.refreshLogsFromDevice()
        }
    }

    // 快速连接状态提示
    LaunchedEffect(quickConnectStatus) {
        // showSnackbar suspends until the snackbar ends. A new status restarts this effect, and
        // cancelling the suspended call removes the snackbar still on screen, so only the latest
        // status is shown.
        when (val status = quickConnectStatus) {
            is QuickConnectStatus.Scanning -> {
                snackbarHostState.showSnackbar(
                    message = "正在扫描设备...",
                    duration = SnackbarDuration.Short
                )
            }
            is QuickConnectStatus.Connecting -> {
                // Keeps only the first two colon-separated groups with no separator, so an address
                // beginning AA:BB becomes AABB; an address without colons is shown whole.
                val shortAddress = status.deviceAddress.split(":").take(2).joinToString("")
                snackbarHostState.showSnackbar(
                    message = "正在连接 ${status.deviceName} ($shortAddress)...",
                    duration = SnackbarDuration.Short
                )
            }
            is QuickConnectStatus.Connected -> {
                val shortAddress = status.deviceAddress.split(":").take(2).joinToString("")
                snackbarHostState.showSnackbar(
                    message = "已连接 ${status.deviceName} ($shortAddress)",
                    duration = SnackbarDuration.Short
                )
            }
            is QuickConnectStatus.Failed -> {
                // 已知原因键需要翻译，其余直接显示
                val message = if (setOf("selectBsmDevice", "bsmConnectFailed", "bsmScanEmpty").contains(status.reason)) {
                    StringResources.getString(status.reason, currentLanguage)
                } else {
                    status.reason
                }
                // Failures use Long so they stay visible longer than the Short progress messages
                // above.
                snackbarHostState.showSnackbar(
                    message = message,
                    duration = SnackbarDuration.Long
                )
            }
            // Idle shows nothing, but moving to Idle still restarts the effect and so clears any
            // status snackbar left from the previous state.
            QuickConnectStatus.Idle -> Unit
        }
    }

    // 恢复出厂设置后的重连提示
    LaunchedEffect(factoryResetReconnectNoticeToken, currentLanguage) {
        // The language is also a key. Because the token is consumed only after the snackbar ends,
        // a language change while it is visible shows the notice again in the new language.
        if (factoryResetReconnectNoticeToken > 0) {
            snackbarHostState.showSnackbar(
                message = StringResources.getString("factoryResetReconnectTip", currentLanguage),
                duration = SnackbarDuration.Long
            )
            // Runs only after showSnackbar returns, so the notice counts as consumed once it has
            // been dismissed or has timed out.
            bluetoothViewModel.consumeFactoryResetReconnectNotice()
        }
    }

    // 均衡充电消息提示
    LaunchedEffect(equalizationMessage) {
        // Copied into a local val because a delegated property cannot be smart-cast; the null
        // check then narrows it to a non-null String.
        val message = equalizationMessage
        if (message != null) {
            snackbarHostState.showSnackbar(
                message = message,
                duration = SnackbarDuration.Short
            )
            bluetoothViewModel.consumeEqualizationMessage()
        }
    }

    // 用户通知事件提示
    LaunchedEffect(userNotifyEvent, currentLanguage) {
        // A null event returns at once; otherwise the event's second element is the string key
        // that is looked up and shown.
        val event = userNotifyEvent ?: return@LaunchedEffect
        // Only the batteryConfigVerified key gets a Short snackbar; every other key stays on
        // screen for Long.
        val duration = if (event.second == "batteryConfigVerified") SnackbarDuration.Short else SnackbarDuration.Long
        snackbarHostState.showSnackbar(
            message = StringResources.getString(event.second, currentLanguage),
            duration = duration
        )
        // Consumed after the snackbar ends. If the language changes before that, the effect
        // restarts and shows the same event in the new language.
        bluetoothViewModel.consumeUserNotifyEvent()
    }

    Scaffold(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding(), // 处理顶部状态栏和底部导航栏的适配
        snackbarHost = {
            SnackbarHost(hostState = snackbarHostState)
        }
    ) { paddingValues ->
        Box(modifier = Modifier.fillMaxSize()) {
            // The content Box takes weight 1f, so the top bar and bottom navigation keep their own
            // heights and the tab fills the space left between them.
            Column(modifier = Modifier.fillMaxSize()) {
                // 顶部标题栏
                SolarTopAppBar(
                    appNameKey = "appTitle",
                    currentLanguage = currentLanguage,
                    onSettingsClick = { solarViewModel.showSystemSettings() },
                    onBluetoothClick = { solarViewModel.showBluetoothPage() },
                    onQuickConnectClick = { requestBluetooth(BluetoothAction.QUICK) },
                    connectionState = connectionState,
                    isQuickConnectBusy = quickConnectStatus is QuickConnectStatus.Scanning ||
                            quickConnectStatus is QuickConnectStatus.Connecting
                )

                // 主要内容区域
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                ) {
                    // The tab is a plain string set through setCurrentTab. A value not listed here
                    // leaves the content area empty.
                    when (currentTab) {
                        "home" -> {
                            HomeTab(
                                capacityMeterData,
                                solarData,
                                connectionState,
                                currentLanguage,
                                homeDisplayBatteryVoltage,
                                homeDisplaySolarVoltage,
                                connectedDeviceAddress,
                                { solarViewModel.setCurrentTab("battery") },
                                {
                                    // The home refresh always asks the Bluetooth view model for
                                    // fresh data, but queries energy only while connected.
                                    bluetoothViewModel.refreshData()
                                    if (connectionState == ConnectionState.CONNECTED) {
                                        repository.queryEnergy()
                                    }
                                },
                                Modifier.fillMaxSize()
                            )
                        }
                        "battery" -> {
                            // Only a connected boolean is passed here. Plain commands and
                            // key-record commands with a callback both go through the Bluetooth
                            // view model.
                            BatteryTab(
                                solarData,
                                connectionState == ConnectionState.CONNECTED,
                                connectedDeviceAddress,
                                homeDisplayBatteryVoltage,
                                currentLanguage,
                                { bluetoothViewModel.sendCommand(it) },
                                { command, callback -> bluetoothViewModel.sendKeyRecordCommand(command, callback) }
                            )
                        }
                        "data" -> {
                            // Arguments are passed by position, so these lambdas must stay in the
                            // order of DataTab's parameters. Each one forwards a button to a
                            // single repository query, clear or trigger call.
                            DataTab(
                                realtimeDataPoints,
                                capacityMeterData,
                                statsValidityUiState,
                                dailyRecords,
                                monthlyRecords,
                                voltHistoryPoints,
                                historyReadProgress,
                                currentLanguage,
                                { repository.queryEnergy() },
                                { repository.queryDaily7() },
                                { repository.queryMonthly12() },
                                { repository.queryVolt48H() },
                                { repository.clearVolt48H() },
                                { repository.triggerHourlySnapshot() },
                                { repository.triggerDailyArchive() },
                                { repository.clearStatistics() },
                                Modifier.fillMaxSize()
                            )
                        }
                        "settings" -> {
                            // Receives only the language and modifier; no view model or repository
                            // is passed in.
                            SettingsTab(currentLanguage, Modifier.fillMaxSize())
                        }
                        "info" -> {
                            // Also positional. The log callbacks clear or reload logs in the solar
                            // view model, and raw commands go to the Bluetooth view model.
                            InfoTab(
                                controllerData,
                                solarData,
                                connectionState == ConnectionState.CONNECTED,
                                currentLanguage,
                                logEvents,
                                deviceLogStatus,
                                statistics,
                                { solarViewModel.clearLogs() },
                                { solarViewModel.refreshLogsFromDevice() },
                                { command -> bluetoothViewModel.sendCommand(command) },
                                Modifier.fillMaxSize()
                            )
                        }
                        else -> {}
                    }
                }

                // 底部导航栏
                SolarBottomNavigation(
                    currentTab = currentTab,
                    currentLanguage = currentLanguage,
                    onTabSelected = { solarViewModel.setCurrentTab(it) }
                )
            }

            // Each navigation choice first hides the settings dialog and then opens its target.
            // The debug path goes through the local password dialog rather than opening the debug
            // page directly.
            if (showSystemSettings) {
                SystemSettingsDialog(
                    currentLanguage = currentLanguage,
                    onLanguageChange = { solarViewModel.setLanguage(it) },
                    onDismiss = { solarViewModel.hideSystemSettings() },
                    onShowDebugPage = {
                        solarViewModel.hideSystemSettings()
                        showDebugPasswordDialog = true
                    },
                    onShowMeasurementCalibrationPage = {
                        solarViewModel.hideSystemSettings()
                        solarViewModel.showMeasurementCalibrationPage()
                    },
                    onShowSystemInfoPage = {
                        solarViewModel.hideSystemSettings()
                        solarViewModel.showSystemInfoPage()
                    }
                )
            }

            // 提示信息弹窗
            if (showAlertDialog && !persistentChargeAlertPending) {
                // Dismissing clears the stored fields. If a persistent alert arrives while this
                // dialog is open, showAlertDialog stays true, so this dialog comes back once both
                // alerts clear.
                AlertMessageDialog(
                    alertType = currentAlertType,
                    alertTitle = currentAlertTitle,
                    alertMessage = currentAlertMessage,
                    onDismiss = {
                        showAlertDialog = false
                        currentAlertType = ""
                        currentAlertTitle = ""
                        currentAlertMessage = ""
                    }
                )
            }

            // BMS响应弹窗（最高优先级，独立显示）
            if (bmsAlertStatus.pending) {
                // The empty onDismissRequest ignores back presses and outside taps, so only the
                // confirm button can resolve the alert. Its in-progress and failed flags are held
                // here and reset by the pending-flag effect.
                AlertDialog(
                    onDismissRequest = { /* 不允许退出，必须响应 */ },
                    title = { bmsAlertTitle(currentLanguage) },
                    text = { bmsAlertText(currentLanguage, bmsAlertStatus, bmsAlertAckFailed) },
                    confirmButton = {
                        bmsAlertConfirmButton(
                            bluetoothViewModel = bluetoothViewModel,
                            solarViewModel = solarViewModel,
                            inProgress = bmsAlertAckInProgress,
                            onInProgressChange = { bmsAlertAckInProgress = it },
                            failed = bmsAlertAckFailed,
                            onFailedChange = { bmsAlertAckFailed = it },
                            currentLanguage = currentLanguage
                        )
                    }
                )
            }

            // 充电吸收确认弹窗（独立显示，但优先级低于BMS响应）
            // 如果BMS响应弹窗正在显示，则不显示吸收确认弹窗
            if (!bmsAlertStatus.pending && chargeAcceptAlertStatus.pending) {
                // When both alerts are pending, the BMS dialog is shown first, and this one
                // appears only after the BMS alert clears.
                AlertDialog(
                    onDismissRequest = { /* 不允许退出，必须响应 */ },
                    title = { chargeAcceptTitle(currentLanguage) },
                    text = { chargeAcceptText(currentLanguage, chargeAcceptAlertAckFailed) },
                    confirmButton = {
                        chargeAcceptConfirmButton(
                            bluetoothViewModel = bluetoothViewModel,
                            solarViewModel = solarViewModel,
                            inProgress = chargeAcceptAlertAckInProgress,
                            onInProgressChange = { chargeAcceptAlertAckInProgress = it },
                            failed = chargeAcceptAlertAckFailed,
                            onFailedChange = { chargeAcceptAlertAckFailed = it },
                            currentLanguage = currentLanguage
                        )
                    }
                )
            }

            // Scanning goes through requestBluetooth, the same launcher the top bar's quick
            // connect uses.
            if (showBluetoothPage && !persistentChargeAlertPending) {
                BluetoothManagerPage(
                    bluetoothViewModel = bluetoothViewModel,
                    solarViewModel = solarViewModel,
                    language = currentLanguage,
                    onScanDevices = { requestBluetooth(BluetoothAction.SCAN) },
                    onDismiss = { solarViewModel.hideBluetoothPage() }
                )
            }

            // Its visibility is local state. A correct password closes it and sets the view
            // model's debug page flag.
            if (showDebugPasswordDialog && !persistentChargeAlertPending) {
                DebugPasswordDialog(
                    currentLanguage = currentLanguage,
                    onDismiss = { showDebugPasswordDialog = false },
                    onPasswordCorrect = {
                        showDebugPasswordDialog = false
                        solarViewModel.showDebugPage()
                    }
                )
            }

            // 调试页面
            if (showDebugPage && !persistentChargeAlertPending) {
                // A pending alert removes this page from composition without clearing the view
                // model flag, so the page reappears once the alert clears; the two pages below
                // behave the same way.
                DebugPage(
                    bluetoothViewModel = bluetoothViewModel,
                    solarViewModel = solarViewModel,
                    currentLanguage = currentLanguage,
                    onDismiss = { solarViewModel.hideDebugPage() }
                )
            }

            // 测量校准页面（全屏页面）
            if (showMeasurementCalibrationPage && !persistentChargeAlertPending) {
                // Receives only the Bluetooth view model, unlike the debug page, which also gets
                // the solar view model.
                MeasurementCalibrationPage(
                    bluetoothViewModel = bluetoothViewModel,
                    currentLanguage = currentLanguage,
                    onDismiss = { solarViewModel.hideMeasurementCalibrationPage() }
                )
            }

            // 系统信息页面（全屏页面）
            if (showSystemInfoPage && !persistentChargeAlertPending) {
                // Device info comes from the solar view model's controller data, while the version
                // request, factory reset action and factory reset state come from the Bluetooth
                // view model.
                SystemInfoPage(
                    deviceInfo = controllerData.deviceInfo,
                    productCapabilities = productCapabilities,
                    currentLanguage = currentLanguage,
                    onDismiss = { solarViewModel.hideSystemInfoPage() },
                    onRequestVersionInfo = { bluetoothViewModel.requestVersionInfo() },
                    isConnected = connectionState == ConnectionState.CONNECTED,
                    factoryResetState = factoryResetState,
                    onFactoryReset = { bluetoothViewModel.factoryReset() }
                )
            }
        }
    }
}

// BMS 告警弹窗：标题、内容与确认按钮
@Composable
private fun bmsAlertTitle(currentLanguage: String) {
    Text(
        text = StringResources.getString("batteryBmsAlarm", currentLanguage),
        fontSize = 16.sp
    )
}

// The voltages come from the device's BMS_ALERT reply; a failed acknowledge adds a line under the
// prompt, and the button below offers a retry.
@Composable
private fun bmsAlertText(currentLanguage: String, status: BmsAlertStatus, failed: Boolean) {
    Column {
        Text(
            text = String.format(
                StringResources.getString("bmsAlertVoltages", currentLanguage),
                status.targetVoltage,
                status.tripVoltage
            ),
            fontSize = 12.sp,
            lineHeight = 16.sp
        )
        Text(
            text = StringResources.getString("bmsAlertMustConfirm", currentLanguage),
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
        if (failed) {
            AlertAckFailedText(currentLanguage)
        }
    }
}

@Composable
private fun bmsAlertConfirmButton(
    bluetoothViewModel: BluetoothViewModel,
    solarViewModel: SolarControllerViewModel,
    inProgress: Boolean,
    onInProgressChange: (Boolean) -> Unit,
    failed: Boolean,
    onFailedChange: (Boolean) -> Unit,
    currentLanguage: String
) {
    // The guard and the disabled state both stop a second acknowledge while one is in flight.
    // The dialog stays open after a success until bmsAlertStatus.pending clears.
    AlertAckButton(inProgress, onInProgressChange, failed, onFailedChange, currentLanguage, bluetoothViewModel::acknowledgeBmsAlert)
}

// 充电吸收确认弹窗：标题、内容与确认按钮
@Composable
private fun chargeAcceptTitle(currentLanguage: String) {
    Text(
        text = StringResources.getString("chargeAcceptProtectionTitle", currentLanguage),
        fontSize = 16.sp
    )
}

@Composable
private fun chargeAcceptText(currentLanguage: String, failed: Boolean) {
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
        if (failed) {
            AlertAckFailedText(currentLanguage)
        }
    }
}

@Composable
private fun chargeAcceptConfirmButton(
    bluetoothViewModel: BluetoothViewModel,
    solarViewModel: SolarControllerViewModel,
    inProgress: Boolean,
    onInProgressChange: (Boolean) -> Unit,
    failed: Boolean,
    onFailedChange: (Boolean) -> Unit,
    currentLanguage: String
) {
    // Same double-tap guard and labelling as the BMS acknowledge above.
    AlertAckButton(inProgress, onInProgressChange, failed, onFailedChange, currentLanguage, bluetoothViewModel::acknowledgeChargeAcceptAlert)
}

@Composable
private fun AlertAckFailedText(currentLanguage: String) {
    Text(
        text = StringResources.getString("alertAckFailed", currentLanguage),
        fontSize = 12.sp,
        color = Color(0xFFD32F2F)
    )
}

@Composable
private fun AlertAckButton(
    inProgress: Boolean,
    onInProgressChange: (Boolean) -> Unit,
    failed: Boolean,
    onFailedChange: (Boolean) -> Unit,
    currentLanguage: String,
    acknowledge: (onResult: (Boolean, String) -> Unit) -> Unit
) {
    Button(
        onClick = {
            if (!inProgress) {
                onInProgressChange(true)
                onFailedChange(false)
                acknowledge { ok, _ ->
                    onInProgressChange(false)
                    onFailedChange(!ok)
                }
            }
        },
        enabled = !inProgress,
        shape = RectangleShape,
        modifier = Modifier.heightIn(min = 36.dp),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp)
    ) {
        Text(
            text = StringResources.getString(
                when {
                    // In-progress wins over failed, so a retry shows the confirming label until
                    // its result arrives.
                    inProgress -> "confirmingText"
                    failed -> "retryText"
                    else -> "confirmText"
                },
                currentLanguage
            ),
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
