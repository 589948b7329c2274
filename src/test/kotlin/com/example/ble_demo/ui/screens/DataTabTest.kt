package com.example.ble_demo.ui.screens

import android.app.Application
import android.content.ComponentName
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.ble_demo.BluetoothViewModel
import com.example.ble_demo.SolarControllerViewModel
import com.example.ble_demo.ble.ConnectionState
import com.example.ble_demo.data.DeviceRepository
import com.example.ble_demo.stubs.SolarControllerStandIn
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * The data tab against the controller stand-in, with the two view models and the repository joined
 * as SolarControllerApp joins them and its "data" branch's call of DataTab.
 */
@RunWith(AndroidJUnit4::class)
class DataTabTest {
    private val rule = createAndroidComposeRule<ComponentActivity>()

    // The manifest has no ComponentActivity (no ui-test-manifest): register it before the rule starts it.
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule { base, _ ->
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        base
    }.around(rule)

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val scope = CoroutineScope(Dispatchers.Main)
    private lateinit var device: SolarControllerStandIn
    private lateinit var bluetooth: BluetoothViewModel
    private lateinit var solar: SolarControllerViewModel

    @After
    fun tearDown() = scope.cancel()

    private fun idle(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)
        rule.waitForIdle()
    }

    private fun sent(prefix: String) = device.received.filter { it.startsWith(prefix) }

    /** Shows the data tab of a disconnected app, as SolarControllerApp does. */
    private fun showDataTab() {
        device = SolarControllerStandIn.install()
        bluetooth = BluetoothViewModel(app)
        solar = SolarControllerViewModel(app)
        val repository = DeviceRepository(bluetooth.bluetoothManager)
        bluetooth.bluetoothManager.solarViewModel = solar
        solar.setDeviceRepository(repository)
        scope.launch { bluetooth.solarData.collect { solar.syncDataFromBluetooth(it); solar.syncTimeDataFromBluetooth(it) } }
        scope.launch { bluetooth.filteredDevices.collect {} }
        rule.setContent {
            val realtimeDataPoints by solar.realtimeDataPoints.collectAsState()
            val capacityMeterData by solar.capacityMeterData.collectAsState()
            val statsValidityUiState by solar.statsValidityUiState.collectAsState()
            val dailyRecords by solar.dailyRecords.collectAsState()
            val monthlyRecords by solar.monthlyRecords.collectAsState()
            val voltHistoryPoints by solar.voltHistoryPoints.collectAsState()
            val historyReadProgress by solar.historyReadProgress.collectAsState()
            DataTab(
                realtimeDataPoints, capacityMeterData, statsValidityUiState, dailyRecords, monthlyRecords,
                voltHistoryPoints, historyReadProgress, "en",
                { repository.queryEnergy() }, { repository.queryDaily7() }, { repository.queryMonthly12() },
                { repository.queryVolt48H() }, { repository.clearVolt48H() }, { repository.triggerHourlySnapshot() },
                { repository.triggerDailyArchive() }, { repository.clearStatistics() }, Modifier.fillMaxSize()
            )
        }
    }

    /** Scans, connects to the stand-in and lets the connection's first queries run. */
    private fun connect() {
        bluetooth.startScan()
        idle(100)
        bluetooth.connectToDevice(bluetooth.filteredDevices.value.targetDevices.single())
        idle(10_000)
        assertEquals(ConnectionState.CONNECTED, bluetooth.connectionState.value)
    }

    private fun scrollTo(text: String) = rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text, substring = true))

    @Test
    fun voltHistoryIsReadPageByPageChartedAnalysedAndCleared() {
        showDataTab()
        connect()
        // The stand-in holds ten records: pages 0, 1 and 2, the later two asked for by snapshot.
        assertEquals(3, sent("\$QUERY,VOLT48H,").size)
        val points = solar.voltHistoryPoints.value
        assertEquals(10, points.size)
        // A tap at the right end of the plot selects the last record, from the third page.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange))
            .performTouchInput { click(centerRight.copy(x = right - 2f)) }
        rule.onNodeWithText(String.format("Battery voltage: %.2fV", points.last().batteryVoltageV)).assertExists()
        rule.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch)).performClick()
        rule.onNodeWithText("Method ⓘ", substring = true).assertExists()

        rule.onNodeWithText("Clear history").performClick()
        rule.onNodeWithText("Confirm").performClick()
        idle(500)
        assertEquals(listOf("\$DEBUG,CLEAR_VOLT48H"), sent("\$DEBUG,CLEAR_VOLT48H"))
        // Read again, the history is empty.
        rule.onNodeWithText("Retry").performClick()
        idle(500)
        assertTrue(solar.voltHistoryPoints.value.isEmpty())
        rule.onNodeWithText("No data yet").assertExists()
    }

    @Test
    fun realtimePowerAndVoltageChartsGainPoints() {
        showDataTab()
        scrollTo("Voltage chart")
        rule.onNodeWithText("No data").assertExists()
        rule.onNodeWithText("Connect a device to start collecting").assertExists()
        connect()
        device.controller.setReading("SV", "18.50V")
        idle(3_000)
        rule.onNodeWithText("Solar voltage: 18.50V", substring = true).assertExists()
        device.controller.setReading("SV", "19.25V")
        idle(3_000)
        rule.onNodeWithText("Solar voltage: 19.25V", substring = true).assertExists()
        rule.onNodeWithText("Power").assertExists()
        rule.onNodeWithText("No data").assertDoesNotExist()
        rule.onNodeWithText("Connect a device to start collecting").assertDoesNotExist()
    }

    @Test
    fun statisticsShowWhatTheControllerReportedAndClear() {
        showDataTab()
        // No charging power: the energy figures stay at what the device holds.
        device.controller.setReading("BP", "0.0W")
        connect()
        // Today's and the total energy (the archive's days included), then days and months.
        scrollTo("Solar total")
        rule.onNodeWithText("42.0 Wh").assertExists()
        rule.onNodeWithText("63251.0 Wh").assertExists()
        scrollTo("Last 12 months")
        rule.onNodeWithText("373.0 Wh   Maximum 76.0 W").assertExists()
        rule.onNodeWithText("10150.0 Wh   Maximum 103.0 W").assertExists()

        scrollTo("Clear statistics")
        rule.onNodeWithText("Clear statistics").performClick()
        rule.onNodeWithText("Confirm").performClick()
        idle(500)
        assertEquals(listOf("\$DEBUG,CLEAR_STATS"), sent("\$DEBUG,CLEAR_STATS"))
        // Refreshed, the energy card shows the cleared totals.
        rule.onAllNodesWithContentDescription("Refresh")[0].performClick()
        idle(500)
        rule.onAllNodesWithText("0.0 Wh").assertCountEquals(2)
    }
}
