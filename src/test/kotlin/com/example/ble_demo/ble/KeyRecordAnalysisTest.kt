/*
 * Checks how key records are analysed, graded, trended and cached. analyzeKeyRecord uses the event
 * fields the device supplies or, when they are absent, estimates them from the millivolt waveform.
 * startupResistance grades a record from its drop. latestEvaluableKeyRecord and keyRecordTrend
 * consider only records that grade and were not estimated. KeyRecordCache round-trips curves
 * through a byte blob.
 */
package com.example.ble_demo.ble

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class KeyRecordAnalysisTest {
    // A device-analysed record: 30 points (6 s), event at 1000 ms from 12.6 V down to eventMin.
    private fun measured(id: Long, eventMin: Int) = KeyRecordCurve(
        KeyRecordInfo(id, 1_700_000_000L, 300, 30, 6000, 1, 4, 12600, 1000, 600, 800, eventMin),
        List(30) { 12600 }, List(30) { 0 }, List(30) { 12600 }, List(30) { 10 },
    )

    // No event fields from the device: 12.6 V, a two-point drop to 9.0 V at points 7-8, recovery.
    private val waveform = List(14) { if (it == 7 || it == 8) 9000 else 12600 }.let { mv ->
        KeyRecordCurve(KeyRecordInfo(21, 0, 140, 14, 2800, 2, 0, 0, 0xFFFF, 0, 0xFFFF, 0), mv, List(14) { 0 }, mv, List(14) { 10 })
    }

    @Test
    fun deviceEventFieldsAreUsedAndGradeTheStartup() {
        val analysis = analyzeKeyRecord(measured(1, 9000))
        // The drop, 3600, is the 12600 mV start less the 9000 mV minimum; false marks the event
        // fields as measured rather than estimated.
        assertEquals(KeyRecordAnalysis(9000, 1000, 12600, 3600, 600, 800, false), analysis)
        assertEquals(StartupResistance("startupFair", 9.0, 18.0), startupResistance(measured(1, 9000)))
        assertEquals("startupGood", startupResistance(measured(1, 9500))!!.grade)
        assertEquals("startupWeak", startupResistance(measured(1, 7000))!!.grade)
        // 12600 − 11500 leaves only 1100 mV, under that bound.
        assertNull(startupResistance(measured(1, 11500))) // drop below 1.5 V
    }

    @Test
    fun withoutEventFieldsTheWaveformGivesAnEstimate() {
        // 14 points over 2800 ms gives each point 200 ms, so the two low points make up the 400
        // that ends the expected analysis.
        assertEquals(KeyRecordAnalysis(9000, 1500, 12600, 3600, null, 400, true), analyzeKeyRecord(waveform))
        val flat = waveform.copy(millivolts = List(14) { 12600 }, minima = List(14) { 12600 })
        assertEquals(KeyRecordAnalysis(12600), analyzeKeyRecord(flat))
    }

    @Test
    fun trendAndLatestUseOnlyEvaluableRecords() {
        val curves = listOf(measured(1, 9000), measured(2, 9200), measured(3, 9400), measured(4, 9000), measured(5, 11500))
        // Record 5 drops too little to grade, so the newest evaluable record is 4.
        assertEquals(4L, curves.latestEvaluableKeyRecord()!!.info.id)
        assertEquals(KeyRecordTrend(3, -200.0, 0.0), keyRecordTrend(curves[3], curves))
        assertNull(keyRecordTrend(curves[2], curves)) // only two earlier records
        assertNull(keyRecordTrend(waveform, curves + waveform)) // estimates are not compared
    }

    @Test
    fun cacheKeepsCurvesAndAnalysesAndRejectsCorruptBlobs() {
        val curves = listOf(measured(4, 9000), waveform)
        val blob = KeyRecordCache.encode(curves)
        assertEquals(curves.map { it.copy(analysis = analyzeKeyRecord(it)) }, KeyRecordCache.decode(blob))
        blob[blob.size / 2] = (blob[blob.size / 2] + 1).toByte()
        assertTrue(KeyRecordCache.decode(blob).isEmpty())
    }
}
