package com.example.ble_demo.ui.screens

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import com.example.ble_demo.SolarAppTestBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The data tab of the product app, opened through the bottom navigation, against the controller stand-in. */
class DataTabTest : SolarAppTestBase() {
    private fun sent(prefix: String) = device.standIn.received.filter { it.startsWith(prefix) }

    private fun openDataTab() = rule.onNodeWithText("Data").performClick()

    private fun scrollTo(text: String) = rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text, substring = true))

    @Test
    fun voltHistoryIsReadPageByPageChartedAnalysedAndCleared() {
        openDataTab()
        quickConnect()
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
        openDataTab()
        scrollTo("Voltage chart")
        rule.onNodeWithText("No data").assertExists()
        rule.onNodeWithText("Connect a device to start collecting").assertExists()
        quickConnect()
        device.standIn.controller.setReading("SV", "18.50V")
        idle(3_000)
        rule.onNodeWithText("Solar voltage: 18.50V", substring = true).assertExists()
        device.standIn.controller.setReading("SV", "19.25V")
        idle(3_000)
        rule.onNodeWithText("Solar voltage: 19.25V", substring = true).assertExists()
        rule.onNodeWithText("Power").assertExists()
        rule.onNodeWithText("No data").assertDoesNotExist()
        rule.onNodeWithText("Connect a device to start collecting").assertDoesNotExist()
    }

    @Test
    fun statisticsShowWhatTheControllerReportedAndClear() {
        // No charging power: the energy figures stay at what the device holds.
        device.standIn.controller.setReading("BP", "0.0W")
        openDataTab()
        quickConnect()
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
