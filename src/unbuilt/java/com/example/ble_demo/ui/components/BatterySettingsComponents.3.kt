/*
 * Builds battery charge settings from presets and shows a read-only offline preview of them.
 * Preset values come from BatteryConfigPresets, keyed by battery type, system voltage and
 * float-voltage strategy. When the voltage is AUTO, the preset is resolved against the voltage the
 * device reports and then marked AUTO again. The offline preview renders a fixed sealed 12 V
 * balanced configuration through the same parameter section used elsewhere, with its callbacks
 * doing nothing.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.model.BatteryConfig
import com.example.ble_demo.model.BatteryType
import com.example.ble_demo.model.SystemVoltage
import com.example.ble_demo.utils.BatteryConfigPresets
import com.example.ble_demo.utils.FloatVoltagePresets
import com.example.ble_demo.utils.FloatVoltageStrategy

// Picks the preset voltage from the active system voltage text reported by the device;
// anything that is not recognised as 24 V falls back to 12 V.
private fun getDetectedSystemVoltageForAuto(activeSystemVoltage: String): SystemVoltage {
    // The 24 check runs first, so text containing both "24" and "12" resolves to V24.
    if (activeSystemVoltage.contains("24")) {
        return SystemVoltage.V24
    }
    if (activeSystemVoltage.contains("12")) {
        return SystemVoltage.V12
    }
    return SystemVoltage.V12
}

/**
 * Returns preset values for the chosen type, voltage and strategy but keeps the caller's
 * precharge, max charge and termination currents. The strategy defaults to the one inferred from
 * the current config, or BALANCED when inference returns null.
 */
private fun buildPresetConfigForUi(
    data: BluetoothSolarData,
    type: BatteryType,
    voltage: SystemVoltage,
    config: BatteryConfig,
    strategy: FloatVoltageStrategy = FloatVoltagePresets.inferStrategy(config)
        ?: FloatVoltageStrategy.BALANCED
): BatteryConfig {
    // AUTO has no preset of its own, so presets are looked up at the detected voltage, and
    // systemVoltage is then set back to AUTO so the selection stays AUTO.
    return if (voltage == SystemVoltage.AUTO) {
        BatteryConfigPresets.getPresetConfig(
            type,
            getDetectedSystemVoltageForAuto(data.batteryActiveSystemVoltage),
            strategy
        ).copy(
            systemVoltage = SystemVoltage.AUTO,
            prechargeCurrentLimit = config.prechargeCurrentLimit,
            maxChargeCurrent = config.maxChargeCurrent,
            terminationCurrent = config.terminationCurrent,
        )
    } else {
        BatteryConfigPresets.getPresetConfig(type, voltage, strategy).copy(
            prechargeCurrentLimit = config.prechargeCurrentLimit,
            maxChargeCurrent = config.maxChargeCurrent,
            terminationCurrent = config.terminationCurrent,
        )
    }
}

/**
 * Always the same sealed, 12 V, balanced preset, with no device data involved.
 */
fun buildOfflineBatteryPreviewConfig(): BatteryConfig =
    BatteryConfigPresets.getPresetConfig(
        BatteryType.SEALED,
        SystemVoltage.V12,
        FloatVoltageStrategy.BALANCED
    )

@Composable
private fun OfflineBatteryParametersPreview(language: String) {
    // remember builds the preset once and reuses it across recompositions.
    val previewConfig = remember { buildOfflineBatteryPreviewConfig() }
    SettingsCard {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                color = Color(0xFFE3F2FD)
            ) {
                Text(
                    text = if (language == "en") "Offline preview" else "离线预览",
                    modifier = Modifier.padding(12.dp)
                )
            }
            BatteryTypeInfoCard(BatteryType.SEALED, language)
            HorizontalDivider(color = Color(0xFFE0E0E0))
            // Type and voltage here match those used to build previewConfig. Both callbacks are
            // empty, so edits in the preview change nothing.
            BatteryParametersSection(
                batteryType         = BatteryType.SEALED,
                batteryConfig       = previewConfig,
                systemVoltage       = SystemVoltage.V12,
                onConfigChange      = { },
                onMessage           = { },
                language            = language,
                isOfflinePreview    = true,
            )
            HorizontalDivider(color = Color(0xFFE0E0E0))
        }
    }
}
