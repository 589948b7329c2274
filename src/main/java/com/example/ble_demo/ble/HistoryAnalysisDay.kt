/*
 * Holds one date's analysis: optional morning and evening baselines, energy, covered time and
 * night reading.
 */
package com.example.ble_demo.ble

import java.time.LocalDate

data class HistoryAnalysisDay(
    val date: LocalDate,
    val morning: HistoryBaseline?,
    val evening: HistoryBaseline?,
    val energyWh: Double,
    val coveredSeconds: Long,
    val nightMv: Double?,
    val nightDisturbed: Boolean,
)
