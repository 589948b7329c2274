/*
 * Holds the UI state for the solar charge controller screens as StateFlows. It is the one place
 * where Bluetooth frames, battery-setting read and write results, and device-log transactions are
 * folded into that state. syncDataFromBluetooth maps each BluetoothSolarData through
 * SolarDataMapper into one SolarControllerData snapshot, refreshes product capabilities when the
 * model changes, appends accepted realtime samples and pushes voltages through a display filter.
 * Battery configuration moves through LOADING, WRITING, READY, COMMITTED_UNVERIFIED and ERROR, and
 * the last confirmed snapshot is kept for rollback. Device logs are read under a generation
 * counter, so cancelled or timed-out requests ignore late replies.
 */
package com.example.ble_demo

import android.app.Application
import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.ble.DeviceLogProtocol
import com.example.ble_demo.ble.RealtimeSamplePolicy
import com.example.ble_demo.data.DeviceRepository
import com.example.ble_demo.data.RealtimeDataManager
import com.example.ble_demo.data.RealtimeDataPoint
import com.example.ble_demo.data.RealtimeStatistics
import com.example.ble_demo.data.SolarDataMapper
import com.example.ble_demo.model.BatteryConfigState
import com.example.ble_demo.model.BatteryData
import com.example.ble_demo.model.BatteryStatus
import com.example.ble_demo.model.BatteryType
import com.example.ble_demo.model.CapacityMeterData
import com.example.ble_demo.model.ChargingStage
import com.example.ble_demo.model.DailyStatRecord
import com.example.ble_demo.model.DeviceInfo
import com.example.ble_demo.model.LogEvent
import com.example.ble_demo.model.LogEventType
import com.example.ble_demo.model.MonthlyStatRecord
import com.example.ble_demo.model.MpptData
import com.example.ble_demo.model.MpptTestStatus
import com.example.ble_demo.model.SolarControllerData
import com.example.ble_demo.model.SolarPanelData
import com.example.ble_demo.model.StatisticsData
import com.example.ble_demo.model.StatsValidityUiState
import com.example.ble_demo.model.SystemTimeData
import com.example.ble_demo.model.SystemVoltage
import com.example.ble_demo.model.TemperatureData
import com.example.ble_demo.model.TemperatureStatus
import com.example.ble_demo.model.VoltHistoryPoint
import com.example.ble_demo.utils.ProductCapabilities
import com.example.ble_demo.utils.ProductCapabilitiesManager
import com.example.ble_demo.utils.VoltageDisplayFilter
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 太阳能控制器数据管理ViewModel
 * 负责管理和更新控制器数据的状态流
 */
class SolarControllerViewModel(
    application: Application
) : AndroidViewModel(application) {

    
    /**
     * Language and display settings live in two separate SharedPreferences files, so renaming a
     * key leaves the value stored under the old key unread.
     */
    companion object {
        // 状态保持相关常量
        private const val LANGUAGE_PREFS_NAME = "app_language_preferences"
        private const val KEY_APP_LANGUAGE = "app_language"
        private const val DISPLAY_PREFS_NAME = "app_display_preferences"
        private const val KEY_VOLTAGE_DISPLAY_FILTER_ENABLED = "voltage_display_filter_enabled"

        /**
         * A saved value wins if it is zh, en or vi; any other saved value yields zh. With nothing
         * saved, the system locale language is used if supported, else zh.
         */
        private fun loadInitialLanguage(preferences: SharedPreferences): String {
            val saved = preferences.getString(KEY_APP_LANGUAGE, null)
            if (saved != null) {
                // A saved but unsupported code such as "fr" returns zh while "fr" stays in the
                // file, so this fallback repeats on every launch.
                return if (setOf("zh", "en", "vi").contains(saved)) saved
                else "zh"
            }

            val systemLanguage = Locale.getDefault().language
                .takeIf { it in setOf("zh", "en", "vi") }
                ?: "zh"
            // Persisting the first resolved language fixes it. A later change of the system locale
            // has no effect until setLanguage is called.
            preferences.edit().putString(KEY_APP_LANGUAGE, systemLanguage).apply()
            return systemLanguage
        }
    }

    /**
     * Progress of a history read, always replaced whole by setHistoryReadProgress; nothing in this
     * class derives it.
     */
    private val _historyReadProgress = MutableStateFlow(HistoryReadProgress())
    val historyReadProgress: StateFlow<HistoryReadProgress> = _historyReadProgress.asStateFlow()
    
    fun setHistoryReadProgress(progress: HistoryReadProgress) {
        _historyReadProgress.value = progress
    }

    // 最近一次收到电池配置的时间（毫秒）
    private var batteryConfigReceivedTime: Long = 0L

    /**
     * Null until setDeviceRepository runs. sendBluetoothCommand uses a safe call, so commands
     * issued before injection are silently dropped.
     */
    private var repository: DeviceRepository? = null
    
    // 注入与设备交互的 Repository
    fun setDeviceRepository(repo: DeviceRepository) {
        repository = repo
    }

    // 主页数据状态流
    private val _controllerData = MutableStateFlow(createDefaultControllerData())
    val controllerData: StateFlow<SolarControllerData> = _controllerData.asStateFlow()
    
    /**
     * Builds the snapshot used at construction and again after a factory reset: zero readings,
     * disconnected, and default enum choices.
     */
    private fun createDefaultControllerData(): SolarControllerData {
        // 初始化时记录当前时间
        val currentTime = System.currentTimeMillis()
        
        // Only the third SystemTimeData argument carries a real value, the creation time.
        // updateConnectionStatus keeps that field on disconnect, so it lasts until a factory reset
        // rebuilds the snapshot.
        return SolarControllerData(
            isConnected = false,
            battery = BatteryData(
                0.0f,
                0.0f,
                0.0f,
                0,
                BatteryStatus.NORMAL,
                false,
                ChargingStage.PRECHARGE,
                BatteryType.SEALED,
                SystemVoltage.AUTO
            ),
            solarPanel = SolarPanelData(
                voltage = 0.0f,
                current = 0.0f,
                power = 0.0f,
                todayGeneration = 0.0f,
                totalGeneration = 0.0f
            ),
            temperature = TemperatureData(
                controllerTemp = 0.0f,
                internalTemp = 0.0f,
                status = TemperatureStatus.NORMAL
            ),
            deviceInfo = DeviceInfo(),
            systemTime = SystemTimeData(
                0L,
                0L,
                currentTime,
                0L,
                false,
                0L,
                ""
            ),
            mppt = MpptData(
                algorithm = "P&O",
                status = "OFF",
                direction = "HOLD",
                oscillation = 0,
                stability = 0,
                efficiency = 0f,
                powerGain = 0f,
                pwmValue = 0
            )
        )
    }

    // MPPT测试状态流
    private val _mpptTestStatus = MutableStateFlow(MpptTestStatus())
    val mpptTestStatus: StateFlow<MpptTestStatus> = _mpptTestStatus.asStateFlow()

    // 容量计量状态流
    private val _capacityMeterData = MutableStateFlow(CapacityMeterData())
    val capacityMeterData: StateFlow<CapacityMeterData> = _capacityMeterData.asStateFlow()

    /**
     * Must stay above _currentLanguage, because Kotlin runs property initializers in textual order
     * and loadInitialLanguage reads this object.
     */
    private val languagePreferences = application
        .getSharedPreferences(LANGUAGE_PREFS_NAME, android.content.Context.MODE_PRIVATE)

    private val _currentLanguage = MutableStateFlow(
        loadInitialLanguage(languagePreferences)
    )
    val currentLanguage: StateFlow<String> = _currentLanguage.asStateFlow()
    
    private val _currentTab = MutableStateFlow("home")
    val currentTab: StateFlow<String> = _currentTab.asStateFlow()

    private val displayPreferences = application
        .getSharedPreferences(DISPLAY_PREFS_NAME, android.content.Context.MODE_PRIVATE)
    /**
     * The filter's flag is restored from preferences, defaulting to on, before
     * _voltageDisplayFilterEnabled copies it, so the flow and the filter start in agreement.
     */
    private val voltageDisplayFilter = VoltageDisplayFilter().apply {
        isEnabled = displayPreferences.getBoolean(KEY_VOLTAGE_DISPLAY_FILTER_ENABLED, true)
    }
    private val _voltageDisplayFilterEnabled = MutableStateFlow(voltageDisplayFilter.isEnabled)
    val voltageDisplayFilterEnabled: StateFlow<Boolean> = _voltageDisplayFilterEnabled.asStateFlow()
    /**
     * Filtered voltages for the home screen, written only by updateHomeDisplayVoltages; they can
     * differ from the raw values inside controllerData.
     */
    private val _homeDisplayBatteryVoltage = MutableStateFlow(0.0f)
    val homeDisplayBatteryVoltage: StateFlow<Float> = _homeDisplayBatteryVoltage.asStateFlow()
    private val _homeDisplaySolarVoltage = MutableStateFlow(0.0f)
    val homeDisplaySolarVoltage: StateFlow<Float> = _homeDisplaySolarVoltage.asStateFlow()

    // 日志事件流
    private val _logEvents = MutableStateFlow<List<LogEvent>>(emptyList())
    val logEvents:  StateFlow<List<LogEvent>> = _logEvents.asStateFlow()

    // 统计数据流
    private val _statistics = MutableStateFlow(StatisticsData())
    val statistics: StateFlow<StatisticsData> = _statistics.asStateFlow()

    // 7天统计数据流
    private val _dailyRecords = MutableStateFlow<List<DailyStatRecord>>(emptyList())
    val dailyRecords: StateFlow<List<DailyStatRecord>> = _dailyRecords.asStateFlow()

    // 12月统计数据流
    private val _monthlyRecords = MutableStateFlow<List<MonthlyStatRecord>>(emptyList())
    val monthlyRecords: StateFlow<List<MonthlyStatRecord>> = _monthlyRecords.asStateFlow()

    // 24小时电压历史数据流
    private val _voltHistoryPoints = MutableStateFlow<List<VoltHistoryPoint>>(emptyList())
    val voltHistoryPoints: StateFlow<List<VoltHistoryPoint>> = _voltHistoryPoints.asStateFlow()

    // 统计功能状态流 - 控制时间验证时的UI显示
    private val _statsValidityUiState = MutableStateFlow(StatsValidityUiState())
    val statsValidityUiState: StateFlow<StatsValidityUiState> = _statsValidityUiState.asStateFlow()

    // REALTIME数据管理器
    private val realtimeDataManager = RealtimeDataManager()
    
    // 实时数据点流
    val realtimeDataPoints: StateFlow<List<RealtimeDataPoint>> = realtimeDataManager.realtimeDataPoints
    
    // 基于REALTIME数据的统计信息流
    val realtimeStatistics: StateFlow<RealtimeStatistics> = realtimeDataManager.statistics

    // 产品能力状态流
    private val _productCapabilities = MutableStateFlow(ProductCapabilitiesManager.getCapabilities(null))
    val productCapabilities: StateFlow<ProductCapabilities> = _productCapabilities.asStateFlow()

    // 当前产品支持的电压档位列表
    private val _supportedVoltagesForUi = MutableStateFlow(ProductCapabilitiesManager.getSupportedVoltagesForUi(_productCapabilities.value))
    /**
     * Always derived from _productCapabilities. Both are reassigned together in
     * syncDataFromBluetooth and onFactoryResetCompleted.
     */
    val supportedVoltagesForUi: StateFlow<List<SystemVoltage>> = _supportedVoltagesForUi.asStateFlow()

    // 蓝牙状态流
    private val _isBluetoothEnabled = MutableStateFlow(false)
    val isBluetoothEnabled: StateFlow<Boolean> = _isBluetoothEnabled.asStateFlow()
    
    // 蓝牙扫描状态流
    private val _isScanning = MutableStateFlow(false)
    val isScanning: StateFlow<Boolean> = _isScanning.asStateFlow()

    // 系统设置页面状态流
    private val _showSystemSettings = MutableStateFlow(false)
    val showSystemSettings: StateFlow<Boolean> = _showSystemSettings.asStateFlow()

    // 蓝牙页面状态流
    private val _showBluetoothPage = MutableStateFlow(false)
    val showBluetoothPage: StateFlow<Boolean> = _showBluetoothPage.asStateFlow()

    // 调试页面状态流
    private val _showDebugPage = MutableStateFlow(false)
    val showDebugPage: StateFlow<Boolean> = _showDebugPage.asStateFlow()
    
    // 测量校准页面状态流
    private val _showMeasurementCalibrationPage = MutableStateFlow(false)
    val showMeasurementCalibrationPage: StateFlow<Boolean> = _showMeasurementCalibrationPage.asStateFlow()
    
    // 系统信息页面状态流
    private val _showSystemInfoPage = MutableStateFlow(false)
    val showSystemInfoPage: StateFlow<Boolean> = _showSystemInfoPage.asStateFlow()

    /**
     * Runs after the properties declared above it are initialised but before those declared
     * further down, such as the battery snapshots and log fields. Anything called from here must
     * not touch those.
     */
    init {
        // 初始化空数据状态
        initializeData()
    }

    /**
     * 设置当前标签页
     */
    fun setCurrentTab(tab: String) {
        _currentTab.value = tab
    }
    
    /**
     * 设置当前语言
     */
    fun setLanguage(language: String) {
        // An unsupported code falls back to zh, so setLanguage("de") shows and stores zh. The
        // value is published at once and saved asynchronously with apply.
        val targetLanguage = language.takeIf {
            it in setOf("zh", "en", "vi")
        } ?: "zh"

        _currentLanguage.value = targetLanguage
        // 持久化语言设置
        languagePreferences.edit()
            .putString(KEY_APP_LANGUAGE, targetLanguage)
            .apply()
    }
    
    /**
     * 更新连接状态
     */
    fun updateConnectionStatus(isConnected: Boolean) {
        // Only a false-to-true transition clears the realtime chart, so points from an earlier
        // session never join the new one; repeated true calls keep the data.
        val currentData = _controllerData.value
        if (isConnected && !currentData.isConnected) {
            clearRealtimeData()
        }
        // On disconnect the battery is forced to LOADING with revision 0. Because LOADING counts
        // as pending in syncDataFromBluetooth, the next full configuration frame is treated as a
        // change even if its revision matches the old one.
        _controllerData.value = currentData.copy(
            isConnected = isConnected,
            battery = if (isConnected) currentData.battery
            else currentData.battery.copy(
                configState = BatteryConfigState.LOADING,
                configRevision = 0L,
                isConfigConfirmed = false,
            ),
            systemTime = if (isConnected) currentData.systemTime else currentData.systemTime.let { time ->
                // 断开连接时只保留第 3、7、8 个字段，其余复位
                time.copy(
                    0L, 0L, time.component3(), 0L, false, 0L, time.component7(), time.component8(),
                    0, false, 0L, 0L, 0L, 0L, 0L, 0, 0, 0L, false
                )
            }
        )

        // With the confirmed snapshot dropped, a read or write failure before the next READY frame
        // falls back to the current battery data marked ERROR.
        if (!isConnected) {
            batteryConfigReceivedTime = 0L
            lastConfirmedBatteryData = null
        }
    }
    
    /**
     * 更新电池数据
     */
    fun updateBatteryData(batteryData: BatteryData) {
        // Each of these setters copies the current snapshot and swaps one section, leaving the
        // rest of SolarControllerData as it was.
        _controllerData.value = _controllerData.value.copy(battery = batteryData)
    }
    
    /**
     * 更新太阳能板数据
     */
    fun updateSolarPanelData(solarPanelData: SolarPanelData) {
        _controllerData.value = _controllerData.value.copy(solarPanel = solarPanelData)
    }
    
    /**
     * 更新温度数据
     */
    fun updateTemperatureData(temperatureData: TemperatureData) {
        _controllerData.value = _controllerData.value.copy(temperature = temperatureData)
    }
    
    /**
     * 更新系统时间数据
     */
    fun updateSystemTimeData(systemTimeData: SystemTimeData) {
        _controllerData.value = _controllerData.value.copy(systemTime = systemTimeData)
    }
    
    /**
     * 从蓝牙数据更新控制器数据
     */
    fun syncDataFromBluetooth(bluetoothData: BluetoothSolarData) {
        // Taken before mapping. Both the config-change test and the product-model comparison look
        // at this pre-update state.
        val currentData = _controllerData.value
        // A frame counts as a new config only when both the meta and config flags are set and
        // something differs: the revision, the active voltage class, or the UI still showing
        // LOADING or WRITING. For example, after a disconnect the state is LOADING, so a frame
        // repeating revision 5 still counts.
        val batteryConfigChanged = bluetoothData.batteryMetaReceived &&
            bluetoothData.batteryConfigReceived &&
            (
                bluetoothData.batteryConfigRevision != currentData.battery.configRevision ||
                    bluetoothData.batteryActiveVoltageClass != currentData.battery.activeVoltageClass ||
                    currentData.battery.configState == BatteryConfigState.LOADING ||
                    currentData.battery.configState == BatteryConfigState.WRITING
                )

        // The mapper also receives the current snapshot, and its result replaces the whole
        // snapshot below.
        val mappedData = SolarDataMapper.mapToControllerData(bluetoothData, currentData)
        // The rollback snapshot is refreshed only for a changed config that maps to READY. The
        // saved pre-read state is discarded because the read has effectively completed.
        if (batteryConfigChanged && mappedData.battery.configState == BatteryConfigState.READY) {
            lastConfirmedBatteryData = mappedData.battery
            batteryConfigStateBeforeRead = null
        }
        
        // 动态更新产品能力
        if (bluetoothData.productModel != "未知" && bluetoothData.productModel != currentData.deviceInfo.productModel) {
            // Runs only for a model other than the literal checked above and different from the
            // one in the previous snapshot, so repeated frames from one device skip the lookup.
            // Capabilities are set before controllerData is published.
            val newCapabilities = ProductCapabilitiesManager.getCapabilities(bluetoothData.productModel)
            _productCapabilities.value = newCapabilities
            _supportedVoltagesForUi.value = ProductCapabilitiesManager.getSupportedVoltagesForUi(newCapabilities)
            Log.d("SolarControllerViewModel", "产品能力已更新: ${newCapabilities.displayName}")
        }

        // Publishing comes before the realtime append, so the chart point below is built from the
        // mapped data, not from the previous snapshot.
        _controllerData.value = mappedData
        
        Log.d("SolarControllerViewModel", 
            "控制器数据已更新 - 电池: ${mappedData.battery.voltage}V, 太阳能: ${mappedData.solarPanel.power}W")

        // 记录电池配置的接收时间
        if (batteryConfigChanged) {
            // Wall-clock milliseconds of the last accepted config change; reset to 0 on disconnect
            // and on factory reset.
            batteryConfigReceivedTime = System.currentTimeMillis()
        }

        // 只有收到新的REALTIME样本时才写入实时图
        if (RealtimeSamplePolicy.shouldAppend(
                bluetoothData.realtimeSampleSequence,
                lastRealtimeSampleSequence
            )
        ) {
            // The stored sequence advances only when RealtimeSamplePolicy accepts the frame's
            // sequence. The point is then taken from the snapshot just published.
            lastRealtimeSampleSequence = bluetoothData.realtimeSampleSequence
            realtimeDataManager.addDataPoint(_controllerData.value)
        }
        // Display voltages are refreshed on every frame, realtime or not, from the frame's
        // compensated battery voltage and its solar voltage.
        updateHomeDisplayVoltages(
            bluetoothData.batteryCompensatedVoltage,
            bluetoothData.solarVoltage
        )
    }

    /**
     * 专门用于更新当前激活系统电压档位的方法
     */
    fun updateActiveSystemVoltage(activeVoltage: SystemVoltage) {
        // Changes only activeSystemVoltage, the SystemVoltage field that SolarDataMapper also
        // derives from the active voltage class.
        val currentData = _controllerData.value
        val updatedBattery = currentData.battery.copy(activeSystemVoltage = activeVoltage)
        _controllerData.value = currentData.copy(battery = updatedBattery)
        Log.d("SolarControllerViewModel", "[激活电压] 已更新当前激活电压为: $activeVoltage")
    }

    /**
     * A StateFlow ignores writes equal to its current value, so a counter lets each request
     * produce a distinct emission that the UI can react to and later reset.
     */
    private val _batteryTypeDropdownExpandRequestToken = MutableStateFlow(0)
    val batteryTypeDropdownExpandRequestToken: StateFlow<Int> = _batteryTypeDropdownExpandRequestToken.asStateFlow()
    private val _batteryChargeTargetFocusRequestToken = MutableStateFlow(0)
    val batteryChargeTargetFocusRequestToken: StateFlow<Int> = _batteryChargeTargetFocusRequestToken.asStateFlow()

    /**
     * Setting 0 marks the request as handled; the guard skips the write when the token is already
     * 0.
     */
    fun consumeBatteryTypeDropdownExpandRequest() {
        if (_batteryTypeDropdownExpandRequestToken.value != 0) {
            _batteryTypeDropdownExpandRequestToken.value = 0
        }
    }

    /**
     * Marks the current battery data READY without touching lastConfirmedBatteryData, which only a
     * READY config frame in syncDataFromBluetooth refreshes.
     */
    fun onBatterySetupSavedSuccessfully() {
        val currentData = _controllerData.value
        _controllerData.value = currentData.copy(
            battery = currentData.battery.copy(configState = BatteryConfigState.READY)
        )
        Log.d("SolarControllerViewModel", "电池参数已提交并通过完整回读确认")
    }

    /**
     * Switches to the settings tab and bumps the token, for example from 2 to 3, so a second
     * identical request still emits.
     */
    fun openBatteryChargeTargetSettings() {
        _currentTab.value = "settings"
        _batteryChargeTargetFocusRequestToken.value += 1
    }

    /**
     * Keeps the written values on screen but flags them as not confirmed by readback.
     * onBatteryConfigReadFailed preserves this state if a later read fails.
     */
    fun onBatteryConfigCommittedUnverified(detail: String) {
        val currentData = _controllerData.value
        _controllerData.value = currentData.copy(
            battery = currentData.battery.copy(configState = BatteryConfigState.COMMITTED_UNVERIFIED)
        )
        Log.w("SolarControllerViewModel", "电池参数已提交，但完整回读确认失败: $detail")
    }

    /**
     * WRITING counts as pending in syncDataFromBluetooth, so the next config frame is accepted
     * even with an unchanged revision.
     */
    fun onBatteryConfigReadbackRetrying() {
        val currentData = _controllerData.value
        _controllerData.value = currentData.copy(
            battery = currentData.battery.copy(configState = BatteryConfigState.WRITING)
        )
    }

    // 保存读操作开始前的配置状态，读取期间显示 LOADING。
    private var batteryConfigStateBeforeRead: BatteryConfigState? = null
    /**
     * Battery data last confirmed by a READY config frame. Both failure handlers use it as the
     * rollback point, and it is cleared on disconnect and factory reset.
     */
    private var lastConfirmedBatteryData: BatteryData? = null
    // 实时图按样本序号去重，避免同一样本重复采样。
    private var lastRealtimeSampleSequence = 0L

    /**
     * Saves the prior state so a failure can tell whether it interrupted a
     * committed-but-unverified write; the read itself shows LOADING.
     */
    fun onBatteryConfigReadStarted() {
        val currentData = _controllerData.value
        batteryConfigStateBeforeRead = currentData.battery.configState
        _controllerData.value = currentData.copy(
            battery = currentData.battery.copy(configState = BatteryConfigState.LOADING)
        )
    }

    /**
     * Example: a write ends COMMITTED_UNVERIFIED, then a read starts and fails; the state returns
     * to COMMITTED_UNVERIFIED with the current values. Any other prior state restores the
     * confirmed snapshot, or else the current data, as ERROR.
     */
    fun onBatteryConfigReadFailed(detail: String) {
        val currentData = _controllerData.value
        val restoredBattery = if (batteryConfigStateBeforeRead == BatteryConfigState.COMMITTED_UNVERIFIED) {
            currentData.battery.copy(configState = BatteryConfigState.COMMITTED_UNVERIFIED)
        } else {
            // 优先回到最近一次确认的数据，不保留读取期间的 LOADING 状态。
            lastConfirmedBatteryData?.copy(configState = BatteryConfigState.ERROR)
                ?: currentData.battery.copy(configState = BatteryConfigState.ERROR)
        }
        // Cleared so a later failure cannot reuse a stale pre-read state.
        batteryConfigStateBeforeRead = null
        _controllerData.value = currentData.copy(
            battery = restoredBattery
        )
        Log.e("SolarControllerViewModel", "读取电池参数失败: $detail")
    }

    /**
     * Unlike a read failure, a write failure always ends in ERROR and ignores the saved pre-read
     * state. It rolls values back to the confirmed snapshot when one exists.
     */
    fun onBatteryConfigWriteFailed(detail: String) {
        val currentData = _controllerData.value
        // 失败后回到最近一次确认的快照。
        val restoredBattery = lastConfirmedBatteryData?.copy(configState = BatteryConfigState.ERROR)
            ?: currentData.battery.copy(configState = BatteryConfigState.ERROR)
        _controllerData.value = currentData.copy(
            battery = restoredBattery
        )
        Log.e("SolarControllerViewModel", "写入电池参数失败，已恢复写入前会话快照: $detail")
    }

    /**
     * The fetch job is cancelled and the generation bumped first, so a log reply arriving during
     * the reset cannot refill the lists cleared below.
     */
    fun onFactoryResetCompleted() {
        // 取消进行中的日志读取，并使旧回调失效
        fetchLogsJob?.cancel()
        logGeneration += 1
        _deviceLogStatus.value = "deviceLogIdle"
        // 清除电池配置的会话快照
        batteryConfigReceivedTime = 0L
        lastConfirmedBatteryData = null
        batteryConfigStateBeforeRead = null
        // 恢复到全新应用首启的默认状态，避免出厂残影
        _controllerData.value = createDefaultControllerData()
        // Derived state returns to construction defaults. The voltage display filter's internal
        // state and the saved language and filter preferences are left as they are.
        _mpptTestStatus.value = MpptTestStatus()
        _capacityMeterData.value = CapacityMeterData()
        _homeDisplayBatteryVoltage.value = 0f
        _homeDisplaySolarVoltage.value = 0f

        // 清空日志与统计/图表数据，等待设备重新上报
        _logEvents.value = emptyList()
        _statistics.value = StatisticsData()
        _dailyRecords.value = emptyList()
        _monthlyRecords.value = emptyList()
        _voltHistoryPoints.value = emptyList()
        _statsValidityUiState.value = StatsValidityUiState()

        // 清空实时数据
        realtimeDataManager.clearData()
        // 复位实时图样本序号
        lastRealtimeSampleSequence = 0L

        // 恢复默认产品能力和可选电压档位
        _productCapabilities.value = ProductCapabilitiesManager.getCapabilities(null)
        // Same pairing as at construction: the voltage list is always derived from the
        // capabilities just set.
        _supportedVoltagesForUi.value = ProductCapabilitiesManager.getSupportedVoltagesForUi(
            _productCapabilities.value
        )
        Log.d("SolarControllerViewModel", "恢复出厂事务结束：全部设备派生缓存已失效，等待手动重连")
    }

    /**
     * 从蓝牙数据更新时间数据
     */
    fun syncTimeDataFromBluetooth(bluetoothData: BluetoothSolarData) {
        val currentSystemTime = _controllerData.value.systemTime
        // Time frames are mapped against the current systemTime alone; every other section of the
        // snapshot is untouched.
        val mappedTime = SolarDataMapper.mapTimeData(bluetoothData, currentSystemTime)
        updateSystemTimeData(mappedTime)
    }
    
    /**
     * 显示系统设置页面
     */
    fun showSystemSettings() {
        _showSystemSettings.value = true
    }
    
    /**
     * 隐藏系统设置页面
     */
    fun hideSystemSettings() {
        _showSystemSettings.value = false
    }
    
    /**
     * 显示蓝牙页面
     */
    fun showBluetoothPage() {
        _showBluetoothPage.value = true
    }
    
    /**
     * 隐藏蓝牙页面
     */
    fun hideBluetoothPage() {
        _showBluetoothPage.value = false
    }
    
    /**
     * 显示调试页面
     */
    fun showDebugPage() {
        _showDebugPage.value = true
    }
    
    /**
     * 隐藏调试页面
     */
    fun hideDebugPage() {
        _showDebugPage.value = false
    }
    
    /**
     * 显示测量校准页面
     */
    fun showMeasurementCalibrationPage() {
        _showMeasurementCalibrationPage.value = true
    }
    
    /**
     * 隐藏测量校准页面
     */
    fun hideMeasurementCalibrationPage() {
        _showMeasurementCalibrationPage.value = false
    }
    
    /**
     * 显示系统信息页面
     */
    fun showSystemInfoPage() {
        _showSystemInfoPage.value = true
    }
    
    /**
     * 隐藏系统信息页面
     */
    fun hideSystemInfoPage() {
        _showSystemInfoPage.value = false
    }
    
    // ===== 设备日志读取 =====
    private val _deviceLogStatus = MutableStateFlow("deviceLogIdle")
    /**
     * Status is one of deviceLogIdle, deviceLogReading, deviceLogEmpty, deviceLogDone or
     * deviceLogFailed. Reading doubles as the busy flag that makes clearLogs and
     * refreshLogsFromDevice refuse to start.
     */
    val deviceLogStatus: StateFlow<String> = _deviceLogStatus.asStateFlow()

    /**
     * Holds only the timeout coroutine of the current request, not the request itself.
     */
    private var fetchLogsJob: Job? = null

    // 每次新的日志事务递增，旧事务的回调和超时据此失效
    private var logGeneration = 0
    /**
     * Pages accumulate here in arrival order. logNext is the index of the next entry to request,
     * and logTotal is the count the device reported.
     */
    private val logBuffer = mutableListOf<LogEvent>()
    private var logNext = 0
    private var logTotal = 0

    /**
     * Hook set by the host: it sends a command and later calls back with the reply frame, or null,
     * plus an acknowledged flag. While it is null, every log request fails at once.
     */
    var sendDeviceLogCommand: ((String, (String?, Boolean) -> Unit) -> Unit)? = null

    /**
     * Bumping the generation turns any pending reply or timeout into a no-op. Status becomes
     * failed only if a read was running, so Idle, Empty or Done stay unchanged.
     */
    fun cancelDeviceLogRead() {
        logGeneration++
        fetchLogsJob?.cancel()
        if (_deviceLogStatus.value == "deviceLogReading") {
            _deviceLogStatus.value = "deviceLogFailed"
        }
    }

    /**
     * One request-reply step of a log transaction. It captures the generation, arms a timeout,
     * sends the command, and passes the trimmed frame to receive only if the generation still
     * matches.
     */
    private fun logRequest(command: String, receive: (String) -> Unit) {
        val generation = logGeneration
        // Cancelling the previous timeout before arming a new one gives each page its own full 30
        // seconds rather than one shared deadline.
        fetchLogsJob?.cancel()
        // 超时未收到响应则判定读取失败
        fetchLogsJob = viewModelScope.launch {
            delay(30000L)
            // The timeout acts only if no reply, cancel or new transaction has changed the
            // generation meanwhile. Bumping it here voids any reply that arrives later.
            if (generation == logGeneration) {
                logGeneration++; _deviceLogStatus.value = "deviceLogFailed"
            }
        }
        val send = sendDeviceLogCommand
        // Without a transport the request fails immediately, and the timeout armed above is
        // dropped.
        if (send == null) {
            fetchLogsJob?.cancel()
            _deviceLogStatus.value = "deviceLogFailed"
            return
        }
        send(command) { frame, acknowledged ->
            if (generation == logGeneration) {
                // A matching reply cancels the timeout first, so both the success and failure
                // paths stop it.
                fetchLogsJob?.cancel()
                // A missing acknowledgement, a null frame or a frame starting with the error
                // prefix fails the whole transaction, and receive is never called.
                if (!acknowledged || frame == null || frame.startsWith("\$ERR")) {
                    logGeneration++
                    _deviceLogStatus.value = "deviceLogFailed"
                    return@send
                }
                // Any exception from receive, including a failed require in clearLogs or an error
                // while decoding a page, turns into a failed status.
                try {
                    receive(frame.trim())
                } catch (_: Exception) {
                    logGeneration++
                    _deviceLogStatus.value = "deviceLogFailed"
                }
            }
        }
    }

    /**
     * Ignored while another read runs. The require below makes any reply other than the exact
     * confirmation throw, and logRequest reports that as a failure.
     */
    fun clearLogs() {
        if (_deviceLogStatus.value == "deviceLogReading") return

        logGeneration++
        _deviceLogStatus.value = "deviceLogReading"
        logRequest("\$LOG,CLEAR") { frame ->
            require(frame == "\$LOG_OK,CLEARED")
            _logEvents.value = emptyList()
            // Status must leave Reading before the refresh is called, because
            // refreshLogsFromDevice returns immediately while Reading is set.
            _deviceLogStatus.value = "deviceLogIdle"
            refreshLogsFromDevice()
        }
    }

    /**
     * Resets the buffer and cursor, asks for the entry count, then pages through the entries. The
     * generation bump voids callbacks from earlier transactions.
     */
    fun refreshLogsFromDevice() {
        if (_deviceLogStatus.value == "deviceLogReading") return

        logGeneration++
        logBuffer.clear()
        logNext = 0
        logTotal = 0
        _deviceLogStatus.value = "deviceLogReading"
        logRequest("\$LOG,GET_COUNT") { frame ->
            logTotal = DeviceLogProtocol.count(frame)
            // A count of 0 ends the read as Empty, with no data request sent.
            if (logTotal == 0) {
                _logEvents.value = emptyList()
                _deviceLogStatus.value = "deviceLogEmpty"
            } else {
                requestLogPage()
            }
        }
    }

    private fun requestLogPage() {
        // Each page's entries are translated and appended, and the cursor advances by the number
        // received. Example: with a total of 25 and pages of 10, requests go out for 0, 10 and 20,
        // and the read finishes when logNext reaches 25.
        logRequest("\$LOG,GET_DATA,$logNext") { frame ->
            val events = DeviceLogProtocol.page(frame, logNext, logTotal).map { entry ->
                val (message, value) = translateLogEvent(entry.type, entry.value)
                LogEvent(
                    index = entry.index,
                    timestamp = entry.timestamp,
                    timeValid = entry.timeValid,
                    type = mapEventTypeToLogEventType(entry.type),
                    message = message,
                    value = value
                )
            }
            logBuffer.addAll(events); logNext += events.size
            // The next page is requested from inside the previous callback, so pages are strictly
            // sequential and each restarts the timeout.
            if (logNext < logTotal) requestLogPage()
            else {
                // asReversed is a live view of logBuffer, and toList copies it, so the published
                // list survives the buffer being cleared by the next refresh. Entries appear in
                // reverse of arrival order.
                _logEvents.value = logBuffer.asReversed().toList()
                _deviceLogStatus.value = "deviceLogDone"
            }
        }
    }

    /**
     * Returns a message and a display value. Depending on the type, the value is formatted as a
     * voltage, a percentage, a temperature, a looked-up name or a bit list.
     */
    private fun translateLogEvent(eventType: Int, eventValue: Int): Pair<String, String> =
        when (eventType) {
            0x18 -> "修改负载参数" to getLoadControlModeName(eventValue)
            0x19 -> "疑似保护板切断充电或电池连接异常" to formatLogVoltage(eventValue)
            // Bits 0 to 4 each add a reset-reason key, and higher bits are ignored. Value 5 (bits
            // 0 and 2) gives deviceReset0|deviceReset2, and value 0 gives deviceResetUnknown.
            0x1A -> { val reasons = (0 .. 4).mapNotNull { bit -> if (eventValue and (1 shl bit) != 0) "deviceReset$bit" else null }.joinToString("|").ifEmpty { "deviceResetUnknown" }; "deviceEventBoot" to reasons }
            // These types append the value to the message key itself, so type 0x1B with value 2
            // gives deviceEventCharge2, and they leave the display value empty.
            0x1B -> "deviceEventCharge$eventValue" to ""
            0x1C -> "deviceEventFast$eventValue" to ""
            0x1D -> "deviceEventMeasure$eventValue" to ""
            0x1E -> "deviceEventVehicle$eventValue" to ""
            0x05 -> "电压过高" to formatLogVoltage(eventValue)
            0x06 -> "电压过低" to formatLogVoltage(eventValue)
            // Values 1 to 4 get fixed messages. Any other value falls back to a generic system
            // event showing the number.
            0x07 -> when (eventValue) {
                1 -> "开机" to ""
                2 -> "准备进入超低功耗待机" to ""
                3 -> "电压已经低于超低压待机" to ""
                4 -> "电压已从超低压待机恢复" to ""
                else -> "系统事件" to eventValue.toString()
            }
            0x08 -> "警报消息" to eventValue.toString()
            0x09 -> "错误" to eventValue.toString()
            0x0A -> "警告" to eventValue.toString()
            0x0B -> "光伏板接入" to formatLogVoltage(eventValue)
            0x0C -> "光伏板断开" to formatLogVoltage(eventValue)
            0x0D -> "修改电池参数" to getBatteryTypeName(eventValue)
            0x0E -> "手动开启负载" to ""
            0x0F -> "手动关闭负载" to ""
            0x10 -> "自动开启负载" to formatLogVoltage(eventValue)
            0x11 -> "自动关闭负载" to formatLogVoltage(eventValue)
            0x12 -> "低压保护断开" to formatLogVoltage(eventValue)
            0x13 -> "低压保护恢复" to formatLogVoltage(eventValue)
            0x14 -> "过热保护触发" to "${eventValue}°C"
            0x15 -> "过热保护恢复" to "${eventValue}°C"
            0x16 -> formatChargeStageTransitionWithRoute(eventValue)
            0x17 -> "容量测试" to getCapacityTestLogValue(eventValue)
            0x01 -> "电池电量过低" to formatLogVoltage(eventValue)
            // The value is shown as a plain percentage, so 100 becomes "100%".
            0x02 -> "电池已充满" to String.format("%d%%", eventValue)
            0x03 -> "开始充电" to ""
            0x04 -> "进入浮充维护" to ""
            else -> "未知事件" to eventValue.toString()
        }

    /**
     * The value is in hundredths of a volt: 1350 becomes "13.50V" and 5 becomes "0.05V".
     */
    private fun formatLogVoltage(centivolts: Int): String = String.format("%.2fV", centivolts / 100f)

    /**
     * Codes outside the table show the raw number in parentheses, for example "(9)" after the
     * unknown label. The lookup tables below use the same fallback.
     */
    private fun getCapacityTestLogValue(value: Int): String {
        return when (value) {
            1 -> "开始"
            2 -> "手动停止"
            3 -> "转入充电"
            4 -> "无电流超时转充电"
            5 -> "完成"
            6 -> "启动失败"
            else -> "未知($value)"
        }
    }
    private fun getLoadControlModeName(mode: Int): String {
        return when (mode) {
            1 -> "手动模式"
            2 -> "自动模式"
            3 -> "分段定时模式"
            else -> "未知($mode)"
        }
    }

    private fun getBatteryTypeName(type: Int): String {
        return when (type) {
            0 -> "密封铅酸"
            1 -> "胶体"
            2 -> "锂电池"
            3 -> "开口铅酸"
            4 -> "磷酸铁锂"
            5 -> "自定义"
            6 -> "AGM"
            7 -> "钠离子"
            8 -> "LMFP"
            else -> "未知($type)"
        }
    }

    /**
     * Example: 90061 seconds is 1 day, 1 hour, 1 minute and 1 second, shown as the day count with
     * a day suffix, then 01:01:01. 3725 gives 01:02:05, and 125 gives 02:05.
     */
    private fun formatUptime(seconds: Long): String {
        val days = seconds / 86400
        val hours = (seconds % 86400) / 3600
        val minutes = (seconds % 3600) / 60
        val secs = seconds % 60
        
        return when {
            days > 0 -> String.format("%d天%02d:%02d:%02d", days, hours, minutes, secs)
            hours > 0 -> String.format("%02d:%02d:%02d", hours, minutes, secs)
            else -> String.format("%02d:%02d", minutes, secs)
        }
    }

    /**
     * Types 0x1A to 0x1E and any unknown type fall into SYSTEM, even though translateLogEvent
     * gives them specific messages.
     */
    private fun mapEventTypeToLogEventType(eventType: Int): LogEventType {
        return when (eventType) {
            0x01 -> LogEventType.BATTERY_LOW
            0x02 -> LogEventType.BATTERY_FULL
            0x03 -> LogEventType.CHARGING_START
            0x04 -> LogEventType.CHARGING_COMPLETE
            0x05 -> LogEventType.OVERVOLTAGE
            0x06 -> LogEventType.UNDERVOLTAGE
            // 系统事件、警报、错误、警告都归为 SYSTEM
            0x07 -> LogEventType.SYSTEM
            0x08 -> LogEventType.SYSTEM
            0x09 -> LogEventType.SYSTEM
            0x0A -> LogEventType.SYSTEM
            0x0B -> LogEventType.SOLAR_CONNECTED
            0x0C -> LogEventType.SOLAR_DISCONNECTED
            0x0D -> LogEventType.BATTERY_PARAM_CHANGED
            0x0E -> LogEventType.LOAD_ON
            0x0F -> LogEventType.LOAD_OFF
            0x10 -> LogEventType.AUTO_LOAD_ON
            0x11 -> LogEventType.AUTO_LOAD_OFF
            0x12 -> LogEventType.LOW_VOLTAGE_PROTECTION_ON
            0x13 -> LogEventType.LOW_VOLTAGE_PROTECTION_OFF
            0x14 -> LogEventType.OVERHEAT_PROTECTION_ON
            0x15 -> LogEventType.OVERHEAT_PROTECTION_OFF
            0x16 -> LogEventType.CHARGE_STAGE_TRANSITION
            0x17 -> LogEventType.CAPACITY_TEST
            0x18 -> LogEventType.LOAD_PARAM_CHANGED
            0x19 -> LogEventType.BATTERY_OPEN_CIRCUIT
            else -> LogEventType.SYSTEM
        }
    }

    private fun formatChargeStageTransitionWithRoute(eventValue: Int): Pair<String, String> {
        // A nonzero top nibble (bits 12–15) selects the extended layout: old stage in bits 8–11,
        // new stage in bits 0–3, route code in bits 12–15. Otherwise the old stage is the whole
        // second byte and the new stage the low byte. Example: 0x2103 gives old 1, new 3, route 2;
        // 0x0103 gives old 1, new 3 and no route label.
        val isExtended = ((eventValue shr 12) and 0x0F) != 0
        val oldState = if (isExtended) (eventValue shr 8) and 0x0F else (eventValue shr 8) and 0xFF
        val newState = if (isExtended) eventValue and 0x0F else eventValue and 0xFF
        val message = "${getChargeStageDisplayName(oldState)}->${getChargeStageDisplayName(newState)}"
        val value = if (isExtended) {
            val routeCode = (eventValue shr 12) and 0x0F
            getChargeTransitionRouteLabelZh(routeCode)
        } else ""
        return message to value
    }

    /**
     * Route codes not listed, including 1, 3, 5 and 0x0A, produce an empty label.
     */
    private fun getChargeTransitionRouteLabelZh(routeCode: Int): String {
        return when (routeCode) {
            0x02 -> "EOCV满电"
            0x04 -> "恒压限时"
            0x06 -> "带载回恒流"
            0x07 -> "跌破返回压"
            0x08 -> "严重放电保护"
            0x09 -> "完成后再充"
            0x0B -> "达快充压"
            0x0C -> "滞回进恒压"
            0x0D -> "电压降回充"
            0x0E -> "过压恢复浮充"
            0x0F -> "预充达标"
            else -> ""
        }
    }

    /**
     * Codes 0 to 6 map to names. Anything else, such as a byte-wide code from the non-extended
     * layout, shows as unknown with the number.
     */
    private fun getChargeStageDisplayName(state: Int): String {
        return when (state) {
            0 -> "预充"
            1 -> "恒流"
            2 -> "恒压"
            3 -> "浮充"
            4 -> "均衡"
            5 -> "保护"
            6 -> "完成"
            else -> "未知($state)"
        }
    }
    
    /**
     * 初始化数据（空状态）
     */
    private fun initializeData() {
        // 初始化空的统计数据
        // 真实数据将通过蓝牙连接从设备获取
        // 图表数据为空等待设备数据

    }
    
    /**
     * 更新蓝牙状态
     */
    fun updateBluetoothStatus(enabled: Boolean) {
        // This and the scan setters only flip flags for the UI; none of them starts or stops any
        // radio activity.
        _isBluetoothEnabled.value = enabled
    }
    
    /**
     * 开始蓝牙扫描
     */
    fun startScanning() {
        _isScanning.value = true
    }
    
    /**
     * 停止蓝牙扫描
     */
    fun stopScanning() {
        _isScanning.value = false
    }
    
    /**
     * 发送蓝牙命令
     */
    private fun sendBluetoothCommand(command: String) {
        repository?.sendCommand(command)
    }
    
    /**
     * 处理接收到的蓝牙数据
     */
    fun processReceivedData(data: ByteArray) {
        // Runs on viewModelScope, so pending work is cancelled when the ViewModel is cleared.
        viewModelScope.launch {
            // 这里将处理从蓝牙接收到的数据
            parseAndUpdateData(data)
        }
    }
    
    /**
     * 解析并更新数据
     */
    private fun parseAndUpdateData(data: ByteArray) {
        // 数据解析实现为空
    }
    
    /**
     * 更新统计数据
     */
    fun updateStatistics(stats: StatisticsData) {
        _statistics.value = stats
    }

    /**
     * The early return avoids rewriting preferences for an unchanged value. After a toggle the
     * home voltages are recomputed from the current snapshot, so the display switches without
     * waiting for the next frame.
     */
    fun setVoltageDisplayFilterEnabled(enabled: Boolean) {
        if (_voltageDisplayFilterEnabled.value == enabled) return
        voltageDisplayFilter.isEnabled = enabled
        _voltageDisplayFilterEnabled.value = enabled
        displayPreferences.edit().putBoolean(KEY_VOLTAGE_DISPLAY_FILTER_ENABLED, enabled).apply()
        updateHomeDisplayVoltages(
            _controllerData.value.battery.compensatedVoltage,
            _controllerData.value.solarPanel.voltage
        )
    }

    /**
     * Clears the filter's state, then immediately reseeds it with the current compensated battery
     * and solar voltages.
     */
    fun resetVoltageDisplayFilter() {
        voltageDisplayFilter.reset()
        updateHomeDisplayVoltages(
            _controllerData.value.battery.compensatedVoltage,
            _controllerData.value.solarPanel.voltage
        )
    }

    /**
     * Both display flows come from one filter call, so the battery and solar values always belong
     * to the same update.
     */
    private fun updateHomeDisplayVoltages(rawBattery: Float, rawSolar: Float) {
        val filtered = voltageDisplayFilter.update(rawBattery, rawSolar)
        _homeDisplayBatteryVoltage.value = filtered.battery
        _homeDisplaySolarVoltage.value = filtered.solar
    }

    
    /**
     * 清空REALTIME数据
     */
    fun clearRealtimeData() {
        // Clears only the chart data. lastRealtimeSampleSequence is kept, so the next sample is
        // still checked by RealtimeSamplePolicy against the last sequence seen.
        Log.d("SolarControllerViewModel", "用户请求清空REALTIME数据")
        realtimeDataManager.clearData()
        Log.d("SolarControllerViewModel", "REALTIME数据清空完成")
    }
    
    /**
     * 获取REALTIME数据点数量
     */
    fun getRealtimeDataCount(): Int {
        // These accessors read straight from realtimeDataManager and return whatever it holds at
        // the moment of the call.
        return realtimeDataManager.getDataPointCount()
    }
    
    /**
     * 获取最新的REALTIME数据点
     */
    fun getLatestRealtimeDataPoint() = realtimeDataManager.getLatestDataPoint()
    
    /**
     * 获取指定数量的最新数据点
     */
    fun getRecentRealtimeDataPoints(count: Int): List<RealtimeDataPoint> {
        return realtimeDataManager.getRecentDataPoints(count)
    }
    
    /**
     * 获取指定时间范围内的数据点
     */
    fun getRealtimeDataPointsInRange(startTime: Long, endTime: Long): List<RealtimeDataPoint> {
        return realtimeDataManager.getDataPointsInRange(startTime, endTime)
    }
    
    /**
     * 更新MPPT测试状态
     */
    fun updateMpptTestStatus(status: MpptTestStatus) {
        Log.d("SolarControllerViewModel", "更新MPPT测试状态: $status")
        _mpptTestStatus.value = status
    }

    /**
     * 更新容量计量数据
     */
    fun updateCapacityMeterData(data: CapacityMeterData) {
        Log.d("SolarControllerViewModel", "更新容量计量数据: $data")
        _capacityMeterData.value = data
    }

    /**
     * 更新统计功能状态（控制时间验证的UI显示）
     */
    fun updateStatsValidityUiState(state: StatsValidityUiState) {
        Log.d("SolarControllerViewModel", "更新统计有效性状态: $state")
        _statsValidityUiState.value = state
    }

    /**
     * 时间未同步时阻止历史统计读取。
     */
    fun blockHistoryStatsForUnsyncedTime() {
        // Copies the current state so min, max and frozen are kept; only availability and the
        // time-block flag change.
        _statsValidityUiState.value = _statsValidityUiState.value.copy(isAvailable = false, isTimeBlocked = true)
    }

    /**
     * Restores full defaults, discarding any block or frozen values left from before.
     */
    fun resetStatsValidityForConnection() {
        _statsValidityUiState.value = StatsValidityUiState()
    }

    /**
     * 清理统计相关UI状态
     */
    fun clearStatisticsUiState() {
        // Clears the capacity and history data, zeroes min and max and unfreezes. isTimeBlocked is
        // recomputed as the negation of the state's own isTimeValidForStats, and other fields are
        // kept.
        val currentState = _statsValidityUiState.value
        _capacityMeterData.value = CapacityMeterData()
        _dailyRecords.value = emptyList()
        _monthlyRecords.value = emptyList()
        _statsValidityUiState.value = currentState.copy(
            minValue = 0.0f,
            maxValue = 0.0f,
            isFrozen = false,
            isTimeBlocked = !currentState.isTimeValidForStats()
        )
    }

    /**
     * 更新24小时电压历史数据
     */
    fun updateVoltHistoryPoints(points: List<VoltHistoryPoint>) {
        // The list is always replaced, never merged.
        _voltHistoryPoints.value = points
    }

    /**
     * 清空24小时电压历史数据
     */
    fun clearVoltHistoryPoints() {
        _voltHistoryPoints.value = emptyList()
    }

    /**
     * 更新7天统计数据
     */
    fun updateDailyRecords(records: List<DailyStatRecord>) {
        Log.d("SolarControllerViewModel", "更新7天统计数据: ${records.size}条")
        _dailyRecords.value = records
    }

    /**
     * 更新12月统计数据
     */
    fun updateMonthlyRecords(records: List<MonthlyStatRecord>) {
        Log.d("SolarControllerViewModel", "更新12月统计数据: ${records.size}条")
        _monthlyRecords.value = records
    }

    /**
     * 生成模拟7天统计数据（用于测试UI）
     */
    fun simulateDaily7Data() {
        // Midnight today in the default time zone is the anchor. Each record is a clone moved back
        // 1 to 7 days, so today itself is never included.
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)

        val records = (7 downTo 1).map { daysAgo ->
            val recordCalendar = calendar.clone() as Calendar
            recordCalendar.add(Calendar.DAY_OF_YEAR, -daysAgo)
            // dayIndex runs from 1 for seven days ago to 7 for yesterday, so energy rises: 186–206
            // Wh for the oldest record and 342–362 Wh for the newest.
            val dayIndex = 8 - daysAgo
            // Timestamps are stored in seconds, as milliseconds divided by 1000, and records come
            // out oldest first.
            DailyStatRecord(
                timestamp = recordCalendar.timeInMillis / 1000,
                energyWh = 160f + dayIndex * 26f + (0..20).random(),
                electricityAs = 120f + dayIndex * 18f + (0..16).random(),
                avgSolarVoltage = 13.1f + (0..8).random() / 10f,
                avgBatteryVoltage = 11.4f + (0..6).random() / 10f,
                peakSolarPowerW = 45f + (0..35).random(),
                peakCurrentA = 35f + (0..28).random()
            )
        }

        _dailyRecords.value = records
        Log.d("SolarControllerViewModel", "已生成模拟7天历史数据: ${records.size}条")
    }

    /**
     * 生成模拟12月统计数据（用于测试UI）
     */
    fun simulateMonthly12Data() {
        // Anchored at midnight on the first of the current month and stepped back 12 to 1 months,
        // so the current month is excluded.
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.DAY_OF_MONTH, 1)
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)

        val records = (12 downTo 1).map { monthsAgo ->
            val recordCalendar = calendar.clone() as Calendar
            recordCalendar.add(Calendar.MONTH, -monthsAgo)
            // monthIndex 1 gives 4460–4680 Wh and monthIndex 12 gives 7320–7540 Wh, before the
            // records are ordered oldest first.
            val monthIndex = 13 - monthsAgo
            MonthlyStatRecord(
                monthTimestamp = recordCalendar.timeInMillis / 1000,
                energyWh = 4200f + monthIndex * 260f + (0..220).random(),
                electricityAs = 3100f + monthIndex * 180f + (0..180).random(),
                avgSolarVoltage = 13.3f + (0..6).random() / 10f,
                avgBatteryVoltage = 11.1f + (0..7).random() / 10f,
                peakSolarPowerW = 120f + (0..60).random(),
                peakCurrentA = 85f + (0..45).random()
            )
        }

        // Overwrites any device-supplied monthly records until the next updateMonthlyRecords call.
        _monthlyRecords.value = records
        Log.d("SolarControllerViewModel", "已生成模拟12月历史数据: ${records.size}条")
    }

}
