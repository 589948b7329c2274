package com.example.ble_demo.ui.screens

import android.content.ComponentName
import android.content.Context
import android.util.Base64
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.ble.KeyRecordCache
import com.example.ble_demo.ble.KeyRecordCurve
import com.example.ble_demo.ble.KeyRecordInfo
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BatteryTabCacheTest {
    private val rule = createAndroidComposeRule<ComponentActivity>()

    // The compose rule hosts the tab in a bare ComponentActivity, which the app's manifest does not
    // declare: it is registered with the package manager before the rule starts it.
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val context = ApplicationProvider.getApplicationContext<Context>()
                shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }.around(rule)

    @Test
    fun cachedRecordsOfTheLastDeviceShowOfflineWithTheirGrade() {
        // A device-analysed start-up from 12.6 V down to 9.0 V: a 3.6 V drop grades "Fair".
        val curve = KeyRecordCurve(
            KeyRecordInfo(4, 1_700_000_000L, 300, 30, 6000, 1, 4, 12600, 1000, 600, 800, 9000),
            List(30) { 12600 }, List(30) { 0 }, List(30) { 12600 }, List(30) { 10 },
        )
        ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("key_record_cache_v1", Context.MODE_PRIVATE).edit()
            .putString("last_device", "AA:BB")
            .putString("AA:BB", Base64.encodeToString(KeyRecordCache.encode(listOf(curve)), Base64.NO_WRAP))
            .commit()
        val sent = mutableListOf<String>()
        rule.setContent {
            BatteryTab(BluetoothSolarData(), false, null, Float.NaN, "en", {}, { c, _ -> sent += c })
        }
        rule.onNodeWithText("Offline · 0 points").assertExists()
        rule.onNodeWithText("#4").assertExists()
        rule.onNodeWithText("Fair").assertExists()
        rule.onNodeWithText("Start-up voltage curve").assertExists()
        check(sent.isEmpty()) { "offline, nothing is sent: $sent" }
    }
}
