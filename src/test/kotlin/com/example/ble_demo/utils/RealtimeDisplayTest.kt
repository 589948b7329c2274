package com.example.ble_demo.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class RealtimeDisplayTest {
    private data class P(val t: Long, val v: Float)

    @Test
    fun chartWindowThinsLongWindowsButKeepsEndsAndSpikes() {
        val points = (0 until 1200).map { P(it * 1000L, if (it == 555) 99f else 12f) }
        assertSame(points, realtimeChartSamples(points, 60, { it.t }, { listOf(it.v) }))
        val thinned = realtimeChartSamples(points, 1800, { it.t }, { listOf(it.v) })
        assertTrue(thinned.size < 400)
        assertEquals(points.first(), thinned.first())
        assertEquals(points.last(), thinned.last())
        assertTrue(P(555_000L, 99f) in thinned)
        assertEquals(thinned.sortedBy { it.t }, thinned)
    }

    @Test
    fun voltageFilterBlendsSmallStepsFollowsJumpsAndPassesRawWhenOff() {
        val filter = VoltageDisplayFilter()
        assertEquals(12.0f, filter.update(12.0f, 18.0f).battery, 0.0001f)
        assertEquals(12.1f, filter.update(12.4f, 18.0f).battery, 0.0001f)
        assertEquals(13.2f, filter.update(13.2f, 18.0f).battery, 0.0001f) // jump of 1.1 V
        assertTrue(filter.update(Float.NaN, 18.0f).battery.isNaN())
        assertEquals(12.8f, filter.update(12.8f, 18.0f).battery, 0.0001f) // after NaN: taken as is
        filter.isEnabled = false
        assertEquals(12.9f, filter.update(12.9f, 17.0f).battery, 0.0001f)
        filter.isEnabled = true
        // re-enabling resets, so the first value is not blended with the old one
        assertEquals(12.6f, filter.update(12.6f, 17.0f).battery, 0.0001f)
        assertEquals(12.65f, filter.update(12.8f, 17.0f).battery, 0.0001f)
    }
}
