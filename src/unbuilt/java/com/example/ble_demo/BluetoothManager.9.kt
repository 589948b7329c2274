/*
 * Runs a one-at-a-time queue of ASCII BLE commands. Each command is written as a CRLF-terminated
 * UTF-8 frame, and the active command then waits until an incoming frame matches its expected
 * prefixes and passes per-command binding checks, or until its timeout runnable fires. Completion
 * passes through commandCompletionGate, which holds a response while write chunks are still
 * pending, so results are reported only after the physical write finishes. A timeout either puts
 * the command back at the head of the queue for a retry or fails it, and then the queue either
 * continues or is cleared. completeActiveCommandIfMatched reposts itself to the handler when
 * isBleStateThread is false.
 */
package com.example.ble_demo

import android.bluetooth.BluetoothGattCharacteristic
import android.os.Handler
import android.os.Looper
import com.example.ble_demo.ble.BleCommandCompletionGate
import com.example.ble_demo.ble.ConnectionState
import com.example.ble_demo.ble.KeyRecordProtocol
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.ArrayDeque
import java.util.LinkedList

class BluetoothManager {

    internal var writeCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * A non-null value is the only thing that lets startTimeSyncAckTimeoutIfNeeded arm the
     * SET_TZ/SET_TS acknowledgement timeout.
     */
    private var pendingTimeSyncEpochSeconds: Long? = null
    /**
     * Zero means no time-calibration status has been recorded, and hasFreshTimeCalibrationStatus
     * then always returns false.
     */
    private var lastTimeCalStatusReceivedAtMs: Long = 0L

    private var summarySent = 0
    private var summaryTimeouts = 0

    /**
     * Bound to the main looper, so timeout callbacks and reposted completions run on the main
     * thread.
     */
    internal val handler = Handler(Looper.getMainLooper())

    /**
     * A write counts as still pending while this deque is non-empty or writeChunkInProgress is
     * true. Both timeout handling and completion check that same condition.
     */
    internal val pendingWriteChunks = ArrayDeque<ByteArray>()

    internal val _connectionState: MutableStateFlow<ConnectionState>
    private val commandQueue: LinkedList<BleCommandRequest>
    internal var activeCommand: BleCommandRequest? = null
    private var startPeriodicWhenCommandQueueIdle = false
    /**
     * Set when the response timeout fires while a write is still pending. Every completion, retry,
     * failure and queue clear resets it to false.
     */
    internal var commandTimeoutDeferredForWrite = false
    /**
     * Cleared whenever the active command finishes or the queue is cleared.
     */
    internal var fireAndForgetReadyAfterWrite = false

    internal var writeChunkInProgress = false

    /**
     * Holds a completion that arrived while a write was still pending. It is cleared on every
     * finish, retry, failure and queue clear, so a stale completion cannot leak into the next
     * command.
     */
    internal val commandCompletionGate: BleCommandCompletionGate<PendingCommandCompletion>
    /**
     * One shared instance, so that handler.removeCallbacks can cancel the pending timeout for
     * whichever command is active.
     */
    private val commandTimeoutRunnable: Runnable

    private enum class TimeSyncAckStage {
        NONE,
        SET_TZ,
        SET_TS,
    }

    init {
        _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
        commandQueue = LinkedList()
        commandCompletionGate = BleCommandCompletionGate()
        commandTimeoutRunnable = Runnable { handleActiveCommandTimeout() }
    }

    /**
     * The frame must match one of the active command's expected prefixes and then pass
     * responseBelongsToCommand; only after both does the active command complete. Success is
     * decided by the frame alone: any frame starting with "$ERR," completes the command as a
     * failure.
     */
    internal fun completeActiveCommandIfMatched(frame: String) {
        if (!isBleStateThread()) {
            handler.post { completeActiveCommandIfMatched(frame) }
            return
        }
        val command = activeCommand ?: return
        val expected = command.expectedPrefixes
        // Commands with no expected prefixes, such as "$GET,VERSION", are never completed by an
        // incoming frame here.
        if (expected.isEmpty()) return
        // A key-record busy error bypasses the expected-prefix check.
        if (!frame.startsWith("\$ERR,SYSTEM,BUSY,KEY_RECORD")) {
            // The key-record busy error skips only this prefix test. It still has to pass
            // responseBelongsToCommand, and it completes as a failure because it starts with
            // "$ERR,".
            if (expected.none { prefix -> frame.startsWith(prefix) }) return
        }
        if (!responseBelongsToCommand(command.command, frame)) {
            log("[BLE\u961f\u5217] \u5ffd\u7565\u8fc7\u671f\u6216\u9519\u6863\u54cd\u5e94: command=${command.command}, frame=$frame")
            return
        }
        // Identity check so that completion only ever targets the same request object that was
        // captured at the top of the method.
        if (activeCommand !== command) return
        completeActiveCommand(frame, success = !frame.startsWith("\$ERR,"), reason = "matched")
    }

    /**
     * Rejects frames whose prefix matches but which belong to a different request of the same
     * kind. It binds VOLT48H page and SID, batch-transfer TX and profile SV. Key-record commands
     * are delegated entirely to KeyRecordProtocol.matches.
     */
    private fun responseBelongsToCommand(command: String, frame: String): Boolean {
        if (command.startsWith("\$KEYREC,")) return KeyRecordProtocol.matches(command, frame)
        val normalizedCommand = command.trim()
        // Only the part after the first colon is parsed as command parameters. A command with no
        // colon yields an empty string here.
        val commandValue = normalizedCommand.substringAfter(':', "")
        val commandParams = parseFrameParams(commandValue)
        val responseParams = parseFrameParams(frame)
        val explicitRealtimeEnvelope = frame.startsWith("\$RSP,")

        // The page and SID binding is enforced only for "$RSP," frames. Other accepted frames,
        // such as "$VOLT48H" or "$ERR,VOLT48H", skip it. For "$QUERY,VOLT48H,3" the expected page
        // is "3", and a response whose PAGE differs is rejected.
        if (normalizedCommand.startsWith("\$QUERY,VOLT48H,") && explicitRealtimeEnvelope) {
            val expectedPage = normalizedCommand.split(',').getOrNull(2)
            if (responseParams["PAGE"] != expectedPage) return false
            // When the command carries a SID, the response must carry the same SID.
            parseFrameParams(normalizedCommand)["SID"]
                ?.let { expectedSid -> if (responseParams["SID"] != expectedSid) return false }
        }

        val batchPayloadCommand = normalizedCommand.startsWith("\$CFG,BAT_BEGIN:") ||
            normalizedCommand.startsWith("\$CFG,BAT_PROFILE:") ||
            normalizedCommand.startsWith("\$CFG,BAT_COMMIT:") ||
            normalizedCommand.startsWith("\$CFG,BAT_ABORT:")
        if (batchPayloadCommand) {
            val expectedTransferId = commandParams["TX"]
            val responseTransferId = responseParams["TX"]
            // A TX that is present but different always rejects. A TX missing from either side
            // rejects only for "$RSP," frames, so an "$ERR,BAT_BEGIN" frame without a TX is still
            // accepted.
            if (responseTransferId != null && responseTransferId != expectedTransferId) return false
            if (explicitRealtimeEnvelope && (expectedTransferId == null || responseTransferId == null)) return false
        }

        // "$CFG,BAT_PROFILE:" commands pass both the TX check and this SV check. They must
        // therefore match on both transfer id and version.
        val profileVersionBinding = normalizedCommand.startsWith("\$CFG,BAT_PROFILE:") ||
            normalizedCommand.startsWith("\$CFG,GET_BAT_PROFILE:")
        if (profileVersionBinding) {
            val expectedVersion = commandParams["SV"]
            val responseVersion = responseParams["SV"]
            if (responseVersion != null && responseVersion != expectedVersion) return false
            if (explicitRealtimeEnvelope && (expectedVersion == null || responseVersion == null)) return false
        }
        return true
    }

    /**
     * Cancels the timeout first. The gate then returns null while a write is still pending, in
     * which case the response is held and finishActiveCommand is not called yet.
     */
    internal fun completeActiveCommand(frame: String?, success: Boolean, reason: String) {
        val active = activeCommand ?: return
        handler.removeCallbacks(commandTimeoutRunnable)
        commandTimeoutDeferredForWrite = false
        val completion = PendingCommandCompletion(frame, success, reason)
        val readyCompletion = commandCompletionGate.onResponse(
            writeChunkInProgress || pendingWriteChunks.isNotEmpty(),
            completion,
        )
        if (readyCompletion == null) {
            log("[BLE\u961f\u5217] \u54cd\u5e94\u5df2\u5230\u8fbe\uff0c\u7b49\u5f85\u7269\u7406\u5199\u5165\u5b8c\u6210: ${active.command}")
            return
        }
        finishActiveCommand(readyCompletion)
    }

    /**
     * State is cleared before the callbacks run, so drainBleCommandQueue starts from an idle queue
     * with no active command.
     */
    internal fun finishActiveCommand(completion: PendingCommandCompletion) {
        // With no active command, the gate is still cleared, so that a held completion is dropped.
        val active = activeCommand ?: run {
            commandCompletionGate.clear()
            return
        }
        commandCompletionGate.clear()
        activeCommand = null
        commandTimeoutDeferredForWrite = false
        fireAndForgetReadyAfterWrite = false
        log("[BLE\u961f\u5217] \u5b8c\u6210: ${active.command}, reason=${completion.reason}")
        // onFailureReason runs only for failures that carry no frame. An "$ERR," response reports
        // its failure through onResult alone.
        if (!completion.success && completion.frame == null) {
            active.onFailureReason?.invoke(completion.reason)
        }
        active.onResult?.invoke(completion.frame, completion.success)
        drainBleCommandQueue()
    }

    /**
     * Runs from commandTimeoutRunnable. While a write is pending, the timeout is only recorded in
     * commandTimeoutDeferredForWrite and nothing is retried or failed.
     */
    internal fun handleActiveCommandTimeout() {
        val active = activeCommand ?: return
        val writePending = writeChunkInProgress || pendingWriteChunks.isNotEmpty()
        if (writePending) {
            commandTimeoutDeferredForWrite = true
            log("[BLE\u961f\u5217] \u54cd\u5e94\u8d85\u65f6\u4f46\u7269\u7406\u5199\u5165\u672a\u5b8c\u6210\uff0c\u7b49\u5f85\u5199\u5165\u56de\u8c03\u6216\u770b\u95e8\u72d7: ${active.command}")
            return
        }
        commandTimeoutDeferredForWrite = false
        // With maxRetries 1, a command at attempt 1 is retried and a command at attempt 2 fails.
        // With maxRetries 0, attempt 1 already fails.
        if (active.attempt <= active.maxRetries) {
            summaryTimeouts++
            reportCommunicationSummary()
            log("[BLE\u961f\u5217] \u8d85\u65f6\u91cd\u8bd5: ${active.command}, attempt=${active.attempt}, timeout=${active.timeoutMs}ms")
            commandCompletionGate.clear()
            activeCommand = null
            // Putting the command at the head of the queue makes the retry run before anything
            // queued after it.
            commandQueue.addFirst(active)
            drainBleCommandQueue()
            return
        }
        log("[BLE\u961f\u5217] \u8d85\u65f6\u5931\u8d25: ${active.command}, timeout=${active.timeoutMs}ms")
        summaryTimeouts++
        reportCommunicationSummary()
        commandCompletionGate.clear()
        activeCommand = null
        active.onFailureReason?.invoke("response_timeout")
        active.onResult?.invoke(null, false)
        // Without continueOnFailure, every remaining queued command is dropped and none of its
        // callbacks are invoked.
        if (active.continueOnFailure) {
            drainBleCommandQueue()
        } else {
            commandQueue.clear()
        }
    }

    /**
     * Drops the active and queued commands without invoking any of their callbacks, and resets
     * every queue flag.
     */
    private fun clearBleCommandQueue() {
        handler.removeCallbacks(commandTimeoutRunnable)
        commandQueue.clear()
        commandCompletionGate.clear()
        activeCommand = null
        startPeriodicWhenCommandQueueIdle = false
        commandTimeoutDeferredForWrite = false
        fireAndForgetReadyAfterWrite = false
    }

    /**
     * The order of the branches matters only where one prefix contains another. An empty list
     * means the command is never completed by a matched frame.
     */
    private fun expectedResponsePrefixesFor(command: String): List<String> {
        val normalizedCommand = command.trim()
        if (normalizedCommand == "\$GET,VERSION") return emptyList()
        return when {
            normalizedCommand == "\$CFG,GET_BAT_META" ->
                listOf("\$RSP,BAT_META", "\$ERR,BAT_META", "\$ERR,GET_BAT_META")
            normalizedCommand.startsWith("\$CFG,GET_BAT_PROFILE:") ->
                listOf("\$RSP,BAT_PROFILE", "\$ERR,BAT_PROFILE", "\$ERR,GET_BAT_PROFILE")
            normalizedCommand.startsWith("\$CFG,BAT_BEGIN:") ->
                listOf("\$RSP,BAT_BEGIN", "\$ERR,BAT_BEGIN")
            normalizedCommand.startsWith("\$CFG,BAT_PROFILE:") ->
                listOf("\$RSP,BAT_PROFILE", "\$ERR,BAT_PROFILE")
            normalizedCommand.startsWith("\$CFG,BAT_COMMIT:") ->
                listOf("\$RSP,BAT_COMMIT", "\$ERR,BAT_COMMIT")
            normalizedCommand.startsWith("\$CFG,BAT_ABORT:") ->
                listOf("\$RSP,BAT_ABORT", "\$ERR,BAT_ABORT")
            normalizedCommand == "\$CFG,FACTORY_RESET" ->
                listOf("\$RSP,FACTORY_RESET", "\$ERR,FACTORY_RESET")
            normalizedCommand == "\$CFG,GET_PWM_FREQ" ->
                listOf("\$RSP,GET_PWM_FREQ", "\$ERR,GET_PWM_FREQ")
            normalizedCommand == "\$CFG,GET_DATETIME" ->
                listOf("\$RSP,GET_DATETIME", "\$ERR,GET_DATETIME")
            normalizedCommand == "\$CFG,BMS_ALERT_ACK" ->
                listOf("\$RSP,BMS_ALERT_ACK", "\$ERR,BMS_ALERT_ACK")
            normalizedCommand == "\$CFG,CHARGE_ACCEPT_ALERT_ACK" ->
                listOf("\$RSP,CHARGE_ACCEPT_ALERT_ACK", "\$ERR,CHARGE_ACCEPT_ALERT_ACK")
            normalizedCommand == "\$TIME_CAL,STATUS" ->
                listOf("\$RSP,TIME_CAL_STATUS", "\$ERR,TIME_CAL")
            normalizedCommand.startsWith("\$CFG,SET_TZ:") ->
                listOf("\$RSP,SET_TZ", "\$ERR,SET_TZ")
            normalizedCommand.startsWith("\$CFG,SET_TS:") ->
                listOf("\$RSP,SET_TS", "\$ERR,SET_TS")
            normalizedCommand == "\$QUERY,REALTIME" ->
                listOf("\$REALTIME", "\$RSP,REALTIME", "\$ERR,REALTIME")
            normalizedCommand == "\$QUERY,BMS_ALERT" ->
                listOf("\$RSP,BMS_ALERT", "\$ERR,BMS_ALERT")
            normalizedCommand == "\$QUERY,CHARGE_ACCEPT_ALERT" ->
                listOf("\$RSP,CHARGE_ACCEPT_ALERT", "\$ERR,CHARGE_ACCEPT_ALERT")
            normalizedCommand == "\$QUERY,ENERGY" ->
                listOf("\$RSP,ENERGY", "\$ENERGY", "\$ERR,ENERGY")
            normalizedCommand == "\$QUERY,DAILY7" ->
                listOf("\$RSP,DAILY7", "\$DAILY7", "\$ERR,DAILY7")
            normalizedCommand == "\$QUERY,MONTHLY12" ->
                listOf("\$RSP,MONTHLY12", "\$MONTHLY12", "\$ERR,MONTHLY12")
            normalizedCommand.startsWith("\$QUERY,VOLT48H,") ->
                listOf("\$RSP,VOLT48H", "\$VOLT48H", "\$ERR,VOLT48H")
            normalizedCommand == "\$QUERY,MPPT_STATUS" ->
                listOf("\$RSP,MPPT_STATUS", "\$MPPT_STATUS", "\$ERR,MPPT_STATUS")
            normalizedCommand == "\$LOG,GET_COUNT" ->
                listOf("\$RSP,LOG_COUNT", "\$LOG_COUNT", "\$ERR,LOG")
            normalizedCommand.startsWith("\$LOG,GET_DATA,") ->
                listOf("\$RSP,LOG_DATA", "\$LOG_DATA", "\$ERR,LOG")
            normalizedCommand == "\$CFG,GET_LINE_R" ->
                listOf("\$RSP,GET_LINE_R", "\$ERR,GET_LINE_R")
            normalizedCommand.startsWith("\$CFG,SET_LINE_R:") ->
                listOf("\$RSP,SET_LINE_R", "\$ERR,SET_LINE_R")
            // "$CFG," commands not matched by any branch above, and all "$DEBUG," commands, expect
            // no response frame.
            normalizedCommand.startsWith("\$CFG,") -> emptyList()
            normalizedCommand.startsWith("\$DEBUG,") -> emptyList()
            else -> emptyList()
        }
    }

    /**
     * The first matching branch wins, so FACTORY_RESET gets 15000 ms before the generic cases are
     * tried. For example, "$CFG,BAT_COMMIT:TX=1" gets 3500 ms and "$QUERY,ENERGY" falls through to
     * 2500 ms.
     */
    private fun commandTimeoutMsFor(command: String): Long {
        val normalizedCommand = command.trim()
        return when {
            normalizedCommand == "\$CFG,FACTORY_RESET" -> 15000L
            normalizedCommand.startsWith("\$CFG,BAT_") ||
                normalizedCommand.startsWith("\$CFG,GET_BAT_") -> 3500L
            normalizedCommand.startsWith("\$CFG,SET_TZ:") ||
                normalizedCommand.startsWith("\$CFG,SET_TS:") -> 3000L
            normalizedCommand.startsWith("\$LOG,GET_DATA,") ||
                normalizedCommand.startsWith("\$QUERY,VOLT48H,") -> 4000L
            else -> 2500L
        }
    }

    private fun maxRetriesFor(command: String): Int {
        val normalizedCommand = command.trim()
        return when {
            normalizedCommand == "\$CFG,FACTORY_RESET" -> 0
            normalizedCommand.startsWith("\$CFG,SET_TZ:") ||
                normalizedCommand.startsWith("\$CFG,SET_TS:") -> 0
            // This is a prefix match, so any command starting with "$QUERY,REALTIME" gets no
            // retry.
            normalizedCommand.startsWith("\$QUERY,REALTIME") -> 0
            else -> 1
        }
    }

    private fun sendAsciiCommandNow(command: String): BleWriteSubmitResult {
        log("\ud83d\ude80 [\u53d1\u9001ASCII] \u51c6\u5907\u53d1\u9001\u547d\u4ee4: '$command'")
        // Trailing CR and LF are stripped before exactly one CRLF is appended. Both "A" and "A\n"
        // therefore become the bytes of "A\r\n".
        val frameData = (command.trimEnd('\r', '\n') + "\r\n").toByteArray(Charsets.UTF_8)
        log("\ud83d\udcdd [\u53d1\u9001ASCII] \u8f6c\u6362\u4e3a\u5b57\u8282\u6570\u7ec4: \u957f\u5ea6=${frameData.size}, HEX=${frameData.joinToString(" ") { "%02X".format(it) }}")
        val submitResult = submitData(frameData)
        // When the write is not submitted, the result is returned with its reason, and the
        // time-sync timer, the record and the sent counter are all left untouched.
        if (!submitResult.submitted) {
            log("\u274c [\u53d1\u9001ASCII] \u547d\u4ee4\u672a\u63d0\u4ea4: reason=${submitResult.failureReason}")
            return submitResult
        }
        startTimeSyncAckTimeoutIfNeeded(command)
        appendAsciiRecord("\u2192 [${System.currentTimeMillis()}] $command")
        log("\u2705 [\u53d1\u9001ASCII] \u547d\u4ee4\u5df2\u63d0\u4ea4")
        summarySent++
        reportCommunicationSummary()
        return submitResult
    }

    private fun startTimeSyncAckTimeoutIfNeeded(command: String) {
        pendingTimeSyncEpochSeconds ?: return
        // The timer is armed only while a time sync is pending, the state is CONNECTED and a write
        // characteristic is set.
        if (_connectionState.value != ConnectionState.CONNECTED || writeCharacteristic == null) return
        when {
            command.trim().startsWith("\$CFG,SET_TZ:") ->
                startTimeSyncAckTimeout(TimeSyncAckStage.SET_TZ)
            command.trim().startsWith("\$CFG,SET_TS:") ->
                startTimeSyncAckTimeout(TimeSyncAckStage.SET_TS)
        }
    }

    /**
     * The status counts as fresh for 5000 ms inclusive. If it was received at 10000, it is fresh
     * at 15000 but stale at 15001.
     */
    private fun hasFreshTimeCalibrationStatus(): Boolean {
        return lastTimeCalStatusReceivedAtMs > 0L &&
            System.currentTimeMillis() - lastTimeCalStatusReceivedAtMs <= 5000L
    }

    /**
     * Compares the reason with a single fixed string; any other reason returns false.
     */
    private fun isConnectionInitTimeSync(reason: String): Boolean {
        return reason == "\u8fde\u63a5\u521d\u59cb\u5316"
    }

}
