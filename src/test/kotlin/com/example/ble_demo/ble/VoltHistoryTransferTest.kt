/*
 * Checks how VoltHistoryTransfer chains pages into one history. accept takes parsed pages in order
 * and returns true when it stores one. nextCommand asks for the following page under the first
 * page's SID. completedPoints stays null until every page has arrived, and reset starts over from
 * page 0.
 */
package com.example.ble_demo.ble

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class VoltHistoryTransferTest {
    // CNT=6: page 0 holds sequences 1..4, page 1 holds 5..6
    private fun page(page: Int, seqs: IntRange, sid: Int = 9, volt: Int = 12800) = VoltHistoryPage.parse(
        "\$RSP,VOLT48H,OK,CNT=6,PAGE=$page,PAGES=2,FMT=3,SID=$sid,DATA=" +
            seqs.joinToString(";") { "$it,${1_700_000_000L + it * 1800},1,${it * 1800},$volt,150,1800,3" }
    )

    private fun fails(block: () -> Unit) = assertTrue(runCatching(block).isFailure)

    @Test
    fun pagesAreChainedInOrderUnderOneSnapshot() {
        val transfer = VoltHistoryTransfer()
        // With no page yet there is no next page to ask for.
        fails { transfer.nextCommand() }
        fails { transfer.accept(page(1, 5..6)) } // page 0 missing
        assertTrue(transfer.accept(page(0, 1..4)))
        assertNull(transfer.completedPoints())
        assertEquals("\$QUERY,VOLT48H,1,FMT=3,SID=9", transfer.nextCommand())
        assertFalse(transfer.accept(page(0, 1..4))) // identical repeat ignored
        fails { transfer.accept(page(0, 1..4, volt = 12700)) } // conflicting repeat
        fails { transfer.accept(page(1, 5..6, sid = 10)) } // snapshot changed
        fails { transfer.accept(page(1, 4..5)) } // sequence not increasing across pages
        // None of the rejected pages above changed the four stored points.
        assertEquals(4, transfer.receivedCount)
        assertTrue(transfer.accept(page(1, 5..6)))
        assertEquals((1L..6L).toList(), transfer.completedPoints()!!.map { it.sequence })
        transfer.reset() // a restart begins again at page 0
        assertNull(transfer.completedPoints())
        // After reset, a new SID is taken from page 0.
        assertTrue(transfer.accept(page(0, 1..4, sid = 10)))
        assertEquals("\$QUERY,VOLT48H,1,FMT=3,SID=10", transfer.nextCommand())
    }
}
