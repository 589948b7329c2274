package com.example.ble_demo.ui.screens

import android.content.Context
import android.util.Base64
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.example.ble_demo.SolarAppTestBase
import com.example.ble_demo.ble.KeyRecordCache
import com.example.ble_demo.ble.KeyRecordCurve
import com.example.ble_demo.ble.KeyRecordInfo
import org.junit.Assert.assertTrue
import org.junit.Test

/** The home and battery tabs of the product app, on the controller stand-in (stubs/). */
class HomeAndBatteryTabsTest : SolarAppTestBase() {
    @Test
    fun homeTabShowsTheControllersReadingsAndRefreshAsksAgain() {
        // The home tab shows the battery voltage compensated for the line (BCV).
        mapOf("BCV" to "13.37V", "SV" to "18.52V", "BP" to "12.3W", "CN3767" to "CHARGING")
            .forEach { (key, value) -> device.standIn.controller.setReading(key, value) }
        quickConnect()
        rule.onNodeWithText("13.37 V").assertExists()
        rule.onNodeWithText("18.52 V").assertExists()
        rule.onNodeWithText("12.3 W").assertExists()
        rule.onNodeWithText("Charging").assertExists()
        val before = device.standIn.received.size
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Refresh"))
        rule.onNodeWithText("Refresh").performClick()
        idle(1_000)
        val asked = device.standIn.received.drop(before)
        assertTrue(asked.toString(), asked.containsAll(listOf("\$QUERY,REALTIME", "\$QUERY,ENERGY")))
    }

    @Test
    fun batteryTabAsksForTheRecordStatusAndShowsTheClientsAnswer() {
        quickConnect()
        openTab("battery")
        idle(1_000)
        assertTrue(device.standIn.received.toString(), "\$KEYREC,STATUS" in device.standIn.received)
        // The client checks the reply's version under a key the code leaves blank, so it reports
        // the device as unsupported and the card says so.
        rule.onNodeWithText("Error: UNSUPPORTED").assertExists()
    }

    @Test
    fun cachedRecordsOfTheLastDeviceShowOfflineWithTheirGrade() {
        // A device-analysed start-up from 12.6 V down to 9.0 V: a 3.6 V drop grades "Fair".
        val curve = KeyRecordCurve(
            KeyRecordInfo(4, 1_700_000_000L, 300, 30, 6000, 1, 4, 12600, 1000, 600, 800, 9000),
            List(30) { 12600 }, List(30) { 0 }, List(30) { 12600 }, List(30) { 10 },
        )
        // The battery tab reads the cache when it opens.
        rule.activity.getSharedPreferences("key_record_cache_v1", Context.MODE_PRIVATE).edit()
            .putString("last_device", "AA:BB")
            .putString("AA:BB", Base64.encodeToString(KeyRecordCache.encode(listOf(curve)), Base64.NO_WRAP))
            .commit()
        openTab("battery")
        rule.onNodeWithText("Offline · 0 points").assertExists()
        rule.onNodeWithText("#4").assertExists()
        rule.onNodeWithText("Fair").assertExists()
        rule.onNodeWithText("Start-up voltage curve").assertExists()
        assertTrue(device.standIn.received.isEmpty())
    }
}
