package com.example.ble_demo

import android.graphics.Bitmap
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.espresso.Espresso.onView
import androidx.test.espresso.action.ViewActions.captureToBitmap
import androidx.test.espresso.matcher.ViewMatchers.isRoot
import com.example.ble_demo.stubs.SolarControllerStandInRule
import java.io.File
import java.io.FileOutputStream
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The Bluetooth debugger as it starts: the connection card above the five tabs, scan tab first. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    // The program starts with the controller stand-in in reach (stubs/), as the README's start command runs it.
    @get:Rule(order = 0)
    val device = SolarControllerStandInRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsDisconnectedOnTheScanTabAndWritesAScreenshot() {
        rule.onNodeWithText("未连接").assertIsDisplayed()
        rule.onNodeWithText("扫描设备").assertIsDisplayed()
        rule.onNodeWithText("未发现设备").assertIsDisplayed()
        // Compose's captureToImage() times out under Robolectric; Espresso's captureToBitmap works.
        onView(isRoot()).perform(captureToBitmap { bitmap ->
            val out = File("target/screenshots/main-activity.png")
            out.parentFile.mkdirs()
            FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${out.absolutePath}")
        })
    }
}
