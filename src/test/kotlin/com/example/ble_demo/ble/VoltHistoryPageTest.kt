/*
 * Checks VoltHistoryPage.parse on VOLT48H reply frames. Each frame carries CNT, PAGE, PAGES, FMT
 * and SID headers followed by DATA, a semicolon-separated list of eight-field records. parse turns
 * the records into points with a voltage, a mean power and a time state. It must throw on any
 * frame whose headers or records do not agree.
 */
package com.example.ble_demo.ble

import com.example.ble_demo.model.HistoryTimeState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class VoltHistoryPageTest {
    /**
     * The fifth and sixth fields, 12800 and 150, come back as 12.8 V and 1.5 W in the first test.
     */
    private fun record(seq: Int, time: Long = 1_700_000_000L, temp: Int = 250, flags: Int = 7) =
        "$seq,$time,1,${seq * 60},12800,150,$temp,$flags"

    @Test
    fun lastShortPageParsesWithSyncedAndUnsyncedPoints() {
        // CNT=10 -> 3 pages; page 2 holds the last two points
        val page = VoltHistoryPage.parse(
            "\$RSP,VOLT48H,OK,CNT=10,PAGE=2,PAGES=3,FMT=3,SID=42,DATA=${record(9)};${record(10, time = 0, flags = 6)}\r\n"
        )
        assertEquals(2, page.page)
        assertEquals(42L, page.snapshot)
        assertEquals(2, page.points.size)
        assertEquals(12.8f, page.points[0].batteryVoltageV, 0.0001f)
        assertEquals(1.5f, page.points[0].meanPowerW!!, 0.0001f)
        assertTrue(page.points[0].timeValid)
        // A zero time with flags 6 yields an unsynced point that is not time-valid.
        assertEquals(HistoryTimeState.UNSYNCED, page.points[1].timeState)
        assertFalse(page.points[1].timeValid)
    }

    @Test
    fun emptyHistoryIsOnePageWithoutPoints() {
        val page = VoltHistoryPage.parse("\$RSP,VOLT48H,OK,CNT=0,PAGE=0,PAGES=1,FMT=3,SID=7,DATA=")
        assertTrue(page.points.isEmpty())
        assertEquals(1, page.pages)
    }

    @Test
    fun pointWithoutTemperatureHasNoPower() {
        val page = VoltHistoryPage.parse(
            "\$RSP,VOLT48H,OK,CNT=1,PAGE=0,PAGES=1,FMT=3,SID=7,DATA=1,1700000000,1,0,12800,0,0,5"
        )
        assertNull(page.points[0].meanPowerW)
    }

    @Test
    fun malformedFramesAreRejected() {
        // In order, these fail on: an ERR reply, 10 records spread over only two pages, SID 0, FMT
        // 2, a last page missing sequence 5, sequences out of order, flags 3, and a repeated PAGE
        // key.
        val bad = listOf(
            "\$ERR,VOLT48H,BUSY",
            "\$RSP,VOLT48H,OK,CNT=10,PAGE=0,PAGES=2,FMT=3,SID=42,DATA=${(1..4).joinToString(";") { record(it) }}",
            "\$RSP,VOLT48H,OK,CNT=5,PAGE=1,PAGES=2,FMT=3,SID=0,DATA=${record(5)}",
            "\$RSP,VOLT48H,OK,CNT=5,PAGE=1,PAGES=2,FMT=2,SID=1,DATA=${record(5)}",
            "\$RSP,VOLT48H,OK,CNT=6,PAGE=1,PAGES=2,FMT=3,SID=1,DATA=${record(6)}",
            "\$RSP,VOLT48H,OK,CNT=6,PAGE=1,PAGES=2,FMT=3,SID=1,DATA=${record(6)};${record(5)}",
            "\$RSP,VOLT48H,OK,CNT=1,PAGE=0,PAGES=1,FMT=3,SID=1,DATA=${record(1, flags = 3)}",
            "\$RSP,VOLT48H,OK,CNT=1,PAGE=0,PAGES=1,PAGE=0,FMT=3,SID=1,DATA=${record(1)}",
        )
        bad.forEach { frame ->
            val result = runCatching { VoltHistoryPage.parse(frame) }
            assertTrue("accepted: $frame", result.isFailure)
        }
    }
}
