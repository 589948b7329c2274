package com.example.ble_demo.ui.screens

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.example.ble_demo.SolarAppTestBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The info tab of the product app, on the controller stand-in (stubs/). */
class InfoTabTest : SolarAppTestBase() {
    @Test
    fun infoTabReadsTheDeviceLogAndClearingEmptiesIt() {
        quickConnect()
        openTab("info")
        rule.onNodeWithText(device.standIn.controller.model).assertIsDisplayed()

        // The app reads the stand-in's log on connect, and Refresh reads it again: a boot entry and
        // a panel-connected entry at 18.40 V.
        val before = device.standIn.received.size
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Refresh"))
        rule.onNodeWithText("Refresh").performClick()
        idle(5_000)
        assertTrue("\$LOG,GET_COUNT" in device.standIn.received.drop(before))
        rule.onNodeWithText("Device log read").assertIsDisplayed()
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("开机"))
        rule.onNodeWithText("18.40V").assertIsDisplayed()

        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Clear log"))
        rule.onNodeWithText("Clear log").performClick()
        idle(5_000)
        rule.onNodeWithText("The device log is empty").assertIsDisplayed()
        rule.onNodeWithText("开机").assertDoesNotExist()
        val log = device.standIn.received.filter { it.startsWith("\$LOG") }
        assertEquals(listOf("\$LOG,CLEAR", "\$LOG,GET_COUNT"), log.takeLast(2))
    }
}
