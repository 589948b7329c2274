/*
 * Parses one volt-history response frame into a validated page of points. The frame is a fixed
 * prefix, a KEY=VALUE header, then DATA records. Every field is range-checked, and the page's
 * point count is checked against the paging scheme. Any violation throws instead of returning
 * partial data. VoltHistoryTransfer then chains the pages together.
 */
package com.example.ble_demo.ble

import com.example.ble_demo.model.HistoryTimeState
import com.example.ble_demo.model.VoltHistoryPoint

data class VoltHistoryPage(
    val count: Int,
    val page: Int,
    val pages: Int,
    val format: Int,
    val snapshot: Long?,
    val points: List<VoltHistoryPoint>
) {
    companion object {
        fun parse(frame: String): VoltHistoryPage {
            // Surrounding whitespace is trimmed before the prefix check, so trailing line endings
            // are tolerated.
            require(frame.trim().startsWith("\$RSP,VOLT48H,OK,")) { "history response failed" }
            val body = frame.trim().removePrefix("\$RSP,VOLT48H,OK,")
            require(",DATA=" in body) { "missing history data" }
            // Header: comma-separated KEY=VALUE pairs with unique keys
            val header = body.substringBefore(",DATA=").split(",").map { it.split("=", limit = 2) }
            // Each header item must contain '=', and repeated keys are rejected rather than
            // letting a later one win.
            require(header.all { it.size == 2 } && header.map { it[0] }.distinct().size == header.size)
            val fields = header.associate { it[0] to it[1] }
            // A missing key makes getValue throw, and a non-numeric value makes toInt throw, so
            // both fail the parse.
            val count = fields.getValue("CNT").toInt()
            val page = fields.getValue("PAGE").toInt()
            val format = fields.getValue("FMT").toInt()
            require(format == 3)
            val pages = fields.getValue("PAGES").toInt()
            // Pages hold four points, with at least one page even when empty. For example, CNT=10
            // gives PAGES=3 and valid PAGE 0..2, while CNT=0 gives PAGES=1.
            require(count in 0..720 && pages == maxOf(1, (count + 3) / 4) && page in 0 until pages)
            val snapshot = fields.getValue("SID").toLong()
            // The snapshot id must be a nonzero unsigned 32-bit value.
            require(snapshot in 1L until 4294967296L)
            // An empty DATA section yields no points, which is only accepted when the expected
            // count below is zero.
            val raw = body.substringAfter(",DATA=")
            // Data: semicolon-separated records of eight comma-separated fields
            val points = if (raw.isEmpty()) emptyList() else raw.split(";").map { item ->
                val parts = item.split(",")
                require(parts.size == 8)
                val seq = parts[0].toLong()
                val time = parts[1].toLong()
                val session = parts[2].toLong()
                val elapsed = parts[3].toLong()
                val millivolts = parts[4].toInt()
                val powerCentiwatts = parts[5].toInt()
                val coveredSeconds = parts[6].toInt()
                val flags = parts[7].toInt()
                require(seq in 1L until 4294967296L && session in 1L until 4294967296L &&
                    elapsed in 0L until 4294967296L)
                require(time in 0L until 4294967296L && millivolts in 0..65535 && powerCentiwatts in 0..65535 &&
                    coveredSeconds in 0..1800 && flags in 0..7)
                val timeSynced = flags and 0x01 != 0
                val hasCoverage = flags and 0x02 != 0
                require(timeSynced == (time > 0) && hasCoverage == (coveredSeconds > 0))
                require(hasCoverage || powerCentiwatts == 0)
                val undersampled = flags and 0x04 != 0
                require(undersampled == (coveredSeconds < 1800))
                VoltHistoryPoint(
                    time, millivolts / 1000f,
                    if (hasCoverage) powerCentiwatts / 100f else null, coveredSeconds,
                    if (timeSynced) HistoryTimeState.SYNCED else HistoryTimeState.UNSYNCED,
                    seq, session, elapsed, undersampled
                )
            }
            // The last page may be short. With CNT=10 and PAGE=2, exactly min(4, 10-8)=2 points
            // are required.
            require(points.size == minOf(4, count - page * 4))
            // Sequence numbers must strictly increase within the page, which also rules out
            // duplicates.
            require(points.zipWithNext().all { (left, right) -> left.sequence < right.sequence })
            return VoltHistoryPage(count, page, pages, format, snapshot, points)
        }
    }
}
