/*
 * Checks the device log parser and the line-resistance exchange. DeviceLogProtocol.count reads a
 * LOG_COUNT reply. DeviceLogProtocol.page splits a LOG_DATA frame into Entry rows and checks them
 * against the requested start index and the total count. LineResistanceProtocol.response picks the
 * value out of a reply to one command. saveVerified writes a value, then reads it back through a
 * supplied send function.
 */
package com.example.ble_demo.ble

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DeviceProtocolsTest {
    /**
     * runCatching traps any Throwable, so the block passes here whichever exception it throws.
     */
    private fun fails(block: () -> Unit) = assertTrue(runCatching(block).isFailure)

    @Test
    fun deviceLogPagesMustContinueFromTheRequestedIndex() {
        assertEquals(23, DeviceLogProtocol.count("\$RSP,LOG_COUNT,OK,23"))
        fails { DeviceLogProtocol.count("\$RSP,LOG_COUNT,OK,201") }
        fails { DeviceLogProtocol.count("\$ERR,LOG_COUNT,BUSY") }
        val last = "\$LOG_DATA,20,1700000000,3,1350,1;21,0,25,-5,0;22,4294967295,29,32767,1"
        // Starting at 20 of 23 makes this the last page, so exactly three rows are expected,
        // indexed 20, 21 and 22.
        val entries = DeviceLogProtocol.page(last, 20, 23)
        assertEquals(listOf(20, 21, 22), entries.map { it.index })
        assertEquals(DeviceLogProtocol.Entry(21, 0, 25, -5, false), entries[1])
        fails { DeviceLogProtocol.page(last, 10, 23) } // a middle page needs 10 rows
        fails { DeviceLogProtocol.page(last.replace(";21,", ";22,"), 20, 23) } // not consecutive
        fails { DeviceLogProtocol.page(last.replace(",29,", ",30,"), 20, 23) } // unknown type
        fails { DeviceLogProtocol.page("\$LOG_DATA,", 0, 0) } // empty log has no page
    }

    @Test
    fun lineResistanceIsSetThenReadBack() = runBlocking {
        assertEquals(120, LineResistanceProtocol.response("SET_LINE_R:120", "\$RSP,SET_LINE_R,OK,120\r\n", true))
        assertNull(LineResistanceProtocol.response("SET_LINE_R:120", "\$RSP,SET_LINE_R,OK,120", false))
        assertNull(LineResistanceProtocol.response("GET_LINE_R", "\$RSP,GET_LINE_R,OK,301", true))
        assertNull(LineResistanceProtocol.response("GET_LINE_R", "\$RSP,SET_LINE_R,OK,12", true))
        val sent = mutableListOf<String>()
        // The send function receives each command and returns an Int that saveVerified compares
        // with 42; 42 for both calls makes the result true.
        assertTrue(LineResistanceProtocol.saveVerified(42) { sent += it; 42 })
        assertEquals(listOf("SET_LINE_R:42", "GET_LINE_R"), sent)
        assertFalse(LineResistanceProtocol.saveVerified(42) { if (it == "GET_LINE_R") 41 else 42 })
        assertFalse(LineResistanceProtocol.saveVerified(42) { 40 }) // ack of another value
        assertFalse(LineResistanceProtocol.saveVerified(301) { error("nothing may be sent") })
    }
}
