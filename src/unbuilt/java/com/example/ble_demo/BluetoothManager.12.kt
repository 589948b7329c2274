/*
 * Holds a Context-bound manager whose code maps user-facing battery choices to preset
 * configurations and declares the private records for battery writes, queued BLE commands, write
 * submissions, disconnect causes and time-sync gating. Named battery type and system voltage
 * strings are normalized, then resolved through BatteryConfigPresets, and anything unrecognized
 * fails at once.
 */
package com.example.ble_demo

import android.content.Context
import com.example.ble_demo.ble.BleConstants
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.model.BatteryConfig
import com.example.ble_demo.model.BatteryType
import com.example.ble_demo.model.BatteryVoltageClass
import com.example.ble_demo.model.BatteryVoltageMode
import com.example.ble_demo.model.BatteryWriteOutcome
import com.example.ble_demo.model.SystemVoltage
import com.example.ble_demo.utils.BatteryConfigPresets
import java.util.Locale

/**
 * Silences Android lint's MissingPermission check for every call inside this class.
 */
@Suppress("MissingPermission")
class BluetoothManager(private val context: Context) {
    companion object {
        fun getAlertMessage(alertCode: String): Pair<String, String> = BleConstants.getAlertMessage(alertCode)
    }

    // Maps a named battery type and system voltage ("12", "24", optionally with a "V" suffix) to its preset config.
    private fun generateNamedParameterConfig(batteryType: String, systemVoltage: String): BatteryConfig {
        // Uppercasing with Locale.ROOT keeps the match independent of the device locale, so "gel"
        // becomes "GEL" everywhere; any name not listed throws IllegalStateException through
        // error().
        val type = when (batteryType.uppercase(Locale.ROOT)) {
            "SEALED_LEAD_ACID", "SLA" -> BatteryType.SEALED
            "AGM" -> BatteryType.AGM
            "FLA", "FLOODED_LEAD_ACID" -> BatteryType.FLOODED
            "GEL" -> BatteryType.GEL
            else -> error("Unsupported battery type: $batteryType")
        }
        // Only an uppercase trailing "V" is stripped, so "24V" resolves to V24, while "24v" or
        // "48" throw.
        val voltage = when (systemVoltage.removeSuffix("V")) {
            "12" -> SystemVoltage.V12
            "24" -> SystemVoltage.V24
            else -> error("Unsupported system voltage: $systemVoltage")
        }
        return BatteryConfigPresets.getPresetConfig(type, voltage)
    }

    /**
     * commitRevision stays null until it is set later, and profiles keeps its insertion order
     * because it is a LinkedHashMap.
     */
    private data class BatteryWriteContext(
        val txId: Long,
        val mode: BatteryVoltageMode,
        val fixedClass: BatteryVoltageClass?,
        val profiles: LinkedHashMap<BatteryVoltageClass, BatteryConfig>,
        val previousData: BluetoothSolarData,
        val previousRevision: Long,
        val callback: (BatteryWriteOutcome, String) -> Unit,
        var commitRevision: Long? = null
    )

    /**
     * attempt is mutable and starts at 0, so the same request object carries its own retry count.
     */
    private data class BleCommandRequest(
        val command: String,
        val automatic: Boolean,
        val expectedPrefixes: List<String>,
        val timeoutMs: Long,
        val maxRetries: Int,
        val continueOnFailure: Boolean,
        val onFailureReason: ((String) -> Unit)? = null,
        val onResult: ((String, Boolean) -> Unit)? = null,
        var attempt: Int = 0
    )

    private data class BleWriteSubmitResult(
        val submitted: Boolean,
        val failureReason: String? = null
    )

    /**
     * logValue is the lowercase label written to logs in place of the enum name.
     */
    private enum class DisconnectOrigin(val logValue: String) {
        REMOTE_OR_SYSTEM("remote_or_system"),
        USER("user"),
        TRANSPORT_FAILURE("transport_failure"),
        FACTORY_RESET("factory_reset");

    }

    private data class PendingCommandCompletion(
        val frame: String?,
        val success: Boolean,
        val reason: String
    )

    private enum class TimeSyncAckStage {
        NONE,
        SET_TZ,
        SET_TS
    }

    private data class TimeSyncGateDecision(
        val allowSync: Boolean,
        val logMessage: String
    )

}
