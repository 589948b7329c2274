/*
 * Derives an analysis for each KeyRecordCurve and builds summaries over lists of curves.
 * analyzeKeyRecord is the hub: it returns a cached result, uses the event fields in the record
 * info when they are consistent, or else falls back to waveform analysis. Startup rating, trend,
 * maximum drop and plot window all call it. Several of them first filter with comparableKeyRecord,
 * which admits only fully sampled records whose flags equal 4.
 */
@file:JvmName("KeyRecordAnalysisKt")

package com.example.ble_demo.ble

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

fun latestEvaluableKeyRecord(curves: List<KeyRecordCurve>): KeyRecordCurve? =
    curves.filter { startupResistance(it) != null }.maxByOrNull { it.info.id }

// The same, called on the list; JvmName keeps it apart from the function above on the JVM.
@JvmName("latestEvaluableKeyRecordOfList")
fun List<KeyRecordCurve>.latestEvaluableKeyRecord(): KeyRecordCurve? = latestEvaluableKeyRecord(this)

fun startupResistance(curve: KeyRecordCurve): StartupResistance? {
    val analysis = analyzeKeyRecord(curve)
    val drop = analysis.drop ?: return null
    val minimum = analysis.minimum ?: return null
    // Records with drops below 1500 or minima above 12000 get no rating; e.g. drop 4000 gives
    // startupFair with values 10.0 and 20.0.
    if (drop < 1_500 || minimum > 12_000) return null
    val level = when {
        drop <= 3_500 -> "startupGood"
        drop <= 5_000 -> "startupFair"
        else -> "startupWeak"
    }
    return StartupResistance(level, drop / 400.0, drop / 200.0)
}

// Drops any cached analysis before analyzing again.
fun reanalyzeKeyRecords(curves: List<KeyRecordCurve>): List<KeyRecordCurve> =
    curves.map { curve -> curve.copy(analysis = null).let { it.copy(analysis = analyzeKeyRecord(it)) } }

// Time axis shifted so that the mark (and the reference's start) sit at zero.
fun keyRecordPlotWindow(
    curve: KeyRecordCurve,
    mark: Int?,
    reference: KeyRecordCurve? = null,
): IntRange {
    // Without a mark, duration 2000 gives 0..2000; with mark 500 and no reference it gives
    // -500..1500; the range always spans at least 200.
    if (mark == null) return 0..max(200, curve.info.durationMs)
    val baseline = reference?.let { analyzeKeyRecord(it).start }
    val first = min(-mark, -(baseline ?: mark))
    val last = max(
        curve.info.durationMs - mark,
        if (reference != null && baseline != null) reference.info.durationMs - baseline else 0,
    )
    return first..max(first + 200, last)
}

fun comparableKeyRecord(c: KeyRecordCurve): Boolean {
    val info = c.info
    return info.flags == 4 && info.valid == info.count * 10 &&
        c.samples.size == info.count && c.samples.all { it == 10 }
}

fun keyRecordTrend(curve: KeyRecordCurve, curves: List<KeyRecordCurve>): KeyRecordTrend? {
    val current = analyzeKeyRecord(curve)
    // Only comparable, non-estimated records with a start are compared, against up to five earlier
    // ones whose before differs by at most 300.
    if (!comparableKeyRecord(curve) || current.estimated || current.start == null) return null
    val previous = curves
        .filter { it.info.id < curve.info.id && comparableKeyRecord(it) }
        .sortedByDescending { it.info.id }
        .map { analyzeKeyRecord(it) }
        .filter { !it.estimated && it.start != null && abs(it.before!! - current.before!!) <= 300 }
        .take(5)
    if (previous.size < 3) return null
    fun median(values: List<Int>): Double {
        val sorted = values.sorted()
        // Averages the two middle elements: [1,2,3] gives 2.0 and [1,2,3,4] gives 2.5.
        return (sorted[(sorted.size - 1) / 2] + sorted[sorted.size / 2]) / 2.0
    }
    return KeyRecordTrend(
        previous.size,
        current.minimum!! - median(previous.map { it.minimum!! }),
        current.lowDurationMs!! - median(previous.map { it.lowDurationMs!! }),
    )
}

fun analyzeKeyRecord(curve: KeyRecordCurve): KeyRecordAnalysis {
    curve.analysis?.let { return it }
    val info = curve.info
    val minimum = curve.minima.filter { it != 0xFFFF }.minOrNull()
    val fallback = KeyRecordAnalysis(minimum)
    // Records with flag bit 0x02 set or a sample count mismatch keep only the smallest minima
    // value other than 0xFFFF.
    if (info.flags and 0x02 != 0 || curve.samples.size != info.count) return fallback
    val duration = info.durationMs
    val start = info.startMs
    // Event fields are used only when consistent, which keeps drop positive: baseline 12000 and
    // eventMin 9000 give drop 3000.
    if (start in 0 until duration && info.baseline in 1..0xFFFE &&
        info.eventMin in 0 until info.baseline
    ) {
        // Recovery counts only when the slots up to 80 ms past it are complete.
        val recovery = info.recoveryMs?.takeIf {
            it != 0xFFFF && covered(info, curve, info.startMs, info.startMs + it + 80)
        }
        val low = info.lowMs?.takeIf {
            covered(info, curve, info.startMs, info.durationMs - 1)
        }
        return KeyRecordAnalysis(
            minimum = info.eventMin,
            start = info.startMs,
            before = info.baseline,
            drop = info.baseline - info.eventMin,
            lowDurationMs = low,
            recoveryMs = recovery,
        )
    }
    return analyzeVoltageWaveform(curve) ?: fallback
}

// True when every 200 ms sample slot between start and end is complete.
private fun covered(info: KeyRecordInfo, curve: KeyRecordCurve, start: Int, end: Int): Boolean {
    if (start !in 0..end || end >= info.durationMs) return false
    // Slots are 200 ms wide: start 300 and end 900 check slots 1 through 4.
    return (start / 200..end / 200).all { curve.samples[it] == 10 }
}

fun maximumDrop(curves: List<KeyRecordCurve>): KeyRecordCurve? =
    curves.filter { comparableKeyRecord(it) && !analyzeKeyRecord(it).estimated && analyzeKeyRecord(it).drop != null }
        .sortedByDescending { it.info.id }
        .maxByOrNull { analyzeKeyRecord(it).drop!! }
