package com.example.ble_demo

import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso.onView
import androidx.test.espresso.action.ViewActions.captureToBitmap
import androidx.test.espresso.matcher.ViewMatchers.isRoot
import com.example.ble_demo.ui.dialogs.DEBUG_PASSWORD
import java.io.File
import java.io.FileOutputStream
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The product app from its activity, with the controller stand-in (stubs/) advertising. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SolarControllerActivityTest : SolarAppTestBase() {
    @Test
    fun eachBottomTabOpens() {
        val tabs = listOf("Battery" to "krTitle", "Data" to "realtimeCharts", "Settings" to "guideKey", "Info" to "deviceLogTitle", "Home" to "homePurposeTitle")
        for ((label, shown) in tabs) {
            rule.onNodeWithText(label).performClick()
            rule.onNodeWithText(en(shown)).assertIsDisplayed()
        }
    }

    @Test
    fun languageSwitchChangesTheTexts() {
        rule.onNodeWithContentDescription("System settings").performClick()
        rule.onNodeWithText("中文").performClick()
        rule.onNodeWithText("关闭").performClick()
        rule.onNodeWithText("太阳能充电控制器").assertIsDisplayed()
        rule.onNodeWithText("电池").assertIsDisplayed()
        rule.onNodeWithText("车载太阳能补电").assertIsDisplayed()
    }

    // At widths from 360 dp a focused text field in a dialog never lets Compose get idle under
    // Robolectric (any dialog, not only this one), so the password is typed on a narrow screen.
    @Test
    @Config(qualifiers = "w320dp-h470dp")
    fun settingsDialogOpensEachPage() {
        rule.onNodeWithContentDescription("System settings").performClick()
        rule.onNodeWithText(en("debugPage")).performClick()
        // A wrong password keeps the dialog open with an error; the right one opens the page.
        rule.onNode(hasSetTextAction()).performTextReplacement("0000")
        rule.onNodeWithText("Confirm").performClick()
        rule.onNodeWithText("Wrong password").assertIsDisplayed()
        rule.onNode(hasSetTextAction()).performTextReplacement(DEBUG_PASSWORD)
        rule.onNodeWithText("Confirm").performClick()
        rule.onNodeWithText(en("autoSyncOnConnect")).assertIsDisplayed()
        rule.runOnUiThread { solar.hideDebugPage() }
        rule.onNodeWithContentDescription("System settings").performClick()
        rule.onNodeWithText(en("measurementCalibration")).performClick()
        rule.onNodeWithText(en("calibrationSettingsTitle")).assertIsDisplayed()
        rule.runOnUiThread { solar.hideMeasurementCalibrationPage() }
        rule.onNodeWithContentDescription("System settings").performClick()
        rule.onNodeWithText(en("systemInfo")).performClick()
        // The row's text is the page's title and its info card's; the dialog has closed.
        rule.onNodeWithText(en("languageSetting")).assertDoesNotExist()
        rule.onAllNodesWithText(en("systemInfo")).assertCountEquals(2)
    }

    @Test
    fun quickConnectConnectsToTheStandInAndWritesAScreenshot() {
        quickConnect()
        assertTrue(device.standIn.isConnected)
        onView(isRoot()).perform(captureToBitmap { bitmap ->
            val out = File(System.getProperty("screenshot.dir", "target/screenshots"), "solar-controller.png")
            out.parentFile.mkdirs()
            FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${out.absolutePath}")
        })
    }

    @Test
    fun alertMessageFromTheDeviceShowsInTheDialog() {
        rule.onNodeWithContentDescription("Quick connect").performClick()
        // The device fails the battery history read that the app starts on connect, before its
        // first page; the app tells of it in the alert dialog.
        val looper = shadowOf(Looper.getMainLooper())
        while (device.standIn.received.none { it.startsWith("\$QUERY,VOLT48H") }) {
            looper.runOneTask()
        }
        device.standIn.push("\$ERR,VOLT48H,BUSY")
        rule.onNodeWithText(en("historyReadFailedDetail")).assertIsDisplayed()
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText(en("historyReadFailedDetail")).assertDoesNotExist()
        // A numbered alert shows its title and text from the code table; 1204 is filtered out.
        device.standIn.push("\$ALERT,CODE=1101,LEVEL=WARNING")
        rule.onNodeWithText("电池电量低").assertIsDisplayed()
        rule.onNodeWithText("电池电量偏低，请注意充电").assertIsDisplayed()
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText("电池电量低").assertDoesNotExist()
        device.standIn.push("\$ALERT,CODE=1204,LEVEL=ERROR")
        rule.onNodeWithText("OK").assertDoesNotExist()
    }

    @Test
    fun bmsAlertWaitsForItsAcknowledgementAndOffersARetry() {
        quickConnect()
        device.standIn.raiseBmsAlert(14.4f, 15.2f)
        idle(100)
        rule.onNodeWithText("Charge target 14.40 V, protection tripped at 15.20 V").assertIsDisplayed()
        // The app refuses to send the acknowledgement on purpose (sendManagedCommand), so it
        // times out after 5 s and the dialog stays with a retry.
        rule.onNodeWithText(en("confirmText")).performClick()
        idle(5_100)
        rule.onNodeWithText(en("alertAckFailed")).assertIsDisplayed()
        rule.onNodeWithText(en("retryText")).assertIsDisplayed()
    }
}
