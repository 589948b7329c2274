/*
 * Stand-in for the solar controller device, which this machine doesn't have: its store of key
 * records (captured battery voltage events) and the answers to $KEYREC,STATUS / LIST / READ /
 * DELETE. The replies carry only the fields the project's code names (KeyRecordProtocol.matches
 * and info, KeyRecordClient's named keys); the keys and separators KeyRecordClient leaves blank
 * are not made up, so the client's own checks on them stop the job as the code is written. DATA
 * uses the separators of the other paged frames (';' between entries, ',' between values).
 */
package com.example.ble_demo.stubs

class StandInKeyRecords(private val deviceTimeSec: () -> Long) {
    /** One record: the twelve KeyRecordProtocol.info values and its points (mV, min mV, offset/20 ms, samples). */
    class Record(val info: List<Long>, val points: List<List<Int>>) {
        val id get() = info[0]
    }

    val records = sortedMapOf<Long, Record>()
    /** The revision of the record set: it changes on every DELETE. */
    var sid = 1L

    init {
        for (id in 1L..3L) records[id] = sample(id, deviceTimeSec() - id * 3_600)
    }

    /** A 5 s start-up dip of 25 points of 200 ms, ten samples each. */
    private fun sample(id: Long, timestamp: Long): Record {
        val baseline = 12_700 - 10 * id.toInt()
        val minimum = 10_400 + 50 * id.toInt()
        val points = (0 until 25).map { i ->
            val ms = i * 200
            val mv = (minimum + kotlin.math.abs(ms - 1_200) * 3).coerceAtMost(baseline)
            listOf(mv, mv - 40, i % 10, 10)
        }
        // id, timestamp, valid, count, duration, reason, flags, baseline, start, low, recovery, minimum
        return Record(listOf(id, timestamp, 250, 25, 5_000, 1, 0, baseline.toLong(), 1_000, 300, 1_600, minimum.toLong()), points)
    }

    fun answer(command: String): String {
        val part = command.split(',')
        val op = part.getOrNull(1) ?: ""
        val head = "\$RSP,KEYREC,OK,OP=$op"
        fun error(code: String) = "\$ERR,KEYREC,$code,OP=$op"
        return when (op) {
            "STATUS" -> "$head,MAX_MS=15000,STEP=200,FAST=20,MODE=0,STATE=0,POINTS=0,SID=$sid"
            "LIST" -> {
                val page = part.getOrNull(2)?.toIntOrNull() ?: -1
                when {
                    page !in 0 until 8 -> error("BAD_PAGE")
                    !current(part.getOrNull(3)) -> error("SNAPSHOT_INVALID")
                    else -> "$head,PAGE=$page,PAGES=8,STEP=200,FAST=20,SID=$sid,DATA=" + (0 until 4).joinToString(";") { slot ->
                        val info = records.values.firstOrNull { (it.id - 1) % 32 == page * 4L + slot }?.info ?: List(12) { 0L }
                        info.joinToString(",")
                    }
                }
            }
            "READ" -> {
                val record = part.getOrNull(2)?.toLongOrNull()?.let { records[it] }
                val page = part.getOrNull(3)?.toIntOrNull() ?: -1
                val pages = ((record?.info?.get(3) ?: 0L).toInt() + 7) / 8
                when {
                    record == null -> error("NOT_FOUND")
                    !current(part.getOrNull(4)) -> error("SNAPSHOT_INVALID")
                    page !in 0 until pages -> error("BAD_PAGE")
                    else -> {
                        val v = record.info
                        "$head,ID=${v[0]},PAGE=$page,PAGES=$pages,STEP=200,FAST=20,SID=$sid,VALID=${v[2]},COUNT=${v[3]}," +
                            "DURATION=${v[4]},REASON=${v[5]},FLAGS=${v[6]},BASE=${v[7]},START=${v[8]},RECOVERY=${v[10]},MIN=${v[11]},DATA=" +
                            record.points.drop(page * 8).take(8).joinToString(";") { it.joinToString(",") }
                    }
                }
            }
            // DELETE,<group of 8 ids>,<bit mask>,<revision the app read>
            "DELETE" -> {
                val group = part.getOrNull(2)?.toIntOrNull()
                val mask = part.getOrNull(3)?.toIntOrNull()
                when {
                    part.size != 5 || group !in 0 until 4 || mask == null -> error("BAD_PARAM")
                    part[4] != sid.toString() -> error("SNAPSHOT_INVALID")
                    else -> {
                        val gone = records.keys.filter { ((it - 1) % 32 / 8).toInt() == group && mask and (1 shl ((it - 1) % 8).toInt()) != 0 }
                        gone.forEach { records.remove(it) }
                        sid = StandInController.nextId(sid)
                        "$head,GROUP=$group,MASK=$mask,PREV=${part[4]},DELETED=${gone.size},SID=$sid"
                    }
                }
            }
            else -> error("UNKNOWN_OP")
        }
    }

    /** A requested revision of "0" accepts any. */
    private fun current(revision: String?) = revision == "0" || revision == sid.toString()
}
