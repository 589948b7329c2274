/*
 * Scans a key-record curve once, starting at index 5, and moves through three phases: it first
 * fixes a residual voltage, then detects a drop event, then follows the event minimum until the
 * voltage settles. A single set of mutable counters carries the phase across iterations. The
 * result is built from eventEnd, residualMax and stableIndex.
 */
package com.example.ble_demo.ble

/**
 * 分析按键记录的电压波形。
 * 先由连续 5 个静止样本（波动 ≤200 mV）确定残留电压，再以连续两个样本低于残留电压 ≥300 mV 定位掉压事件；
 * 之后连续两个静止样本回升到残留电压 -100 mV 以上视为恢复稳定。
 *
 * @return 分析结果；记录过短、被标记 flags.bit1、数据长度不一致、恢复后再次掉压或未找到有效事件时返回 null。
 */
fun analyzeVoltageWaveform(c: KeyRecordCurve): KeyRecordAnalysis? {
    val n = c.info.count
    if (n < 7 || c.info.flags and 2 != 0) return null
    if (listOf(c.millivolts.size, c.minima.size, c.samples.size).any { it != n }) return null
    var eventEnd = -1
    var bounceLowRun = 0
    var stableWithoutContact = false
    var contactedByCount = false
    var stopLowRun = 0
    var recovered = false
    var secondDropRun = 0
    var eventMin = 0xFFFF
    var residualMax: Int? = null
    var stableIndex = -1
    // Starting at 5 guarantees that a full five-point window lies before i.
    for (i in 5 until n) {
        val quiet = c.samples[i] == 10
        val mv = c.millivolts[i]
        if (eventEnd < 0) {
            // A point with no samples discards the residual and the drop tracking before any event
            // is found.
            if (c.samples[i] == 0) {
                residualMax = null
                bounceLowRun = 0
                contactedByCount = false
                continue
            }
            // 尚未掉压时，用前 5 个静止样本的第三小值刷新残留电压
            if (residualMax == null || (bounceLowRun == 0 && mv >= residualMax - 200)) {
                val quietWindowStart = i - 5
                if ((quietWindowStart until i).all { c.samples[it] == 10 }) {
                    val quietVoltages = c.millivolts.subList(quietWindowStart, i).sorted()
                    if (quietVoltages.last() - quietVoltages.first() <= 200) {
                        residualMax = quietVoltages[2]
                        contactedByCount = false
                    }
                }
            }
            val ceiling = residualMax ?: continue
            if (!quiet) contactedByCount = true
            if (mv >= ceiling - 200) {
                // A rise of more than 200 mV above the residual discards it, so a later quiet
                // window has to establish a new one.
                if (mv > ceiling + 200) residualMax = null
                bounceLowRun = 0
                continue
            }
            // Two consecutive points at least 300 mV below the residual mark the event, and
            // eventEnd is set to the earlier of the two.
            if (ceiling - mv >= 300) bounceLowRun++ else bounceLowRun = 0
            if (bounceLowRun < 2) continue
            eventEnd = i - 1
            eventMin = minOf(c.minima[i - 1], c.minima[i])
        }
        // On the iteration that detects the event, control falls through to here, so that point is
        // also checked for recovery.
        val ceiling = residualMax ?: return null
        // The event minimum keeps falling until stability is found.
        if (c.samples[i] > 0 && stableIndex < 0) eventMin = minOf(eventMin, c.minima[i])
        if (!quiet) {
            contactedByCount = true
            stopLowRun = 0
            secondDropRun = 0
        } else {
            if (recovered && ceiling - mv >= 300) secondDropRun++ else secondDropRun = 0
            if (secondDropRun >= 2) return null  // 恢复后再次掉压
            if (mv >= ceiling - 100) {
                stopLowRun++
                if (stopLowRun == 2 && stableIndex < 0) {
                    // Stability counts as contact-free only if no non-quiet point occurred since
                    // the residual was last set.
                    stableWithoutContact = !contactedByCount
                    stableIndex = i - 1
                    recovered = true
                }
            } else stopLowRun = 0
        }
    }
    val residual = residualMax ?: return null
    if (eventEnd < 0 || eventMin < 0 || eventMin >= residual) return null
    // For example, an eventEnd of 10 and a stableIndex of 14 give 800 ms, and start becomes
    // 10*200+100 = 2100.
    val stableStartMs = if (stableIndex >= eventEnd && stableWithoutContact) (stableIndex - eventEnd) * 200 else null
    return KeyRecordAnalysis(
        minimum = eventMin,
        start = eventEnd * 200 + 100,
        before = residual,
        drop = residual - eventMin,
        recoveryMs = stableStartMs,
        estimated = true,
    )
}
