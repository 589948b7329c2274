/*
 * Checks the Bluetooth page opened from the product app's top bar. A second advertiser is added
 * before each test. The tests scan, find the BSM device under target devices and the other under
 * other devices, then connect. They read the protocol and realtime data tabs, pause and clear the
 * record, and disconnect, with idle advancing simulated time after each tap.
 */
package com.example.ble_demo.ui.screens

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.ble_demo.SolarAppTestBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The Bluetooth page, opened from the product app's top bar, against the controller stand-in. */
class BluetoothManagerPageTest : SolarAppTestBase() {
    @Before
    fun openPage() {
        // A second device, not a BSM one, advertises as well.
        val adapter = rule.activity.getSystemService(BluetoothManager::class.java)!!.adapter
        val phone = adapter.getRemoteDevice("11:22:33:44:55:66")
        shadowOf(phone).setName("Phone-X")
        // Phone-X advertises with RSSI −70 and no scan record through the shadow scanner.
        @Suppress("DEPRECATION")
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(phone, null, -70, SystemClock.elapsedRealtimeNanos()))
        rule.onNodeWithContentDescription(en("bluetoothManager")).performClick()
    }

    /**
     * substring lets a tap hit a label that goes on past the given text, such as the realtime tab
     * label after its opening parenthesis.
     */
    private fun tap(text: String, substring: Boolean = false) =
        rule.onNodeWithText(text, substring).performClick().also { idle(100) }

    private fun connect() {
        tap(en("scanDevices"))
        tap("BSM-01A7")
        idle(10_000)
        rule.onNodeWithText(en("connected")).assertIsDisplayed()
    }

    // The page covers the app, whose bottom bar has a tab of the same name.
    private fun openDataTab() =
        rule.onNode(hasText(en("dataReceiveTab")) and hasAnySibling(hasText(en("deviceScanTab")))).performClick().also { idle(100) }

    /**
     * Several nodes can hold a frame's text; the first of them must be visible.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).onFirst().assertIsDisplayed()

    /**
     * Returns the node's full text, so the label can be compared across a pause.
     */
    private fun label(text: String) =
        rule.onNodeWithText(text, substring = true).fetchSemanticsNode().config[SemanticsProperties.Text].first().text

    @Test
    fun listsTheBsmDeviceApartFromOthersConnectsOnATapAndDisconnects() {
        tap(en("scanDevices"))
        rule.onNodeWithText(en("targetDevices")).assertIsDisplayed()
        // Phone-X is not in the target list; it shows only once other devices is opened.
        rule.onNodeWithText("Phone-X").assertDoesNotExist()
        tap(en("otherDevices"))
        rule.onNodeWithText("Phone-X").assertIsDisplayed()
        tap("BSM-01A7")
        idle(10_000)
        rule.onNodeWithText(en("connected")).assertIsDisplayed()
        tap(en("disconnect"))
        idle(1_000)
        rule.onNodeWithText(en("disconnected")).assertIsDisplayed()
        assertFalse(device.standIn.isConnected)
    }

    @Test
    fun theProtocolRecordShowsFramesSentAndReceivedPausesAndClears() {
        device.standIn.controller.setReading("BV", "13.37V")
        connect()
        openDataTab()
        shown("\$QUERY,REALTIME")
        shown("\$REALTIME,BV=13.37V")
        tap(en("pause"))
        // The label is read right after pausing and must be unchanged after 5 more seconds with
        // the link still up.
        val paused = label(en("protocolDataTab") + " (")
        idle(5_000)
        rule.onNodeWithText(en("protocolRefreshPaused")).assertIsDisplayed()
        assertEquals(paused, label(en("protocolDataTab") + " ("))
        tap(en("clear"))
        // Three seconds after clearing, the record still shows no data.
        idle(3_000)
        rule.onNodeWithText(en("noProtocolData")).assertIsDisplayed()
    }

    @Test
    fun theRealtimeTabShowsThePoints() {
        device.standIn.controller.setReading("BV", "13.37V")
        connect()
        openDataTab()
        tap(en("realtimeDataTab") + " (", substring = true)
        shown("BAT 13.37V")
    }
}
