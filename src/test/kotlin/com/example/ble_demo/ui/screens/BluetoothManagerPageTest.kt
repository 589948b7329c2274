package com.example.ble_demo.ui.screens

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.ble_demo.BluetoothViewModel
import com.example.ble_demo.MainActivity
import com.example.ble_demo.SolarControllerViewModel
import com.example.ble_demo.stubs.SolarControllerStandInRule
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The Bluetooth page against the controller stand-in, hosted in MainActivity (SolarControllerActivity,
 * which opens it from its top bar, isn't built yet) with the two view models joined as the app joins them.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class BluetoothManagerPageTest {
    @get:Rule(order = 0) val dev = SolarControllerStandInRule()
    @get:Rule(order = 1) val ui = createAndroidComposeRule<MainActivity>()

    @Before
    fun openPage() {
        // A second device, not a BSM one, advertises as well.
        val adapter = (ui.activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        val phone = adapter.getRemoteDevice("11:22:33:44:55:66")
        shadowOf(phone).setName("Phone-X")
        @Suppress("DEPRECATION")
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(phone, null, -70, SystemClock.elapsedRealtimeNanos()))
        val models = ViewModelProvider(ui.activity)
        val bluetooth = models[BluetoothViewModel::class.java]
        val solar = models[SolarControllerViewModel::class.java]
        bluetooth.bluetoothManager.solarViewModel = solar
        ui.activity.setContent {
            val data by bluetooth.solarData.collectAsState()
            LaunchedEffect(data) { solar.syncDataFromBluetooth(data) }
            BluetoothManagerPage(bluetooth, solar, language = "zh", onDismiss = {})
        }
    }

    private fun idle(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)
        ui.waitForIdle()
    }

    private fun tap(text: String, substring: Boolean = false) =
        ui.onNodeWithText(text, substring).performClick().also { idle(100) }

    private fun connect() {
        tap("扫描设备")
        tap("BSM-01A7")
        idle(10_000)
        ui.onNodeWithText("已连接").assertIsDisplayed()
    }

    private fun shown(text: String) = ui.onAllNodesWithText(text, substring = true).onFirst().assertIsDisplayed()

    private fun label(text: String) =
        ui.onNodeWithText(text, substring = true).fetchSemanticsNode().config[SemanticsProperties.Text].first().text

    @Test
    fun listsTheBsmDeviceApartFromOthersConnectsOnATapAndDisconnects() {
        tap("扫描设备")
        ui.onNodeWithText("控制器设备").assertIsDisplayed()
        ui.onNodeWithText("Phone-X").assertDoesNotExist()
        tap("其他设备")
        ui.onNodeWithText("Phone-X").assertIsDisplayed()
        tap("BSM-01A7")
        idle(10_000)
        ui.onNodeWithText("已连接").assertIsDisplayed()
        tap("断开连接")
        idle(1_000)
        ui.onNodeWithText("未连接").assertIsDisplayed()
        assertFalse(dev.standIn.isConnected)
    }

    @Test
    fun theProtocolRecordShowsFramesSentAndReceivedPausesAndClears() {
        dev.standIn.controller.setReading("BV", "13.37V")
        connect()
        tap("数据接收")
        shown("\$QUERY,REALTIME")
        shown("\$REALTIME,BV=13.37V")
        tap("暂停")
        val paused = label("协议数据 (")
        idle(5_000)
        ui.onNodeWithText("已暂停刷新").assertIsDisplayed()
        assertEquals(paused, label("协议数据 ("))
        tap("清空")
        idle(3_000)
        ui.onNodeWithText("暂无协议数据").assertIsDisplayed()
    }

    @Test
    fun theRealtimeTabShowsThePoints() {
        dev.standIn.controller.setReading("BV", "13.37V")
        connect()
        tap("数据接收")
        tap("实时数据 (", substring = true)
        shown("BAT 13.37V")
    }
}
