package com.example.ble_demo

import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.example.ble_demo.ble.ConnectionState
import com.example.ble_demo.stubs.SolarControllerStandInRule
import com.example.ble_demo.ui.components.StringResources
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Base of the tests that run the product app from SolarControllerActivity, with the controller
 * stand-in (stubs/) advertising, on a screen tall enough for the tabs' lists.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
abstract class SolarAppTestBase {
    @get:Rule(order = 0)
    val device = SolarControllerStandInRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<SolarControllerActivity>()

    protected val solar get() = ViewModelProvider(rule.activity)[SolarControllerViewModel::class.java]
    protected val bluetooth get() = ViewModelProvider(rule.activity)[BluetoothViewModel::class.java]

    /** The saved language outlives a test here, so each test starts in English. */
    @Before
    fun english() = rule.runOnUiThread { solar.setLanguage("en") }

    protected fun en(key: String) = StringResources.getString(key, "en")

    /** Opens a tab (its key is its label's key) through the bottom navigation, as a user does. */
    protected fun openTab(tab: String) {
        rule.onNode(hasText(en(tab)) and isSelectable()).performClick()
    }

    protected fun idle(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)
        rule.waitForIdle()
    }

    /** Connects through the top bar's quick connect, as a user does. */
    protected fun quickConnect() {
        rule.onNodeWithContentDescription("Quick connect").performClick()
        idle(15_000)
        assertEquals(ConnectionState.CONNECTED, bluetooth.connectionState.value)
    }
}
