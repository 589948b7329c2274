/*
 * Looks up a product's capabilities from a fixed model table and falls back to an "UNKNOWN" entry
 * when the model is missing or not listed. The result of getCapabilities is meant to be passed to
 * getSupportedVoltagesForUi, which turns it into the ordered list of voltage choices for the UI.
 */
package com.example.ble_demo.utils

import com.example.ble_demo.model.SystemVoltage

/**
 * 产品能力管理器
 * 根据设备型号查询产品的能力信息（支持的系统电压等）。
 */
object ProductCapabilitiesManager {

    private val capabilitiesMap = mapOf(
        "BSM12-1B" to ProductCapabilities("BSM12-1B", "BSM12-1B", setOf(SystemVoltage.V12), isMppt = true, maxCurrentA = 2f),
        "BSC201P" to ProductCapabilities("BSC201P", "BSC201P (PWM 20A)", setOf(SystemVoltage.V12, SystemVoltage.V24), isMppt = false, maxCurrentA = 20f),
        "BSC201M" to ProductCapabilities("BSC201M", "BSC201M (MPPT 20A)", setOf(SystemVoltage.V12, SystemVoltage.V24), isMppt = true, maxCurrentA = 20f),
        "BSC301P" to ProductCapabilities("BSC301P", "BSC301P (PWM 30A)", setOf(SystemVoltage.V12, SystemVoltage.V24), isMppt = false, maxCurrentA = 30f),
        "BSC301M" to ProductCapabilities("BSC301M", "BSC301M (MPPT 30A)", setOf(SystemVoltage.V12, SystemVoltage.V24), isMppt = true, maxCurrentA = 30f)
    )

    /**
     * This is the fallback entry, with no voltages and NaN current. getSupportedVoltagesForUi checks
     * its "UNKNOWN" model to return an empty list.
     */
    private val defaultCapabilities = ProductCapabilities(
        model = "UNKNOWN",
        displayName = "未知型号",
        supportedVoltages = emptySet(),
        isMppt = false,
        maxCurrentA = Float.NaN
    )

    fun getCapabilities(model: String?): ProductCapabilities {
        return if (model.isNullOrBlank()) {
            defaultCapabilities
        } else {
            // The input is trimmed and upper-cased before the lookup, so " bsc201m " matches
            // "BSC201M". Any model that is not in the table gets the default entry.
            capabilitiesMap[model.trim().uppercase()] ?: defaultCapabilities
        }
    }

    fun getSupportedVoltagesForUi(capabilities: ProductCapabilities): List<SystemVoltage> {
        return when (capabilities.model) {
            "UNKNOWN" -> emptyList()
            else -> {
                val sortOrder = listOf(SystemVoltage.AUTO, SystemVoltage.V12, SystemVoltage.V24)
                // Voltages are ordered by their position in sortOrder, so the set {V24, V12}
                // becomes [V12, V24].
                val specificVoltages = capabilities.supportedVoltages.sortedBy { sortOrder.indexOf(it) }
                // AUTO is always placed first for a known model, even though no table entry lists
                // it. For example, BSC201P yields [AUTO, V12, V24].
                listOf(SystemVoltage.AUTO) + specificVoltages
            }
        }
    }
}
