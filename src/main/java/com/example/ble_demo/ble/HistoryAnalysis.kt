/*
 * Turns a list of voltage history samples into display values, per-day baselines and a comparison
 * between the first and last mornings, all within analyze. Samples are first split into segments
 * wherever the session, elapsed time, wall clock or voltage breaks continuity, and those segment
 * numbers gate every later step. Charging spans are then flagged as excluded, the remaining
 * samples are median-smoothed for display, and baselineFor takes morning and evening baselines per
 * local date. Energy is summed per day and, for the comparison, only over samples whose intervals
 * tile the span without overlapping.
 */
package com.example.ble_demo.ble

import com.example.ble_demo.model.VoltHistoryPoint
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlin.math.abs
import kotlin.math.roundToInt

/** Pure app-side analysis of raw voltage history samples. */
internal object HistoryAnalysis {
    /**
     * Largest elapsed step, 1860 seconds, that keeps two neighbouring samples in one segment.
     */
    const val MAX_GAP_S = 1_740L + 120L
    /**
     * Allowed mismatch in seconds between the wall-clock step and the elapsed step of two
     * neighbours.
     */
    const val CLOCK_TOLERANCE_S = 120L
    /**
     * 1800 seconds: the upper bound for coveredSeconds, and the length assumed for a sample whose
     * start cannot be taken from its predecessor.
     */
    const val RECORD_S = 30L * 60L
    /**
     * Baseline hour windows are half-open, so evening covers hours 20 to 23 and morning covers
     * hours 3 and 4.
     */
    const val MORNING_START_HOUR = 3
    const val MORNING_END_HOUR = 5
    const val EVENING_START_HOUR = 20
    const val EVENING_END_HOUR = 24
    const val JUMP_MV = 500
    const val HOUR_RISE_MV = 800
    const val HIGH_MV = 13_200
    const val STABLE_RANGE_MV = 100
    const val TREND_MV = 50

    fun analyze(points: List<VoltHistoryPoint>, zone: ZoneId): HistoryAnalysisResult {
        val validVoltage = points.map { point ->
            val voltage = point.batteryVoltageV
            // Non-finite voltages, non-positive voltages and voltages above 65.535 become null;
            // the rest are stored as whole millivolts, so 12.6504 V becomes 12650.
            if (!voltage.isFinite() || voltage <= 0f || voltage > 65.535f) null
            else (voltage * 1_000f).roundToInt()
        }
        // Sample 0 is always in segment 0, and a reset at any index starts a new segment number
        // there.
        val segments = MutableList(points.size) { 0 }
        var segmentIndex = 0
        for (index in 1 until points.size) {
            // Checking every adjacent apparent clock step also rejects non-monotonic samples.
            val previous = points[index - 1]
            val current = points[index]
            val elapsedGap = current.elapsedSeconds - previous.elapsedSeconds
            val clockStepInvalid = previous.timeValid && current.timeValid &&
                (current.timestampSec <= previous.timestampSec ||
                    abs(current.timestampSec - previous.timestampSec - elapsedGap) > CLOCK_TOLERANCE_S)
            // A null voltage forces a reset both on its own index and on the next one, so every
            // null sample sits alone in its segment; later `!!` on neighbours in the same segment
            // relies on this.
            val reset = previous.session != current.session ||
                elapsedGap <= 0L || elapsedGap > MAX_GAP_S ||
                clockStepInvalid || validVoltage[index - 1] == null || validVoltage[index] == null
            if (reset) segmentIndex++
            segments[index] = segmentIndex
        }

        // Samples after a sudden rise to high voltage count as charging until the voltage settles.
        val excluded = MutableList(points.size) { false }
        var chargeIndex = -1
        var stableStreak = 0
        for (index in points.indices) {
            // Charge tracking never carries across a segment boundary.
            if (index == 0 || segments[index] != segments[index - 1]) {
                chargeIndex = -1
                stableStreak = 0
            }
            val voltage = validVoltage[index] ?: continue
            // A jump is a rise of at least 500 mV from the previous sample, for example 12800 to
            // 13300.
            val jumped = index > 0 && segments[index] == segments[index - 1] &&
                voltage - validVoltage[index - 1]!! >= JUMP_MV
            // Walks back over earlier samples of the same segment up to 3600 elapsed seconds ago
            // and asks whether any of them lies at least 800 mV below the current voltage.
            val hourRose = (index - 1 downTo 0).takeWhile { previous ->
                segments[previous] == segments[index] &&
                    points[index].elapsedSeconds - points[previous].elapsedSeconds <= 3_600L
            }.any { previous ->
                voltage - validVoltage[previous]!! >= HOUR_RISE_MV
            }
            if (chargeIndex < 0 && voltage >= HIGH_MV && (jumped || hourRose)) {
                chargeIndex = index
                stableStreak = 0
            }
            if (chargeIndex >= 0) {
                excluded[index] = true
                // Counts consecutive samples below HIGH_MV; any sample at or above it resets the
                // count.
                stableStreak = if (voltage < HIGH_MV) stableStreak + 1 else 0
                if (stableStreak >= 3) {
                    // This window always lies in one segment, because the streak resets at each
                    // boundary. For example, 13000, 12950 and 12980 span 50 mV, so those three are
                    // un-excluded and charging ends. A wider spread keeps charging active and
                    // retests the next three.
                    val window = (index - 2..index).map { validVoltage[it]!! }
                    if (window.max() - window.min() <= STABLE_RANGE_MV) {
                        for (clear in index - 2..index) excluded[clear] = false
                        chargeIndex = -1
                        stableStreak = 0
                    }
                }
            }
        }

        // Hide charging-excluded samples and apply a 3-point median inside clean segments.
        val displayed = validVoltage.mapIndexed { index, value ->
            if (excluded[index]) null else value
        }.toMutableList()
        for (index in 1 until points.size - 1) {
            // Smoothing reads the raw validVoltage rather than displayed, so results never
            // cascade. For example, 12600, 13100 and 12650 give 12650 for the middle sample.
            if ((index - 1..index + 1).any { segments[it] != segments[index] || excluded[it] || validVoltage[it] == null }) continue
            val window = (index - 1..index + 1).map { validVoltage[it]!! }.sorted()
            displayed[index] = window[1]
        }

        // Samples without a valid clock get no local time, so they join no day and no baseline.
        val local = points.map { point ->
            if (point.timeValid) Instant.ofEpochSecond(point.timestampSec).atZone(zone) else null
        }
        val dates = local.mapNotNull { it?.toLocalDate() }.distinct().sorted()
        val morningByDay = dates.associateWith {
            baselineFor(points, local, segments, validVoltage, excluded, it,
                MORNING_START_HOUR, MORNING_END_HOUR)
        }
        val eveningByDay = dates.associateWith {
            baselineFor(points, local, segments, validVoltage, excluded, it,
                EVENING_START_HOUR, EVENING_END_HOUR)
        }
        val invalidClockCount = local.count { it == null }
        var invalidEnergyCount = 0
        val energyByDay = mutableMapOf<LocalDate, Double>()
        val coveredByDay = mutableMapOf<LocalDate, Long>()
        for (index in points.indices) {
            val point = points[index]
            val power = point.meanPowerW
            // Bad power or a coveredSeconds value outside 1..1800 is counted as invalid energy
            // whatever the clock state.
            if (power == null || !power.isFinite() || power < 0f || point.coveredSeconds !in 1..RECORD_S) {
                invalidEnergyCount++
                continue
            }
            val covered = point.coveredSeconds
            // Mean power times covered seconds over 3600, so 12 for 1800 seconds adds 6.0.
            val energyWh = power.toDouble() * covered.toDouble() / 3_600.0
            val day = local[index]?.toLocalDate()
            // Valid energy from samples without a local date is dropped from every day.
            if (day != null) {
                energyByDay[day] = (energyByDay[day] ?: 0.0) + energyWh
                coveredByDay[day] = (coveredByDay[day] ?: 0L) + covered
            }
        }
        val days = dates.map { day ->
            val morning = morningByDay[day]
            val previousEvening = eveningByDay[day.minusDays(1)]
            val evening = eveningByDay[day]
            // Only compare against the previous evening when it lies before this morning in the history.
            val changeContinuous = morning != null && previousEvening != null &&
                previousEvening.lastIndex < morning.firstIndex
            HistoryAnalysisDay(
                day,
                morning,
                evening,
                energyByDay[day] ?: 0.0,
                coveredByDay[day] ?: 0L,
                if (changeContinuous) morning!!.mv - previousEvening!!.mv else null,
                changeContinuous &&
                    (previousEvening!!.firstIndex..morning!!.lastIndex).any { excluded[it] }
            )
        }

        // Compare the first and last morning baselines and integrate the energy recorded between them.
        val mornings = days.mapNotNull { it.morning }
        val comparison = if (mornings.size >= 2) {
            val first = mornings.first()
            val last = mornings.last()
            // Both ends are timed at the last clean sample of each morning baseline.
            val firstTimestamp = points[first.lastIndex].timestampSec
            val lastTimestamp = points[last.lastIndex].timestampSec
            // Overlapping baselines or a non-increasing clock give no comparison.
            if (first.lastIndex >= last.firstIndex || lastTimestamp <= firstTimestamp) {
                null
            } else {
                var energy = 0.0
                var covered = 0L
                var incomplete = mornings.any { it.partial }
                var verifiedBefore = firstTimestamp
                for (index in first.lastIndex + 1..last.lastIndex) {
                    val point = points[index]
                    val previous = points[index - 1]
                    val power = point.meanPowerW
                    val deltaSeconds = point.elapsedSeconds - previous.elapsedSeconds
                    // Unlike segmentation, a clock step is judged bad here only within one
                    // session.
                    val invalidClock = previous.timeValid && point.timeValid &&
                        (point.timestampSec <= previous.timestampSec ||
                            abs(point.timestampSec - previous.timestampSec - deltaSeconds) > CLOCK_TOLERANCE_S) &&
                        point.session == previous.session
                    // The interval starts at the predecessor's timestamp when the two samples are
                    // consecutive by sequence in one session with a sound gap. Otherwise it starts
                    // 1800 seconds before the sample's own timestamp.
                    val sampleStart = if (previous.timeValid && point.session == previous.session &&
                        point.sequence == previous.sequence + 1L &&
                        deltaSeconds in 1L..MAX_GAP_S && !invalidClock
                    ) previous.timestampSec else point.timestampSec - RECORD_S
                    // A sample counts only if its interval lies inside the span, starts no earlier
                    // than the end of the last counted sample, and has valid power and coverage.
                    // Any rejected sample marks the result incomplete.
                    val contiguous = point.timeValid && !invalidClock && sampleStart >= firstTimestamp &&
                        point.timestampSec <= lastTimestamp && sampleStart >= verifiedBefore &&
                        point.timestampSec > sampleStart && power != null &&
                        power.isFinite() && power >= 0f && point.coveredSeconds in 1..RECORD_S
                    if (!contiguous) {
                        incomplete = true
                    } else {
                        energy += power.toDouble() * point.coveredSeconds.toDouble() / 3_600.0
                        covered += point.coveredSeconds
                        verifiedBefore = point.timestampSec
                    }
                }
                // An invalid clock or a segment break inside the span marks the data incomplete.
                val changedSegment = (first.firstIndex..last.lastIndex).any {
                    !points[it].timeValid
                } || (first.firstIndex..last.lastIndex).zipWithNext().any { (a, b) -> segments[a] != segments[b] }
                HistoryComparison(
                    firstTimestamp,
                    lastTimestamp,
                    last.mv - first.mv,
                    energy,
                    covered,
                    incomplete || covered < lastTimestamp - firstTimestamp ||
                        changedSegment,
                    (first.firstIndex..last.lastIndex).any { excluded[it] },
                    (first.firstIndex..last.lastIndex).any {
                        // A null voltage counts as 0 here, so it is never treated as high.
                        !excluded[it] && (validVoltage[it] ?: 0) >= HIGH_MV
                    }
                )
            }
        } else null
        // segmentIndex here equals the number of segment breaks found.
        return HistoryAnalysisResult(
            displayed,
            segments,
            excluded,
            days,
            comparison,
            invalidClockCount,
            invalidEnergyCount,
            segmentIndex,
            validVoltage.indices.any { !excluded[it] && (validVoltage[it] ?: 0) >= HIGH_MV }
        )
    }

    /**
     * Returns null when no sample falls in the window, when the window's samples span more than
     * one segment, or when none of them is clean.
     */
    private fun baselineFor(
        history: List<VoltHistoryPoint>,
        local: List<ZonedDateTime?>,
        segments: List<Int>,
        validVoltage: List<Int?>,
        excluded: List<Boolean>,
        day: LocalDate,
        startHour: Int,
        endHour: Int
    ): HistoryBaseline? {
        val all = history.indices.filter { index ->
            val value = local[index]
            value != null && value.toLocalDate() == day && value.hour in startHour until endHour
        }
        if (all.isEmpty() || all.map { segments[it] }.distinct().size != 1) return null
        val clean = all.filter { validVoltage[it] != null && !excluded[it] }
        if (clean.isEmpty()) return null
        val voltages = clean.map { validVoltage[it]!! }.sorted()
        // The median of the clean millivolts: for 12500, 12600, 12700 and 12800 it is (12600 +
        // 12700) / 2 = 12650.0, and for an odd count both indices pick the middle value.
        val median = (voltages[(voltages.size - 1) / 2] + voltages[voltages.size / 2]) / 2.0
        val windowCells = (endHour - startHour) * 2
        // The expected sample count is two per hour, which is 4 for morning and 8 for evening;
        // fewer clean samples, or any dropped sample, makes the baseline partial.
        val partial = clean.size < windowCells || clean.size < all.size
        return HistoryBaseline(clean.first(), clean.last(), median, clean.size, partial)
    }
}
