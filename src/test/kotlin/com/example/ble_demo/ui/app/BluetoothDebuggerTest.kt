/*
 * Drives MainActivity under Robolectric against SolarControllerStandIn. Each test scans and
 * connects through the UI, acts on a tab, then checks what the device received or what the screen
 * shows. idle advances the main looper's clock so delayed Bluetooth callbacks run before Compose
 * settles.
 */
package com.example.ble_demo.ui.app

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.ble_demo.MainActivity
import com.example.ble_demo.stubs.SolarControllerStandIn
import com.example.ble_demo.stubs.SolarControllerStandInRule
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The Bluetooth debugger (MainActivity) against the controller stand-in, one test per job. */
@RunWith(AndroidJUnit4::class)
class BluetoothDebuggerTest {
    /**
     * Order 0 makes this rule wrap the Compose rule, so it is in place before MainActivity
     * launches and outlives it.
     */
    @get:Rule(order = 0) val dev = SolarControllerStandInRule()
    @get:Rule(order = 1) val ui = createAndroidComposeRule<MainActivity>()

    /**
     * idleFor runs every main-looper task due within ms of simulated time; waitForIdle then lets
     * Compose finish recomposing.
     */
    private fun idle(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)
        ui.waitForIdle()
    }

    private fun tap(text: String) = ui.onNodeWithText(text).performClick().also { idle(100) }

    /** Scans, taps the BSM device in the list and waits for the connection's first queries. */
    private fun connect() {
        tap("扫描设备")
        tap("BSM-01A7")
        idle(10_000)
        ui.onNodeWithText("已连接").assertIsDisplayed()
    }

    /**
     * Counts exact matches only, so a test can compare counts before and after an action.
     */
    private fun sent(frame: String) = dev.standIn.received.count { it == frame }

    @Test
    fun scanListsTheBsmDeviceAndATapConnects() {
        dev.standIn.controller.setReading("BV", "13.37V")
        connect()
        assertTrue(dev.standIn.isConnected)
        // The 13.37V reading appears as 13.37 V, with a space.
        ui.onNodeWithText("13.37 V").assertIsDisplayed()
    }

    @Test
    fun aCommandButtonSendsItsCommand() {
        connect()
        tap("控制器")
        tap("胶体电池")
        idle(1_000)
        assertEquals(1, sent("\$CFG,BAT_TYPE=1"))
    }

    @Test
    fun aTypedAsciiCommandIsSentAndItsReplyShows() {
        connect()
        dev.standIn.controller.model = "BSC-TYPED"
        // The count is taken before the tap, so only the typed send is measured below.
        val before = sent("\$GET,VERSION")
        tap("ASCII")
        // The padding spaces do not reach the device: the frame counted below is the bare
        // $GET,VERSION.
        ui.onNodeWithText("ASCII命令").performTextInput(" \$GET,VERSION ")
        tap("发送")
        idle(1_000)
        assertEquals(before + 1, sent("\$GET,VERSION"))
        // The reply line can lie below the visible area, so the scrollable list is scrolled to it
        // first.
        ui.onNode(hasScrollAction()).performScrollToNode(hasText("MODEL=BSC-TYPED", substring = true))
        ui.onNodeWithText("MODEL=BSC-TYPED", substring = true).assertIsDisplayed()
    }

    @Test
    fun receivedDataShows() {
        connect()
        // A notification that isn't text reaches the data tab as hex.
        val adapter = (ui.activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // The last GATT opened for this address is the live connection.
        val gatt = shadowOf(adapter.getRemoteDevice("C0:DE:00:00:01:A7")).bluetoothGatts.last()
        val notify: BluetoothGattCharacteristic =
            gatt.getService(SolarControllerStandIn.SERVICE).getCharacteristic(SolarControllerStandIn.NOTIFY)
        // Sets the value and calls the callback directly, as a notification from the device would.
        @Suppress("DEPRECATION")
        notify.value = byteArrayOf(0xA5.toByte(), 0xFF.toByte(), 0x01)
        @Suppress("DEPRECATION")
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, notify)
        idle(100)
        tap("数据")
        ui.onNodeWithText("A5 FF 01", substring = true).assertIsDisplayed()
    }

    @Test
    fun theLogShowsAndClears() {
        tap("扫描设备")
        tap("日志")
        // The scan alone writes this log line; no connection is needed.
        ui.onNodeWithText("开始扫描设备...", substring = true).assertIsDisplayed()
        tap("清空")
        assertTrue(ui.onAllNodesWithText("开始扫描设备...", substring = true).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun disconnectDropsTheLink() {
        connect()
        tap("断开连接")
        idle(1_000)
        ui.onNodeWithText("未连接").assertIsDisplayed()
        assertFalse(dev.standIn.isConnected)
    }
}
