/*
 * Validates and decodes the text frames of a device log exchange: count reads the entry total,
 * then page decodes one page of up to ten rows against that total and the next expected index, and
 * any malformed input throws.
 */
package com.example.ble_demo.ble

object DeviceLogProtocol {
    data class Entry(
        val index: Int,
        val timestamp: Long,
        val type: Int,
        val value: Int,
        val timeValid: Boolean
    )

    fun count(frame: String): Int {
        require(frame.startsWith("\$RSP,LOG_COUNT,OK,"))
        val value = frame.substringAfter("\$RSP,LOG_COUNT,OK,").toInt()
        /**
         * A total outside 0..200 throws, and non-numeric text throws NumberFormatException.
         */
        require(value in 0..200)
        return value
    }

    // A page holds up to 10 rows separated by ';', each "index,timestamp,type,value,timeValid".
    fun page(frame: String, next: Int, total: Int): List<Entry> {
        require(total in 1..200 && next in 0 until total && frame.startsWith("\$LOG_DATA,"))
        val rows = frame.removePrefix("\$LOG_DATA,").split(";")
        // For example, total 23 and next 20 expect 3 rows, while every earlier page must hold
        // exactly 10.
        require(rows.size == minOf(10, total - next))
        return rows.mapIndexed { offset, row ->
            val fields = row.split(",")
            require(fields.size == 5)
            val index = fields[0].toInt()
            val timestamp = fields[1].toLong()
            val type = fields[2].toInt()
            val value = fields[3].toInt()
            val timeValid = fields[4].toInt()
            // Indices must run consecutively from next, the timestamp must fit in 32 unsigned
            // bits, and the value must fit in a signed 16-bit range.
            require(
                index == next + offset &&
                    timestamp in 0L..0xFFFFFFFFL &&
                    type in 1..29 &&
                    value in -32768..32767 &&
                    timeValid in 0..1
            )
            Entry(index, timestamp, type, value, timeValid == 1)
        }
    }
}
