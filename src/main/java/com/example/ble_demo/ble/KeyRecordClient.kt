/*
 * Wraps a line-based request and reply channel in suspending calls that read and prune a device's
 * key records. Every command goes through request(), which waits for the callback, discards
 * replies that cross an invalidate(), maps error replies to IllegalStateException messages and
 * checks each reply against its command. catalog() pages through the record list and read() pages
 * through one record's points. load() combines both with a cache, and snapshot() retries it once
 * when the revision moves. cleanUnevaluable() loads the records, deletes the ones without a
 * startup resistance page by page, then reloads to confirm they are gone.
 */
package com.example.ble_demo.ble

import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class KeyRecordClient(private val send: (String, (String?, Boolean) -> Unit) -> Unit) {
    /**
     * Bumped by invalidate(); request() compares it before and after waiting, so a reply that
     * spans a connection change is discarded.
     */
    private var generation = 0
    fun invalidate() { generation++ }
    private suspend fun request(tail: String): String {
        val cmd = "\$KEYREC,$tail"
        val current = generation
        // The callback resumes only while the coroutine is still active, so a reply that arrives
        // after cancellation is ignored instead of resuming it.
        val (line, ok) = suspendCancellableCoroutine<Pair<String?, Boolean>> { c -> send(cmd) { l, s -> if (c.isActive) c.resume(l to s) } }
        if (generation != current) throw CancellationException("connection changed")
        // A null line gives TRANSFER and an unknown-command error gives UNSUPPORTED. Otherwise the
        // third comma-separated field becomes the message, which is how snapshot() can see
        // SNAPSHOT_INVALID.
        if (!ok || line == null) throw IllegalStateException(when {
            line == null -> "TRANSFER"
            line.startsWith("\$ERR,UNKNOWN_CMD") -> "UNSUPPORTED"
            else -> line.split(',').getOrNull(2) ?: "TRANSFER"
        })
        // require throws IllegalArgumentException, so snapshot() never retries a reply that fails
        // this check.
        require(KeyRecordProtocol.matches(cmd, line)) { "TRANSFER" }
        return line.trim()
    }
    /**
     * A missing STATE or POINTS field fails its range check, because null is not in those ranges.
     */
    suspend fun status(): Map<String, String> = KeyRecordProtocol.fields(request("STATUS")).also {
        require(it[""] == "4") { "UNSUPPORTED" }
        require(it["MAX_MS"] == "15000" && it["STEP"] == "200" &&
            it["FAST"] == "20" && it["MODE"] in setOf("0", "1") &&
            it["STATE"]?.toIntOrNull() in 0..4 && it["POINTS"]?.toIntOrNull() in 0..75)
    }
    // Runs the block again once if the device reports that its snapshot changed meanwhile.
    private suspend fun <T> snapshot(block: suspend () -> T): T = try { block() } catch (e: IllegalStateException) {
        // Only an exact SNAPSHOT_INVALID message leads to a retry; if the second attempt fails,
        // its exception propagates.
        if (e.message != "SNAPSHOT_INVALID") throw e
        block()
    }
    suspend fun catalog(): KeyRecordCatalog = snapshot {
        var revision = "0"; val records = mutableListOf<KeyRecordInfo>()
        // Page 0 is requested with revision 0. The revision it returns is sent with pages 1 to 7
        // and must match on each, which gives at most 32 slots.
        repeat(8) { page ->
            val line = request("LIST,$page,$revision")
            val f = KeyRecordProtocol.fields(line)
            require(f[""] == "4") { "UNSUPPORTED" }
            require(f["STEP"] == "200" && f["FAST"] == "20" &&
                f["PAGES"] == "8" && f["PAGE"] == page.toString() && ",DATA=" in line)
            val value = f.getValue("").toLong(); require(value in 1L..0xFFFFFFFFL)
            if (page == 0) revision = value.toString(); require(f[""] == revision)
            val data = line.substringAfter(",DATA=").split(*charArrayOf()); require(data.size == 4)
            // Slots whose id is 0 are dropped, so they never reach the catalog.
            records += data.map { KeyRecordProtocol.info(it.split(*charArrayOf())) }.filterNot { it.id == 0L }
        }
        // A duplicate id across pages fails the call; records are returned highest id first.
        require(records.map { it.id }.distinct().size == records.size)
        KeyRecordCatalog(revision.toLong(), records.sortedByDescending { it.id })
    }
    suspend fun read(id: Long, expectedSid: String = "0"): KeyRecordCurve = snapshot {
        var revision = expectedSid; var expected: KeyRecordInfo? = null
        val millivolts = mutableListOf<Int>(); val minima = mutableListOf<Int>()
        val offsets = mutableListOf<Int>(); val samples = mutableListOf<Int>()
        var page = 0; var pages = 1
        while (page < pages) {
            val line = request("READ,$id,$page,$revision")
            val f = KeyRecordProtocol.fields(line)
            require(f[""] == "4") { "UNSUPPORTED" }
            val info = KeyRecordProtocol.info(listOf(id.toString(), f.getValue(""), f.getValue("VALID"),
                f.getValue("COUNT"), f.getValue("DURATION"), f.getValue("REASON"), f.getValue("FLAGS"),
                f.getValue("BASE"), f.getValue("START"), f.getValue(""), f.getValue("RECOVERY"), f.getValue("MIN")))
            require(f["STEP"] == "200" && f["FAST"] == "20")
            // Each page holds eight points, rounded up: a count of 19 gives 3 pages, and the last
            // holds 19 - 16 = 3 points.
            pages = (info.count + 7) / 8
            require(f["PAGES"] == pages.toString() && f["PAGE"] == page.toString() && f[""] == id.toString() && ",DATA=" in line)
            // Page 0 is sent with expectedSid and fixes the revision and header; every later page
            // must repeat both exactly.
            if (page == 0) { revision = f.getValue(""); require(revision.toLong() in 1L..0xFFFFFFFFL); expected = info }
            require(info == expected && f[""] == revision)
            val raw = line.substringAfter(",DATA=")
            val points = raw.split(*charArrayOf()); require(points.size == minOf(8, info.count - page * 8))
            points.forEach { p ->
                val v = p.split(*charArrayOf()); require(v.size == 4)
                val r = v[0].toInt(); val c = v[1].toInt(); val d = v[2].toInt(); val s = v[3].toInt()
                // A zero sample count requires fixed values of 65535, 65535 and 15. Otherwise the
                // minimum may not exceed the reading, and the offset must be below 10 before it is
                // scaled by 20.
                require(s in 0..10); if (s == 0) require(r == 65535 && c == 65535 && d == 15)
                else require(r in 0 until 65535 && c in 0..r && d in 0 until 10)
                millivolts += r; minima += c; offsets += d * 20; samples += s
            }
            page++
        }
        // The totals must match the header: one reading per counted point, with sample counts
        // summing to the valid count.
        require(millivolts.size == expected!!.count && samples.sum() == expected.valid)
        KeyRecordCurve(expected, millivolts, offsets, minima, samples)
    }
    suspend fun load(cached: List<KeyRecordCurve> = emptyList(), progress: (Int, Int) -> Unit):
            Pair<KeyRecordCatalog, List<KeyRecordCurve>> = snapshot {
        val catalog = catalog(); val curves = mutableListOf<KeyRecordCurve>()
        // A cached curve is reused only when its whole info equals the catalog entry; every other
        // record is read again at the catalog revision.
        val reusable = cached.associateBy { it.info }
        val missing = catalog.records.count { it !in reusable }
        // Only fresh reads advance completed, so missing is also the final total.
        progress(0, missing)
        var completed = 0
        for (info in catalog.records) {
            val curve = reusable[info] ?: read(info.id, catalog.revision.toString()).also { completed++ }
            require(curve.info == info)
            curves += if (curve.analysis == null) curve.copy(analysis = analyzeKeyRecord(curve)) else curve
            progress(completed, missing)
        }
        // If the revision changed during the reads, this throw makes snapshot() run the whole load
        // once more.
        if (status()[""] != catalog.revision.toString()) throw IllegalStateException("SNAPSHOT_INVALID")
        catalog to curves
    }
    suspend fun cleanUnevaluable(cached: List<KeyRecordCurve>, progress: (Int, Int) -> Unit): KeyRecordCleanup {
        val (catalog, loaded) = load(cached, progress)
        val curves = reanalyzeKeyRecords(loaded)
        val remove = curves.filter { startupResistance(it) == null }
        var revision = catalog.revision
        // Records are deleted per page of 8 ids, selected by a bit mask.
        repeat(4) { page ->
            val pageCurves = remove.filter { ((it.info.id - 1L) % 32 / 8).toInt() == page }
            // For example, id 11 gives page (10 % 32) / 8 = 1 and bit 10 % 8 = 2, so the mask is
            // 4.
            val mask = pageCurves.fold(0) { acc, curve -> acc or (1 shl ((curve.info.id - 1L) % 8).toInt()) }
            if (mask != 0) {
                val f = KeyRecordProtocol.fields(request("DELETE,$page,$mask,$revision"))
                // Each delete must report exactly the selected count and raise the revision by
                // one, wrapping from 0xFFFFFFFF to 1. The new revision is then sent with the next
                // page.
                val changed = f[""]?.toLongOrNull()
                require(f[""] == "4" && f["DELETED"] == pageCurves.size.toString() &&
                    changed == (if (revision == 0xFFFFFFFFL) 1L else revision + 1L)) { "TRANSFER" }; revision = changed!!
            }
        }
        // The reanalysed curves serve as the cache, so only records whose info changed are read
        // again before the check that no removed id remains.
        val final = load(curves, progress)
        val removeIds = remove.mapTo(HashSet()) { it.info.id }
        check(final.second.none { it.info.id in removeIds }) { "TRANSFER" }
        return KeyRecordCleanup(final.first, final.second, remove.size)
    }
}
