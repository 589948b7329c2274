package com.example.ble_demo.ble

import com.example.ble_demo.model.HistoryTimeState
import com.example.ble_demo.model.VoltHistoryPoint
import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class HistoryAnalysisTest {
    // Half-hourly samples from 2024-01-01 03:00 UTC, one session, 10 W over the full 30 minutes.
    private fun points(volts: List<Float>) = volts.mapIndexed { i, v ->
        VoltHistoryPoint(1_704_078_000L + i * 1800L, v, 10f, 1800, HistoryTimeState.SYNCED, i + 1L, 1L, 1000L + i * 1800L, false)
    }

    @Test
    fun chargingSpansAreExcludedUntilTheVoltageSettles() {
        val volts = listOf(12.6f, 12.6f, 13.3f, 13.4f, 13.0f, 12.95f, 12.98f, 0f, 12.6f)
        val result = HistoryAnalysis.analyze(points(volts), ZoneOffset.UTC)
        assertEquals(listOf(false, false, true, true, false, false, false, false, false), result.disturbed)
        // excluded and invalid samples have no stable value; a clean middle sample takes the median
        assertEquals(listOf(12600, 12600, null, null, 13000, 12980, 12980, null, 12600), result.stableMv)
        // the 0 V sample stands alone in its segment
        assertEquals(listOf(0, 0, 0, 0, 0, 0, 0, 1, 2), result.segments)
        assertFalse(result.highVoltage)
    }

    @Test
    fun morningsAreComparedWithTheEnergyBetweenThem() {
        // day 1 03:00 .. day 2 04:30; 12.60 V on day 1, 12.70 V on day 2
        val volts = List(52) { if (it < 42) 12.6f else 12.7f }
        val result = HistoryAnalysis.analyze(points(volts), ZoneOffset.UTC)
        assertEquals(listOf(LocalDate.of(2024, 1, 1), LocalDate.of(2024, 1, 2)), result.days.map { it.date })
        assertEquals(210.0, result.days[0].energyWh, 1e-9)
        assertEquals(12600.0, result.days[0].evening!!.mv, 1e-9)
        assertEquals(100.0, result.days[1].nightMv!!, 1e-9)
        val comparison = result.comparison!!
        assertEquals(100.0, comparison.deltaMv, 1e-9)
        assertEquals(240.0, comparison.energyWh, 1e-9)
        assertFalse(comparison.incomplete)
        assertEquals("haRise", result.conclusionKey)
        // a missing sample breaks the segment, so the comparison is incomplete
        val gap = HistoryAnalysis.analyze(points(volts).filterIndexed { i, _ -> i != 20 }, ZoneOffset.UTC)
        assertTrue(gap.comparison!!.incomplete)
        assertEquals(1, gap.breakCount)
    }
}
