/*
 * Runs a device factory reset as one exclusive transaction on the BLE command queue. factoryReset
 * checks the link and any battery read or write in progress, stops periodic polling, marks the
 * reset exclusive and RUNNING, and enqueues the reset command. Its reply callback sets the
 * outcome: rebooting, partial failure, precheck failure or unverified. Except on a precheck
 * failure, it clears the device-derived flows and parser session and arms reconnect suppression; a
 * confirmed reply also sends an acknowledgement and schedules a fallback disconnect.
 * Pipe-separated voltage classes are parsed here, and two battery configs are compared field by
 * field.
 */
package com.example.ble_demo

import android.os.Handler
import android.os.Looper
import com.example.ble_demo.ble.BleProtocolParser
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.ble.ConnectionState
import com.example.ble_demo.ble.PwmScanState
import com.example.ble_demo.model.BatteryConfig
import com.example.ble_demo.model.BatteryType
import com.example.ble_demo.model.BatteryVoltageClass
import java.util.LinkedList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.math.abs

// The factory-reset flow, its acknowledgement and cache-clearing helpers, voltage class parsing
// and the battery profile comparison of the BluetoothManager class.
// Members used here but declared elsewhere in the class:
//   private fun disconnectForReason(origin: DisconnectOrigin, detail: String)
//   fun enqueueBleCommand(command: String, expectReply: Boolean, expectedPrefixes: List<String>, timeoutMs: Long, retryCount: Int, isBatteryWrite: Boolean, onFailure: (String) -> Unit, onReply: (String?, Boolean) -> Unit)
//     (expectReply and timeoutMs have default values)
//   fun log(message: String)
//   private fun startPeriodicDataQuery()
//   private fun stopPeriodicDataQuery()
//   private class BatteryWriteContext
//   class BleCommandRequest
class BluetoothManager {
    companion object {
        /**
         * Passed as timeoutMs for the reset command, which is sent with retryCount 0, so it gets a
         * single attempt.
         */
        private const val FACTORY_RESET_TIMEOUT_MS: Long = 15000L
        /**
         * Delay between a confirmed or partial reset and the fallback disconnect, giving the
         * acknowledgement time to go out and the device time to drop the link itself.
         */
        private const val FACTORY_RESET_ACK_DISCONNECT_DELAY_MS: Long = 5000L
    }

    /**
     * logValue gives each origin a fixed string; this code only passes FACTORY_RESET to
     * disconnectForReason.
     */
    enum class DisconnectOrigin(val logValue: String) {
        REMOTE_OR_SYSTEM("remote_or_system"),
        USER("user"),
        TRANSPORT_FAILURE("transport_failure"),
        FACTORY_RESET("factory_reset"),
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    private var batteryReadInProgress: Boolean = false
    private var batteryWriteContext: BatteryWriteContext? = null
    /**
     * Set when a reset starts and checked to refuse another one. In this code it is cleared only
     * on a precheck error, so it stays set after success, partial failure or an unverified result.
     */
    private var factoryResetExclusive: Boolean = false
    private var onFactoryResetCompleted: (() -> Unit)? = null
    private var onUserNotifyMessageKey: ((String) -> Unit)? = null
    private var solarViewModel: SolarControllerViewModel? = null
    /**
     * Set on every outcome where the device reboots or its state is unknown.
     */
    private var suppressAutomaticReconnectOnce: Boolean = false

    private val commandQueue = LinkedList<BleCommandRequest>()

    // Drops the link if the device has not disconnected on its own after a factory reset.
    private val factoryResetDisconnectFallbackRunnable = Runnable {
        // If the device already dropped the link during its reboot, the fallback does nothing.
        if (_connectionState.value == ConnectionState.CONNECTED) {
            disconnectForReason(DisconnectOrigin.FACTORY_RESET, "factory_reset_fallback")
        }
    }

    // StateFlow objects for various BLE connection states and received data.
    private val _connectionState: MutableStateFlow<ConnectionState> =
        MutableStateFlow<ConnectionState>(ConnectionState.DISCONNECTED)

    private val _receivedData: MutableStateFlow<List<String>> =
        MutableStateFlow<List<String>>(emptyList())

    private val _asciiData: MutableStateFlow<List<String>> =
        MutableStateFlow<List<String>>(emptyList())

    private val _solarData: MutableStateFlow<BluetoothSolarData> =
        MutableStateFlow<BluetoothSolarData>(BluetoothSolarData())

    private val _pwmScanState: MutableStateFlow<PwmScanState> = MutableStateFlow(PwmScanState())
    private val _factoryResetState = MutableStateFlow(FactoryResetState.IDLE)

    // Protocol parser
    private val protocolParser =
        BleProtocolParser(
            parsedDataCallback = { data -> _solarData.value = data },
            logCallback = { log(it) }
        )

    /**
     * A null input becomes an empty string, giving one empty token. Tokens that are not integers
     * map to 0 before fromVolts. Example: "12|24|x" is looked up as 12, 24 and 0. Nulls from
     * fromVolts are dropped, and repeated volts collapse in the set.
     */
    private fun parseVoltageClasses(raw: String?): Set<BatteryVoltageClass> {
        return (raw ?: "")
            .split('|')
            .mapNotNull { token -> BatteryVoltageClass.fromVolts(token.toIntOrNull() ?: 0) }
            .toSet()
    }

    private fun batteryProfileMismatchFields(
        expected: BatteryConfig,
        actual: BatteryConfig
    ): List<String> {
        // Float fields match within 0.03. Example: 14.40 and 14.42 differ by 0.02 and match; 14.40
        // and 14.45 differ by 0.05 and are flagged.
        fun close(a: Float, b: Float): Boolean = abs(a - b) <= 0.03f

        // Only flooded batteries use equalization; for other types it is compared as zero.
        val effectiveExpected = if (expected.batteryType == BatteryType.FLOODED) {
            expected
        } else {
            expected.copy(
                equalizationVoltage = 0f,
                equalizationDuration = 0,
                equalizationPeriod = 0
            )
        }
        // Codes are added in a fixed order, and an empty list means the profiles match. Integer
        // and enum fields must be equal. Because the expected equalization values are zeroed for
        // non-flooded types, an actual config that reports nonzero equalization is flagged EV, ET
        // or EP.
        return buildList {
            if (effectiveExpected.batteryType != actual.batteryType) add("T")
            if (effectiveExpected.systemVoltage != actual.systemVoltage) add("SV")
            if (!close(effectiveExpected.nominalVoltage, actual.nominalVoltage)) add("NV")
            if (!close(effectiveExpected.fastChargeVoltage, actual.fastChargeVoltage)) add("FV")
            if (!close(effectiveExpected.floatChargeVoltage, actual.floatChargeVoltage)) add("FLV")
            if (!close(effectiveExpected.fastReturnVoltage, actual.fastReturnVoltage)) add("FR")
            if (!close(effectiveExpected.bulkChargeStartVoltage, actual.bulkChargeStartVoltage)) add("BS")
            if (!close(effectiveExpected.fullChargeVoltage, actual.fullChargeVoltage)) add("UV")
            if (!close(effectiveExpected.overVoltageProtection, actual.overVoltageProtection)) add("OV")
            if (!close(effectiveExpected.equalizationVoltage, actual.equalizationVoltage)) add("EV")
            if (!close(effectiveExpected.prechargeCurrentLimit, actual.prechargeCurrentLimit)) add("PT")
            if (!close(effectiveExpected.maxChargeCurrent, actual.maxChargeCurrent)) add("MC")
            if (!close(effectiveExpected.terminationCurrent, actual.terminationCurrent)) add("IT")
            if (effectiveExpected.absorptionDuration != actual.absorptionDuration) add("FT")
            if (effectiveExpected.equalizationDuration != actual.equalizationDuration) add("ET")
            if (effectiveExpected.equalizationPeriod != actual.equalizationPeriod) add("EP")
        }
    }

    // 恢复出厂设置

    fun factoryReset() {
        // A reset without a link fails at once and tells the user, so the state never shows
        // RUNNING.
        if (_connectionState.value != ConnectionState.CONNECTED) {
            _factoryResetState.value = FactoryResetState.FAILED
            onUserNotifyMessageKey?.invoke("factoryResetNotConnected")
            return
        }

        // A repeat request is ignored silently, with no state change or message.
        if (_factoryResetState.value == FactoryResetState.RUNNING || factoryResetExclusive) {
            return
        }

        // Refused while a battery parameter transaction is active, so the reset cannot interleave
        // with a write or read.
        if (batteryWriteContext != null || batteryReadInProgress) {
            _factoryResetState.value = FactoryResetState.FAILED
            onUserNotifyMessageKey?.invoke("factoryResetBatteryOperationBusy")
            log("[恢复出厂] 电池参数事务进行中，拒绝启动恢复出厂")
            return
        }

        // Polling stops before the state becomes RUNNING. RUNNING must be set before enqueueing,
        // because markFactoryResetUnverified acts only in that state.
        stopPeriodicDataQuery()
        factoryResetExclusive = true
        _factoryResetState.value = FactoryResetState.RUNNING

        log(
            "[恢复出厂] 已进入独占事务，保留队列中${commandQueue.size}条既有命令并等待完成"
        )

        // 加入蓝牙命令队列
        enqueueBleCommand(
            command = "\$CFG,FACTORY_RESET",
            expectedPrefixes = listOf("\$RSP,FACTORY_RESET", "\$ERR,FACTORY_RESET"),
            timeoutMs = FACTORY_RESET_TIMEOUT_MS,
            retryCount = 0,
            isBatteryWrite = false,
            onFailure = { reason -> markFactoryResetUnverified(reason) },
            onReply = { content, success ->
                when {
                    // Success needs both the queue's success flag and an OK reply; an OK prefix
                    // with success false falls through to the unverified branch.
                    success && content?.startsWith("\$RSP,FACTORY_RESET,OK") == true -> {
                        _factoryResetState.value = FactoryResetState.SUCCESS_REBOOTING
                        suppressAutomaticReconnectOnce = true
                        clearDeviceDerivedCachesAfterFactoryReset()
                        solarViewModel?.onFactoryResetCompleted()
                        onFactoryResetCompleted?.invoke()
                        // The acknowledgement is queued first. Then any earlier fallback is
                        // removed before reposting, so only one timer is ever pending.
                        enqueueFactoryResetAck()
                        mainHandler.removeCallbacks(factoryResetDisconnectFallbackRunnable)
                        mainHandler.postDelayed(
                            factoryResetDisconnectFallbackRunnable,
                            FACTORY_RESET_ACK_DISCONNECT_DELAY_MS
                        )
                        log("[恢复出厂] 下位机确认完成，等待软件重启断开")
                    }

                    // This branch must come before the generic ERR branch, because a partial reply
                    // also starts with the ERR prefix. A partial failure is treated as a reboot
                    // with caches invalidated, not as a precheck failure.
                    content?.startsWith("\$ERR,FACTORY_RESET") == true &&
                        content.contains("PARTIAL=1") -> {
                        _factoryResetState.value = FactoryResetState.PARTIAL_FAILURE_REBOOTING
                        suppressAutomaticReconnectOnce = true
                        clearDeviceDerivedCachesAfterFactoryReset()
                        solarViewModel?.onFactoryResetCompleted()
                        onUserNotifyMessageKey?.invoke("factoryResetPartialFailure")
                        enqueueFactoryResetAck()
                        mainHandler.removeCallbacks(factoryResetDisconnectFallbackRunnable)
                        mainHandler.postDelayed(
                            factoryResetDisconnectFallbackRunnable,
                            FACTORY_RESET_ACK_DISCONNECT_DELAY_MS
                        )
                        log("[恢复出厂] 下位机报告部分失败，缓存已失效，等待设备重启")
                    }

                    // Any other ERR reply means the device refused before changing data.
                    // Exclusivity is released and polling resumes only if the link is still up.
                    content?.startsWith("\$ERR,FACTORY_RESET") == true -> {
                        _factoryResetState.value = FactoryResetState.FAILED
                        factoryResetExclusive = false
                        // The codes are tried in order. Example:
                        // "$ERR,FACTORY_RESET,CODE=FLASH_BUSY" gives
                        // "factoryResetPrecheckFlashBusy"; an unknown code gives
                        // "factoryResetPrecheckFailed".
                        val key = when {
                            content.contains("CODE=VOLTAGE_LOW") ->
                                "factoryResetPrecheckVoltageLow"

                            content.contains("CODE=FLASH_BUSY") ->
                                "factoryResetPrecheckFlashBusy"

                            content.contains("CODE=FLASH_NOT_READY") ->
                                "factoryResetPrecheckFlashNotReady"

                            else -> "factoryResetPrecheckFailed"
                        }
                        onUserNotifyMessageKey?.invoke(key)
                        if (_connectionState.value == ConnectionState.CONNECTED) {
                            startPeriodicDataQuery()
                        }
                        log("[恢复出厂] 执行前检查失败，设备数据未修改: $content")
                    }

                    // Any other non-null reply makes the result unverified; a null reply matches
                    // no branch and leaves the state unchanged.
                    content != null -> markFactoryResetUnverified(content)
                }
            }
        )
    }

    /**
     * The acknowledgement expects no reply prefixes and uses the default timeout. A failure here
     * is only logged and never changes _factoryResetState.
     */
    private fun enqueueFactoryResetAck() {
        enqueueBleCommand(
            command = "\$CFG,FACTORY_RESET_ACK",
            expectedPrefixes = emptyList(),
            retryCount = 0,
            isBatteryWrite = false,
            onFailure = { reason ->
                log("[恢复出厂] ACK物理写入失败，保持已收到的设备结果并等待下位机兜底重启: $reason")
            },
            onReply = { _, success ->
                if (success) {
                    log("[恢复出厂] ACK已提交，等待设备软件重启")
                }
            }
        )
    }

    /**
     * Puts every device-derived flow back to its empty default and resets the parser's
     * per-connection state, so pre-reset values are not shown after the reboot.
     */
    private fun clearDeviceDerivedCachesAfterFactoryReset() {
        _solarData.value = BluetoothSolarData()
        _pwmScanState.value = PwmScanState()
        _receivedData.value = listOf()
        _asciiData.value = listOf()
        protocolParser.resetConnectionSessionState()
    }

    /**
     * The RUNNING guard lets only the first call act. A later timeout or stray reply cannot
     * overwrite a state already set to rebooting, failed or unverified. Exclusivity stays set, and
     * the link is dropped if it is still connected.
     */
    private fun markFactoryResetUnverified(reason: String) {
        if (_factoryResetState.value != FactoryResetState.RUNNING) return
        _factoryResetState.value = FactoryResetState.UNVERIFIED
        suppressAutomaticReconnectOnce = true
        factoryResetExclusive = true
        clearDeviceDerivedCachesAfterFactoryReset()
        solarViewModel?.onFactoryResetCompleted()
        onUserNotifyMessageKey?.invoke("factoryResetUnverified")
        log("[恢复出厂] 未收到最终响应，结果不能确认: $reason")
        if (_connectionState.value == ConnectionState.CONNECTED) {
            disconnectForReason(DisconnectOrigin.FACTORY_RESET, "factory_reset_unverified")
        }
    }

}
