package com.example.ble_demo.ui.screens

import android.app.Application
import android.content.ComponentName
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.ble_demo.BluetoothViewModel
import com.example.ble_demo.SolarControllerViewModel
import com.example.ble_demo.ble.ConnectionState
import com.example.ble_demo.stubs.SolarControllerStandIn
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The info tab with the two view models joined as SolarControllerApp joins them, on the stand-in. */
@RunWith(AndroidJUnit4::class)
class InfoTabTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    val rule = createAndroidComposeRule<ComponentActivity>()

    // The manifest has no ComponentActivity (no ui-test-manifest): register it before the rule starts it.
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule { base, _ ->
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        base
    }.around(rule)

    private fun idle(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)
        rule.waitForIdle()
    }

    @Test
    fun infoTabReadsTheDeviceLogAndClearingEmptiesIt() {
        val device = SolarControllerStandIn.install()
        val bluetooth = BluetoothViewModel(app)
        val solar = SolarControllerViewModel(app)
        bluetooth.bluetoothManager.solarViewModel = solar
        solar.sendDeviceLogCommand = { command, callback -> bluetooth.bluetoothManager.sendDeviceLogCommand(command, callback) }
        rule.setContent {
            val solarData by bluetooth.solarData.collectAsState()
            val connectionState by bluetooth.connectionState.collectAsState()
            val controllerData by solar.controllerData.collectAsState()
            val logEvents by solar.logEvents.collectAsState()
            val deviceLogStatus by solar.deviceLogStatus.collectAsState()
            val statistics by solar.statistics.collectAsState()
            bluetooth.filteredDevices.collectAsState()
            LaunchedEffect(solarData) { solar.syncDataFromBluetooth(solarData) }
            InfoTab(
                controllerData, solarData, connectionState == ConnectionState.CONNECTED, "en", logEvents,
                deviceLogStatus, statistics, { solar.clearLogs() }, { solar.refreshLogsFromDevice() },
                { bluetooth.sendCommand(it) },
            )
        }
        bluetooth.startScan()
        idle(100)
        bluetooth.connectToDevice(bluetooth.filteredDevices.value.targetDevices.single())
        idle(10_000)
        rule.onNodeWithText(device.controller.model).assertIsDisplayed()

        // The stand-in's log holds a boot entry and a panel-connected entry at 18.40 V.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Refresh"))
        rule.onNodeWithText("Refresh").performClick()
        idle(5_000)
        rule.onNodeWithText("Device log read").assertIsDisplayed()
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("开机"))
        rule.onNodeWithText("18.40V").assertIsDisplayed()

        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Clear log"))
        rule.onNodeWithText("Clear log").performClick()
        idle(5_000)
        rule.onNodeWithText("The device log is empty").assertIsDisplayed()
        rule.onNodeWithText("开机").assertDoesNotExist()
        assertEquals(listOf("\$LOG,CLEAR", "\$LOG,GET_COUNT"), device.received.filter { it.startsWith("\$LOG") }.takeLast(2))
    }
}
