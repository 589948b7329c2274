/*
 * Bundles per-point stable millivolts, segment ids and disturbance flags with per-day results;
 * getters derive mornings and a conclusion key, and bridge tests whether two points connect.
 */
package com.example.ble_demo.ble

data class HistoryAnalysisResult(
    val stableMv: List<Int?>,
    val segments: List<Int>,
    val disturbed: List<Boolean>,
    val days: List<HistoryAnalysisDay>,
    val comparison: HistoryComparison?,
    val undatedCount: Int,
    val missingPowerCount: Int,
    val breakCount: Int,
    val highVoltage: Boolean,
) {
    /** Days that carry a morning baseline. */
    val mornings: List<HistoryAnalysisDay> get() = days.filter { it.morning != null }

    /** Morning-to-morning delta in mV, null without a comparison. */
    val morningDeltaMv: Double? get() = comparison?.deltaMv

    /** "haRise" / "haFall" / "haSteady" / "haInsufficient". */
    val conclusionKey: String get() {
        val d = morningDeltaMv ?: return "haInsufficient"
        return when {
            // Bounds are inclusive: a 50 mV delta is a rise, -50 a fall, 49.9 steady.
            d >= HistoryAnalysis.TREND_MV -> "haRise"
            d <= -HistoryAnalysis.TREND_MV -> "haFall"
            else -> "haSteady"
        }
    }

    /** Two structural points bridge iff they sit on the same segment and every
     * point strictly between them is disturbed. */
    fun bridge(from: Int, to: Int): Boolean {
        if (segments[from] != segments[to]) return false
        // The loop is empty when to is from + 1, so adjacent same-segment points always bridge.
        for (i in from + 1 until to) if (!disturbed[i]) return false
        return true
    }
}
