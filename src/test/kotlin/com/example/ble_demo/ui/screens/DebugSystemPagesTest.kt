package com.example.ble_demo.ui.screens

import android.app.Application
import android.content.ComponentName
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.ble_demo.BluetoothViewModel
import com.example.ble_demo.FactoryResetState
import com.example.ble_demo.SolarControllerViewModel
import com.example.ble_demo.ble.ConnectionState
import com.example.ble_demo.stubs.SolarControllerStandIn
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The debug, measurement calibration and system info pages on real view models, joined as
 * SolarControllerApp joins them, connected to the controller stand-in (stubs/).
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h2400dp")
class DebugSystemPagesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    // createComposeRule hosts the pages in a ComponentActivity, which the app's manifest doesn't list.
    @get:Rule(order = 0)
    val host = object : ExternalResource() {
        override fun before() {
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }

    @get:Rule(order = 1)
    val compose = createComposeRule()

    private val scope = CoroutineScope(Dispatchers.Main)
    private lateinit var device: SolarControllerStandIn
    private lateinit var bluetooth: BluetoothViewModel
    private lateinit var solar: SolarControllerViewModel

    private fun idle(ms: Long = 500) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)
        compose.waitForIdle()
    }

    @Before
    fun connect() {
        device = SolarControllerStandIn.install()
        bluetooth = BluetoothViewModel(app)
        solar = SolarControllerViewModel(app)
        bluetooth.bluetoothManager.solarViewModel = solar
        scope.launch { bluetooth.solarData.collect { solar.syncDataFromBluetooth(it) } }
        scope.launch { bluetooth.filteredDevices.collect {} }
        bluetooth.startScan()
        idle(100)
        bluetooth.connectToDevice(bluetooth.filteredDevices.value.targetDevices.single())
        idle(10_000)
        assertEquals(ConnectionState.CONNECTED, bluetooth.connectionState.value)
    }

    @After
    fun tearDown() = scope.cancel()

    @Test
    fun debugPageSwitchesAndExtraGainChangeTheirSettings() {
        compose.setContent { DebugPage(bluetooth, solar, currentLanguage = "en", onDismiss = {}) }
        idle()
        val autoSync = bluetooth.autoSyncTimeOnConnect.value
        val filter = solar.voltageDisplayFilterEnabled.value
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.onAllNodes(isToggleable())[1].performClick()
        idle()
        assertEquals(!autoSync, bluetooth.autoSyncTimeOnConnect.value)
        assertEquals(!filter, solar.voltageDisplayFilterEnabled.value)

        compose.onNode(hasSetTextAction() and hasText("New gain")).performTextInput("1.25")
        compose.onNodeWithText("Set").performClick()
        idle()
        assertEquals(1.25f, device.controller.solarCurrentExtraGain)
        compose.onNodeWithText("Gain saved").assertExists()
        compose.onNodeWithText("1.25").assertExists()
        compose.onNodeWithText("Reset").performClick()
        idle()
        assertEquals(1f, device.controller.solarCurrentExtraGain)
        compose.onNodeWithText("1.00").assertExists()
    }

    @Test
    fun debugPageReadsShowTheDevicesAnswers() {
        compose.setContent { DebugPage(bluetooth, solar, currentLanguage = "en", onDismiss = {}) }
        idle()
        compose.onNodeWithText("发送测试").performClick()
        idle()
        compose.onNodeWithText("✅ 测试成功\n发送: 128字节\n接收: 128字节", substring = true).assertExists()

        compose.onNodeWithText("Read ADC").performClick()
        idle()
        // Of the ADC5 fields only TEMP keeps its key in formatAdc5Result; the others are blank.
        val temperature = device.controller.readings().getValue("TEMPERATURE")
        compose.onNodeWithText("TEMP(\u2014) = $temperature", substring = true).assertExists()

        compose.onNodeWithText("Read points").performClick()
        idle()
        // formatCalXy10Result's keys are blank, so its lines show "?" for every point.
        compose.onNodeWithText("?, ?)", substring = true).assertExists()
        assertEquals(
            listOf("\$DEBUG,FRAME_TEST:TEST_START_${"A".repeat(108)}_TEST_END", "\$DEBUG,GET_ADC5", "\$DEBUG,GET_CAL_XY10"),
            device.received.filter { it.startsWith("\$DEBUG") }
        )
    }

    @Test
    fun channelCalibrationIsConfirmedAndItsResultShows() {
        compose.setContent { MeasurementCalibrationPage(bluetooth, currentLanguage = "en", onDismiss = {}) }
        idle()
        compose.onNode(hasSetTextAction() and hasText("Reference value")).performTextInput("13.2")
        compose.onNodeWithText("Calibrate this channel").performClick()
        compose.onNodeWithText("Confirm calibration").assertExists()
        compose.onNodeWithText("Confirm").performClick()
        idle()
        val gain = String.format(Locale.US, "%.4f", device.controller.calibrationGains.getValue("BV"))
        assertNotEquals("1.0000", gain)
        compose.onNodeWithText("Channel BV calibrated, new gain $gain").assertExists()
        compose.onNodeWithText(gain).assertExists()
    }

    @Test
    fun systemInfoShowsTheDeviceAndAFactoryResetRunsToItsEnd() {
        device.controller.model = "BSC301P"
        device.controller.hardwareVersion = "2.1.0"
        device.controller.softwareVersion = "3.4.5"
        compose.setContent {
            val controllerData by solar.controllerData.collectAsStateWithLifecycle()
            val productCapabilities by solar.productCapabilities.collectAsStateWithLifecycle()
            val connectionState by bluetooth.connectionState.collectAsStateWithLifecycle()
            val factoryResetState by bluetooth.factoryResetState.collectAsStateWithLifecycle()
            SystemInfoPage(
                deviceInfo = controllerData.deviceInfo,
                productCapabilities = productCapabilities,
                currentLanguage = "en",
                onDismiss = {},
                onRequestVersionInfo = { bluetooth.requestVersionInfo() },
                isConnected = connectionState == ConnectionState.CONNECTED,
                factoryResetState = factoryResetState,
                onFactoryReset = { bluetooth.factoryReset() }
            )
        }
        idle()
        compose.onNodeWithText("BSC301P").assertExists()
        compose.onNodeWithText("2.1.0").assertExists()
        compose.onNodeWithText("3.4.5").assertExists()

        compose.onNode(hasText("Factory reset") and hasClickAction()).performClick()
        compose.onNodeWithText("Confirm").performClick()
        idle(10_000)
        assertEquals(FactoryResetState.SUCCESS_REBOOTING, bluetooth.factoryResetState.value)
        assertEquals(ConnectionState.DISCONNECTED, bluetooth.connectionState.value)
        compose.onNodeWithText("Factory reset done; the device restarts, please reconnect").assertExists()
        compose.onNode(hasText("Factory reset") and hasClickAction()).assertIsNotEnabled()
    }
}
