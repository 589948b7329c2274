/*
 * Runs BLE ASCII commands through a single queue, one active command at a time, and runs a
 * battery-configuration write that ends in a readback check. Public entry points pass commands to
 * enqueueBleCommand. It rejects or drops some commands, inserts the rest at a policy-chosen index,
 * then calls drainBleCommandQueue. Draining runs only on the BLE state thread, only when no
 * command is active and no write chunks remain. It submits the head command, then arms either the
 * timeout runnable or a 120 ms fire-and-forget completion. A battery write keeps its state in
 * batteryWriteContext, and every path ends in finishBatteryWrite.
 */
package com.example.ble_demo

import android.os.Handler
import com.example.ble_demo.ble.BleAutoQueryPolicy
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.ble.ConnectionState
import com.example.ble_demo.model.BatteryVoltageMode
import com.example.ble_demo.model.BatteryWriteOutcome
import java.util.ArrayDeque
import java.util.LinkedList
import kotlinx.coroutines.flow.MutableStateFlow

class BluetoothManager {

    // 等待响应的活动命令
    internal var activeCommand: BleCommandRequest? = null

    /**
     * Cleared by finishBatteryWrite along with the write context.
     */
    private var batteryReadInProgress = false
    /**
     * While true, enqueue accepts only FACTORY_RESET and FACTORY_RESET_ACK and fails every other
     * command through its callbacks.
     */
    private var factoryResetExclusive = false
    /**
     * Set when a fire-and-forget command's 120 ms delay expires while chunk writes are still
     * pending, so completion waits for the write callback.
     */
    internal var fireAndForgetReadyAfterWrite = false
    private var solarViewModel: SolarControllerViewModel? = null
    /**
     * One-shot flag, consumed when drain finds the queue empty while connected, which then starts
     * periodic queries.
     */
    private var startPeriodicWhenCommandQueueIdle = false
    /**
     * Counts automatic commands dropped as duplicates of the active or queued ones.
     */
    private var summarySkipped = 0
    /**
     * While true, every enqueue is rejected with reason transport_failure_in_progress.
     */
    private var transportFailureInProgress = false
    /**
     * Together with pendingWriteChunks, blocks drain from starting the next command until the
     * physical write has finished.
     */
    internal var writeChunkInProgress = false

    internal val _connectionState: MutableStateFlow<ConnectionState>
    internal val _solarData: MutableStateFlow<BluetoothSolarData>
    /**
     * Head is taken by drain; insertion order is chosen in enqueue, and access is kept on the BLE
     * state thread.
     */
    private val commandQueue = LinkedList<BleCommandRequest>()
    internal val pendingWriteChunks = ArrayDeque<ByteArray>()
    /**
     * Removed before every submission and re-posted with the new command's timeoutMs, so at most
     * one timeout is pending.
     */
    private val commandTimeoutRunnable: Runnable
    internal val handler: Handler

    /**
     * Non-null while a battery write is in flight; a non-null commitRevision means the device has
     * reported a commit.
     */
    private var batteryWriteContext: BatteryWriteContext? = null

    private fun verifyCommittedBatteryWrite(attempt: Int) {
        val context = batteryWriteContext ?: return
        val expectedRevision = context.commitRevision ?: return
        // Compares fresh readback data with the written context; both the revision and every
        // written profile must match.
        startBatteryRead { ok, detail ->
            val current = _solarData.value
            val revisionMatches = current.batteryConfigRevision == expectedRevision
            val setupConfigured = current.batterySetupFlagReceived && !current.batterySetupRequired
            val missingClasses = context.profiles.keys.filter { it !in current.batteryProfiles }
            // Only classes present in the readback are compared here; absent ones are counted in
            // missingClasses. Each entry reads like "12V:fieldA|fieldB".
            val mismatchedClasses = context.profiles.mapNotNull { (cls, expected) ->
                val actual = current.batteryProfiles[cls] ?: return@mapNotNull null
                batteryProfileMismatchFields(expected, actual)
                    .takeIf { it.isNotEmpty() }
                    ?.let { "${cls.volts}V:${it.joinToString("|")}" }
            }
            // All five checks must pass; a successful read with a stale revision still counts as
            // unverified.
            val verified = ok && setupConfigured && revisionMatches &&
                missingClasses.isEmpty() && mismatchedClasses.isEmpty()
            log(
                "[电池写入回读] attempt=$attempt/2, detail=$detail, commitRev=$expectedRevision, " +
                    "readRev=${current.batteryConfigRevision}, setupValid=$setupConfigured, " +
                    "missing=${missingClasses.joinToString { "${it.volts}V" }.ifBlank { "none" }}, " +
                    "mismatch=${mismatchedClasses.joinToString().ifBlank { "none" }}"
            )
            when {
                verified -> finishBatteryWrite(BatteryWriteOutcome.VERIFIED, "ok")
                // Allows two attempts: a failed attempt 1 schedules attempt 2 after 300 ms, and a
                // failed attempt 2 ends as COMMITTED_UNVERIFIED.
                attempt < 2 -> {
                    solarViewModel?.onBatteryConfigReadbackRetrying()
                    handler.postDelayed({
                        val retryContext = batteryWriteContext
                        // Skips the retry if the write was finished or replaced (identity check)
                        // or its commit revision changed during the delay.
                        if (
                            retryContext !== context ||
                            retryContext?.commitRevision != expectedRevision
                        ) return@postDelayed
                        verifyCommittedBatteryWrite(attempt + 1)
                    }, 300L)
                }
                else -> finishBatteryWrite(
                    BatteryWriteOutcome.COMMITTED_UNVERIFIED,
                    "readback_unverified: $detail, commitRev=$expectedRevision, readRev=${current.batteryConfigRevision}, " +
                        "missing=${missingClasses.joinToString { "${it.volts}V" }.ifBlank { "none" }}, " +
                        "mismatch=${mismatchedClasses.joinToString().ifBlank { "none" }}"
                )
            }
        }
    }

    private fun failBatteryWriteBeforeCommit(detail: String) {
        val context = batteryWriteContext ?: return
        // Once the device has committed, the write can no longer be reported as failed, only as
        // unverified.
        if (context.commitRevision != null) {
            finishBatteryWrite(BatteryWriteOutcome.COMMITTED_UNVERIFIED, detail)
            return
        }
        // The abort uses the write's txId, a 1500 ms timeout and no retry. The write finishes as
        // FAILED whatever the abort returns, including an immediate rejection by enqueue.
        if (_connectionState.value == ConnectionState.CONNECTED) {
            enqueueBleCommand(
                command = "\$CFG,BAT_ABORT:TX=${context.txId}",
                timeoutMs = 1500L,
                maxRetries = 0,
                continueOnFailure = true
            ) { _, _ ->
                finishBatteryWrite(BatteryWriteOutcome.FAILED, detail)
            }
        } else {
            finishBatteryWrite(BatteryWriteOutcome.FAILED, detail)
        }
    }

    /**
     * Publishes the written configuration as if it had been read back; it does nothing without a
     * commit revision.
     */
    private fun publishCommittedBatterySnapshot(
        context: BatteryWriteContext,
        unverified: Boolean
    ) {
        val commitRevision = context.commitRevision ?: return
        val current = _solarData.value
        _solarData.value = current.copy(
            batteryConfigReceived = true,
            batteryConfigValid = true,
            batteryConfigRevision = commitRevision,
            batteryReadbackUnverified = unverified,
            batterySetupFlagReceived = true,
            batterySetupRequired = false,
            batteryVoltageLabel = if (context.mode == BatteryVoltageMode.AUTO) "AUTO"
                else context.fixedClass?.let { "${it.volts}V" } ?: "UNSET",
            batteryVoltageMode = context.mode,
            batterySupportedVoltageClasses = current.batterySupportedVoltageClasses +
                context.profiles.keys,
            batteryConfiguredClasses = context.profiles.keys,
            batteryFixedClass = context.fixedClass,
            batteryProfiles = context.profiles
        )
    }

    private fun finishBatteryWrite(outcome: BatteryWriteOutcome, detail: String) {
        // Clearing the context first makes a second finish call a no-op and stops pending readback
        // retries.
        val context = batteryWriteContext ?: return
        batteryWriteContext = null
        batteryReadInProgress = false

        when (outcome) {
            // A verified write keeps the readback data already in _solarData.
            BatteryWriteOutcome.VERIFIED -> Unit
            BatteryWriteOutcome.COMMITTED_UNVERIFIED ->
                publishCommittedBatterySnapshot(context, unverified = true)
            // Rolls back to the snapshot held in the context.
            BatteryWriteOutcome.FAILED -> _solarData.value = context.previousData
        }

        context.callback(outcome, detail)
        if (_connectionState.value == ConnectionState.CONNECTED) {
            // Periodic queries restart only while connected, after the caller's callback has run.
            startPeriodicDataQuery()
        }
    }


    // KEYREC 命令入口：DELETE 不重发，其余最多重发一次
    fun sendKeyRecordCommand(command: String, callback: (String?, Boolean) -> Unit) {
        require(command.startsWith("\$KEYREC,")) { "Failed requirement." }
        // maxRetries 0 means a single attempt; other KEYREC commands get two attempts in total.
        val maxRetries = if (command.startsWith("\$KEYREC,DELETE,")) {
            0
        } else {
            1
        }
        enqueueBleCommand(
            command = command,
            expectedPrefixes = listOf("\$RSP,KEYREC", "\$ERR,KEYREC", "\$ERR,UNKNOWN_CMD", "\$ERR,SYSTEM"),
            timeoutMs = 4_000L,
            maxRetries = maxRetries,
            onResult = callback
        )
    }

    fun sendLineResistanceCommand(command: String, callback: (String?, Boolean) -> Unit) {
        // Accepts only the exact read command or a set command with the SET_LINE_R: prefix.
        require(command == "\$CFG,GET_LINE_R" || command.startsWith("\$CFG,SET_LINE_R:"))
        // Sent as a non-automatic command with no retries.
        sendManagedCommand(command = command, automatic = false, maxRetries = 0, onResult = callback)
    }

    fun sendDeviceLogCommand(command: String, callback: (String?, Boolean) -> Unit) {
        require(command.startsWith("\$LOG,"))
        enqueueBleCommand(
            command = command,
            expectedPrefixes = if (command == "\$LOG,CLEAR") listOf("\$LOG_OK,", "\$ERR,LOG,") else expectedResponsePrefixesFor(command),
            timeoutMs = 4_000L,
            maxRetries = 0,
            onResult = callback
        )
    }

    /**
     * Defaults for prefixes, timeout and retries are derived from the command text at each call.
     */
    private fun enqueueBleCommand(
        command: String,
        automatic: Boolean = false,
        expectedPrefixes: List<String> = expectedResponsePrefixesFor(command),
        timeoutMs: Long = commandTimeoutMsFor(command),
        maxRetries: Int = maxRetriesFor(command),
        continueOnFailure: Boolean = true,
        onFailureReason: ((String) -> Unit)? = null,
        onResult: ((String?, Boolean) -> Unit)? = null
    ) {
        // 强制调度到主线程发送，保证 commandQueue 及其状态的线性化访问安全
        if (!isBleStateThread()) {
            // Re-posts with identical arguments, so every rejection check and queue change runs on
            // the state thread.
            handler.post {
                enqueueBleCommand(
                    command,
                    automatic,
                    expectedPrefixes,
                    timeoutMs,
                    maxRetries,
                    continueOnFailure,
                    onFailureReason,
                    onResult
                )
            }
            return
        }

        // The trimmed text is what gets compared, deduplicated and stored; the logs show the raw
        // text.
        val normalized = command.trim()

        if (factoryResetExclusive &&
            normalized != "\$CFG,FACTORY_RESET" &&
            normalized != "\$CFG,FACTORY_RESET_ACK"
        ) {
            // 恢复出厂独占期间，普通 ACK、配置读写、传感器查询等命令全部拒绝入队；
            // 这里不能 drop/合并，否则对应 UI 或业务入口可能一直等不到回调。
            log("[BLE队列] 恢复出厂独占期间拒绝入队: $command")
            // Each rejection calls onFailureReason before onResult(null, false), so the caller
            // always gets a result.
            onFailureReason?.invoke("factory_reset_exclusive")
            onResult?.invoke(null, false)
            return
        }

        if (transportFailureInProgress) {
            log("[BLE队列] 拒绝入队: $command, reason=transport_failure_in_progress")
            onFailureReason?.invoke("transport_failure_in_progress")
            onResult?.invoke(null, false)
            return
        }

        if (!isCommunicationReady()) {
            log("[BLE队列] 拒绝入队: $command, reason=communication_not_ready")
            onFailureReason?.invoke("communication_not_ready")
            onResult?.invoke(null, false)
            return
        }

        if (automatic) {
            val activeCmd = activeCommand?.command
            val queuedCmds = commandQueue.map { it.command }
            if (BleAutoQueryPolicy.isDuplicate(normalized, activeCmd, queuedCmds)) {
                // Duplicate automatic commands return without invoking any callback.
                summarySkipped++
                reportCommunicationSummary()
                return
            }
        }

        val insertIndex = if (normalized == "\$CFG,FACTORY_RESET") {
            // 出厂恢复排在所有已入队命令之后
            commandQueue.size
        } else {
            // For other commands the policy picks the index from the automatic flags of the queued
            // commands.
            BleAutoQueryPolicy.insertionIndex(automatic, commandQueue.map { it.automatic })
        }

        commandQueue.add(
            insertIndex,
            BleCommandRequest(
                command = normalized,
                automatic = automatic,
                expectedPrefixes = expectedPrefixes,
                timeoutMs = timeoutMs,
                maxRetries = maxRetries,
                continueOnFailure = continueOnFailure,
                onFailureReason = onFailureReason,
                onResult = onResult
            )
        )

        val expectedPrefixStr = expectedPrefixes.joinToString("|")
        log("[BLE队列] 入队: $command, expected=${expectedPrefixStr.ifBlank { "none" }}")
        reportCommunicationSummary()
        // Tries to send at once; drain returns without action if another command is active.
        drainBleCommandQueue()
    }


    internal fun drainBleCommandQueue() {
        // 强制调度到主线程操作 commandQueue、活动命令及发送动作，彻底杜绝多线程竞态
        if (!isBleStateThread()) {
            log("[BLE队列] 队列推进被重新投递到主线程")
            handler.post { drainBleCommandQueue() }
            return
        }

        // Each guard leaves the command queued for a later drain call.
        if (!isCommunicationReady()) return
        if (activeCommand != null) return
        if (writeChunkInProgress || pendingWriteChunks.isNotEmpty()) return

        // pollFirst removes the head before it is sent, so a failed submission does not leave it
        // queued.
        val next = commandQueue.pollFirst()
        if (next == null) {
            if (startPeriodicWhenCommandQueueIdle &&
                _connectionState.value == ConnectionState.CONNECTED
            ) {
                startPeriodicWhenCommandQueueIdle = false
                startPeriodicDataQuery()
            }
            return
        }

        activeCommand = next
        // Counted before submission; with maxRetries 1 the log shows 1/2 on the first try.
        next.attempt += 1

        log("[BLE队列] 准备提交(${next.attempt}/${next.maxRetries + 1}): ${next.command}")
        val submit = sendAsciiCommandNow(next.command)
        if (!submit.submitted) {
            // Android 可能在 writeCharacteristic 返回 false 后不会再给写回调；
            // 这里直接走统一传输失败收口，避免只完成当前命令却遗留写队列或 GATT 连接。
            failGattTransport(
                submit.failureReason ?: "gatt_write_start_failed",
                disconnectGatt = true
            )
            return
        }

        handler.removeCallbacks(commandTimeoutRunnable)
        if (next.expectedPrefixes.isEmpty()) {
            // 标记为无响应确认，不设置 Timeout 的超时重试！
            handler.postDelayed({
                if (activeCommand !== next) {
                    return@postDelayed
                }
                // chunk 已完成且无残留才直接推进；否则设 ready-after-write 标记，等待写入回调推进
                if (!writeChunkInProgress && pendingWriteChunks.isEmpty()) {
                    // The identity check above keeps a late delayed callback from completing a
                    // newer command.
                    completeActiveCommand(frame = null, success = true, reason = "fire-and-forget")
                } else {
                    fireAndForgetReadyAfterWrite = true
                    log("[BLE队列] 无响应命令已到完成时间，等待物理写入回调: ${next.command}")
                }
            }, 120L)
            return
        }

        // Commands that expect a response complete on reply or when this runnable fires after
        // timeoutMs.
        handler.postDelayed(commandTimeoutRunnable, next.timeoutMs)
    }

}
