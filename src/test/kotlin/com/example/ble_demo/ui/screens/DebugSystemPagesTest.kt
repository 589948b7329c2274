package com.example.ble_demo.ui.screens

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.ble_demo.FactoryResetState
import com.example.ble_demo.SolarAppTestBase
import com.example.ble_demo.ble.ConnectionState
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.annotation.Config

/**
 * The debug, measurement calibration and system info pages of the product app, connected to the
 * controller stand-in. Each page opens by the view-model call the system settings dialog makes
 * (SolarControllerActivityTest goes through the dialog and the password).
 */
@Config(qualifiers = "w411dp-h2400dp")
class DebugSystemPagesTest : SolarAppTestBase() {
    /**
     * A getter, so the controller is looked up from the rule each time it is read, not when the
     * test object is built.
     */
    private val controller get() = device.standIn.controller

    /**
     * Runs after both rules are applied, so the activity exists and quickConnect has asserted
     * CONNECTED before any test body starts.
     */
    @Before
    fun connect() = quickConnect()

    /**
     * Page switches are view-model state, so they are changed on the UI thread; the 500 ms then
     * lets the page compose before it is queried.
     */
    private fun open(show: () -> Unit) {
        rule.runOnUiThread(show)
        idle(500)
    }

    @Test
    fun debugPageSwitchesAndExtraGainChangeTheirSettings() {
        open { solar.showDebugPage() }
        val autoSync = bluetooth.autoSyncTimeOnConnect.value
        val filter = solar.voltageDisplayFilterEnabled.value
        // Index 0 is taken as the auto-sync switch and index 1 as the voltage filter, which the
        // two asserts below check by expecting each saved value to flip.
        rule.onAllNodes(isToggleable())[0].performClick()
        rule.onAllNodes(isToggleable())[1].performClick()
        idle(500)
        assertEquals(!autoSync, bluetooth.autoSyncTimeOnConnect.value)
        assertEquals(!filter, solar.voltageDisplayFilterEnabled.value)

        rule.onNode(hasSetTextAction() and hasText("New gain")).performTextInput("1.25")
        rule.onNodeWithText("Set").performClick()
        idle(500)
        assertEquals(1.25f, controller.solarCurrentExtraGain)
        rule.onNodeWithText("Gain saved").assertExists()
        rule.onNodeWithText("1.25").assertExists()
        rule.onNodeWithText("Reset").performClick()
        idle(500)
        assertEquals(1f, controller.solarCurrentExtraGain)
        rule.onNodeWithText("1.00").assertExists()
    }

    @Test
    fun debugPageReadsShowTheDevicesAnswers() {
        open { solar.showDebugPage() }
        rule.onNodeWithText("发送测试").performClick()
        idle(500)
        rule.onNodeWithText("✅ 测试成功\n发送: 128字节\n接收: 128字节", substring = true).assertExists()

        rule.onNodeWithText("Read ADC").performClick()
        idle(500)
        // Of the ADC5 fields only TEMP keeps its key in formatAdc5Result; the others are blank.
        val temperature = controller.readings().getValue("TEMPERATURE")
        rule.onNodeWithText("TEMP(\u2014) = $temperature", substring = true).assertExists()

        rule.onNodeWithText("Read points").performClick()
        idle(500)
        // formatCalXy10Result's keys are blank, so its lines show "?" for every point.
        rule.onNodeWithText("?, ?)", substring = true).assertExists()
        // The frame test's payload after the colon is 11 + 108 + 9 = 128 characters, the size the
        // result line reports; list equality also proves each of the three debug commands went out
        // once, in click order.
        assertEquals(
            listOf("\$DEBUG,FRAME_TEST:TEST_START_${"A".repeat(108)}_TEST_END", "\$DEBUG,GET_ADC5", "\$DEBUG,GET_CAL_XY10"),
            device.standIn.received.filter { it.startsWith("\$DEBUG") }
        )
    }

    @Test
    fun channelCalibrationIsConfirmedAndItsResultShows() {
        open { solar.showMeasurementCalibrationPage() }
        rule.onNode(hasSetTextAction() and hasText("Reference value")).performTextInput("13.2")
        rule.onNodeWithText("Calibrate this channel").performClick()
        rule.onNodeWithText("Confirm calibration").assertExists()
        rule.onNodeWithText("Confirm").performClick()
        idle(500)
        // Locale.US keeps the decimal point fixed whatever the default locale; comparing with
        // 1.0000 proves the calibration changed the gain.
        val gain = String.format(Locale.US, "%.4f", controller.calibrationGains.getValue("BV"))
        assertNotEquals("1.0000", gain)
        rule.onNodeWithText("Channel BV calibrated, new gain $gain").assertExists()
        rule.onNodeWithText(gain).assertExists()
    }

    @Test
    fun systemInfoShowsTheDeviceAndAFactoryResetRunsToItsEnd() {
        // Set after the connect in connect(); the asserts below check that the page shows these
        // values.
        controller.model = "BSC301P"
        controller.hardwareVersion = "2.1.0"
        controller.softwareVersion = "3.4.5"
        open { solar.showSystemInfoPage() }
        rule.onNodeWithText("BSC301P").assertExists()
        rule.onNodeWithText("2.1.0").assertExists()
        rule.onNodeWithText("3.4.5").assertExists()

        rule.onNode(hasText("Factory reset") and hasClickAction()).performClick()
        rule.onNodeWithText("Confirm").performClick()
        // Ten seconds of looper time covers the reset command, its answer and the disconnect as
        // the device restarts.
        idle(10_000)
        assertEquals(FactoryResetState.SUCCESS_REBOOTING, bluetooth.factoryResetState.value)
        assertEquals(ConnectionState.DISCONNECTED, bluetooth.connectionState.value)
        // The page tells of it, and the app's snackbar too.
        rule.onAllNodesWithText("Factory reset done; the device restarts, please reconnect").assertCountEquals(2)
        rule.onNode(hasText("Factory reset") and hasClickAction()).assertIsNotEnabled()
    }
}
