/*
 * Runs battery configuration reads and writes against a BLE solar controller over a queued
 * text-command protocol, where each step's reply callback enqueues the next step. A write is a
 * chained transaction: pre-validation, BAT_BEGIN, one BAT_PROFILE per voltage class in map order,
 * then BAT_COMMIT, whose revision must advance before verification starts. A read fetches
 * BAT_META, may retry until an AUTO active class is known, and then fetches each valid profile in
 * ascending volts. batteryWriteContext and batteryReadInProgress are the shared state that stops a
 * read and a write from overlapping, and parseFrameParams decodes the KEY=VALUE reply frames used
 * at every step.
 */
package com.example.ble_demo

import android.bluetooth.BluetoothGattCharacteristic
import android.os.Handler
import android.os.Looper
import com.example.ble_demo.ble.BatteryMetaActivePolicy
import com.example.ble_demo.ble.BatteryRevisionPolicy
import com.example.ble_demo.ble.BatteryWriteProfilePolicy
import com.example.ble_demo.ble.BleConstants
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.ble.ConnectionState
import com.example.ble_demo.model.BatteryConfig
import com.example.ble_demo.model.BatteryVoltageClass
import com.example.ble_demo.model.BatteryVoltageMode
import com.example.ble_demo.model.BatteryWriteOutcome
import com.example.ble_demo.model.SystemVoltage
import com.example.ble_demo.ui.components.generateBatteryProfileCommand
import java.util.LinkedList
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Keeps connection and solar data in state flows and a LinkedList command queue on which the
 * battery chains run; delayed retries are posted through a handler on the main looper.
 */
class BluetoothManager {
    companion object {
        // ========== 告警代码映射 ==========
        fun getAlertMessage(alertCode: String): Pair<String, String> {
            // 直接使用 BleConstants.getAlertMessage
            return BleConstants.getAlertMessage(alertCode)
        }
    }

    /**
     * Set by startBatteryRead and cleared on every terminal path of the read chain; a write is
     * refused while it is true, and a pending BAT_META retry abandons itself once it is false.
     */
    private var batteryReadInProgress = false

    /**
     * Non-null while a write transaction runs, which makes it the write busy flag; it also carries
     * the txId, profiles and revisions that each step of the chain reads.
     */
    private var batteryWriteContext: BatteryWriteContext? = null

    private var onUserNotifyMessageKey: ((String) -> Unit)? = null

    private var solarViewModel: SolarControllerViewModel? = null

    private var startPeriodicWhenCommandQueueIdle = false

    private var writeCharacteristic: BluetoothGattCharacteristic? = null

    private val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)

    private val _solarData = MutableStateFlow(BluetoothSolarData())

    private val commandQueue = LinkedList<BleCommandRequest>()

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Starts a battery write transaction: BAT_BEGIN, one BAT_PROFILE per voltage class, then BAT_COMMIT.
     * Every profile is validated before anything is sent to the device.
     */
    private fun writeBatteryConfigurationNow(
        config: BatteryConfig,
        onResult: ((BatteryWriteOutcome, String) -> Unit)?
    ) {
        // Fails at once without touching any state unless the device is connected and a write
        // characteristic exists.
        if (_connectionState.value != ConnectionState.CONNECTED || writeCharacteristic == null) {
            onResult?.invoke(BatteryWriteOutcome.FAILED, "not_connected")
            return
        }
        // Only one battery operation at a time: an active write context or an in-flight read
        // rejects the new write with "battery_operation_busy".
        if (batteryWriteContext != null || batteryReadInProgress) {
            onResult?.invoke(BatteryWriteOutcome.FAILED, "battery_operation_busy")
            return
        }
        val mode = if (config.systemVoltage == SystemVoltage.AUTO) {
            BatteryVoltageMode.AUTO
        } else {
            BatteryVoltageMode.FIXED
        }
        // Only fixed modes name a class; AUTO yields null, so the BEGIN frame later carries no FIX
        // part.
        val fixedVoltageClass = when (config.systemVoltage) {
            SystemVoltage.V12 -> BatteryVoltageClass.V12
            SystemVoltage.V24 -> BatteryVoltageClass.V24
            SystemVoltage.AUTO -> null
        }
        val profiles = buildBatteryWriteProfiles(config)
        // Stops at the first profile in map order that fails validation and pairs its class with
        // the error, so nothing is sent to the device if any profile is invalid.
        val invalidProfile = profiles.entries.firstNotNullOfOrNull { (voltageClass, profile) ->
            BatteryWriteProfilePolicy.validationError(profile)?.let { voltageClass to it }
        }
        if (invalidProfile != null) {
            val (voltageClass, error) = invalidProfile
            log("[电池写入] 参数预检失败: class=${voltageClass.volts}V, reason=${error.detail}")
            onUserNotifyMessageKey?.invoke(error.messageKey)
            onResult?.invoke(BatteryWriteOutcome.FAILED, error.detail)
            return
        }

        // Transaction id: positive 31-bit value derived from the current time
        val txId = (System.currentTimeMillis() and 0x7fffffffL).coerceAtLeast(1L)
        // The context snapshots the current solar data and its batteryConfigRevision before any
        // frame is sent. Its callback forwards to onResult first and then maps each outcome to a
        // user message key and a view-model notification.
        batteryWriteContext = BatteryWriteContext(
            txId,
            mode,
            fixedVoltageClass,
            profiles,
            _solarData.value,
            _solarData.value.batteryConfigRevision,
            { outcome, detail ->
                onResult?.invoke(outcome, detail)
                when (outcome) {
                    BatteryWriteOutcome.VERIFIED -> {
                        onUserNotifyMessageKey?.invoke("batteryConfigVerified")
                        solarViewModel?.onBatterySetupSavedSuccessfully()
                    }
                    BatteryWriteOutcome.COMMITTED_UNVERIFIED -> {
                        onUserNotifyMessageKey?.invoke("batteryConfigCommittedUnverified")
                        solarViewModel?.onBatteryConfigCommittedUnverified(detail)
                    }
                    BatteryWriteOutcome.FAILED -> {
                        onUserNotifyMessageKey?.invoke("batteryConfigWriteFailed")
                        solarViewModel?.onBatteryConfigWriteFailed(detail)
                    }
                }
            }
        )
        // Periodic polling is stopped and queued commands are dropped, so BAT_BEGIN is the only
        // queued command at that moment.
        stopPeriodicDataQuery()
        commandQueue.clear()
        startPeriodicWhenCommandQueueIdle = false
        // For example, AUTO with two profiles and txId 12345 produces
        // "$CFG,BAT_BEGIN:TX=12345,M=AUTO,N=2"; a fixed mode appends ",FIX=" and that class's
        // volts.
        val fixedSuffix = fixedVoltageClass?.let { ",FIX=${it.volts}" } ?: ""
        enqueueBatteryTransactionCommand(
            command = "\$CFG,BAT_BEGIN:TX=$txId,M=${mode.name},N=${profiles.size}$fixedSuffix",
            responseTag = "BAT_BEGIN",
            transactionId = txId
        ) {
            // Only a validated BEGIN reply starts the profile chain, at index 0.
            sendNextBatteryProfile(0)
        }
    }

    /**
     * A fixed voltage gives a one-entry map for its class, with temperature compensation forced to
     * 0; AUTO delegates to BatteryWriteProfilePolicy with the device's current profiles and active
     * class. The LinkedHashMap's insertion order sets the order in which BAT_PROFILE frames are
     * sent.
     */
    private fun buildBatteryWriteProfiles(config: BatteryConfig): LinkedHashMap<BatteryVoltageClass, BatteryConfig> {
        if (config.systemVoltage != SystemVoltage.AUTO) {
            val voltageClass = if (config.systemVoltage == SystemVoltage.V24) {
                BatteryVoltageClass.V24
            } else {
                BatteryVoltageClass.V12
            }
            return linkedMapOf(
                voltageClass to config.copy(systemVoltage = config.systemVoltage, temperatureCompensationMvPerC = 0f)
            )
        }

        return BatteryWriteProfilePolicy.buildAutoProfiles(
            draft = config,
            currentProfiles = _solarData.value.batteryProfiles,
            activeClass = _solarData.value.batteryActiveVoltageClass
        )
    }

    /**
     * Wraps enqueueBleCommand with a 3500 ms timeout and one retry. Any reply that fails the
     * checks below, or a null reply (reported as "timeout"), goes to failBatteryWriteBeforeCommit,
     * and onSuccess is not called, so the chain stops.
     */
    private fun enqueueBatteryTransactionCommand(
        command: String,
        responseTag: String,
        transactionId: Long,
        expectedVoltageClass: BatteryVoltageClass? = null,
        onSuccess: (String) -> Unit
    ) {
        enqueueBleCommand(
            command = command,
            requireOk = false,
            timeoutMs = 3500L,
            retryLimit = 1
        ) { reply, success ->
            val params = parseFrameParams(reply)
            val replyTx = params["TX"]?.toLongOrNull()
            // A missing or non-numeric SV becomes 0 before it reaches fromVolts.
            val replyVoltageClass = BatteryVoltageClass.fromVolts(params["SV"]?.toIntOrNull() ?: 0)
            val voltageClassMatches = expectedVoltageClass == null || replyVoltageClass == expectedVoltageClass
            // For example, for txId 12345 the reply "$RSP,BAT_BEGIN,OK,TX=12345" parses TX=12345
            // and passes (the bare "OK" part has no '=' and is skipped). A reply carrying TX=12346
            // fails even though it says OK.
            val valid = success &&
                reply != null && reply.startsWith("\$RSP,$responseTag,OK") &&
                replyTx == transactionId &&
                voltageClassMatches
            if (valid) {
                onSuccess(reply)
            } else {
                failBatteryWriteBeforeCommit("$responseTag failed: ${reply ?: "timeout"}")
            }
        }
    }

    /**
     * Recursive step driven by reply callbacks; it rereads the context on each call and stops
     * silently once the context is null.
     */
    private fun sendNextBatteryProfile(index: Int) {
        val context = batteryWriteContext ?: return
        // Entries are listed again on each call; indexes follow the map's insertion order.
        val profiles = context.profiles.entries.toList()
        // Past the last profile, the commit frame is sent instead of another profile.
        if (index >= profiles.size) {
            enqueueBatteryTransactionCommand(
                command = "\$CFG,BAT_COMMIT:TX=${context.txId}",
                responseTag = "BAT_COMMIT",
                transactionId = context.txId
            ) { reply ->
                val commitRevision = parseFrameParams(reply)["REV"]?.toLongOrNull()
                // A commit acknowledged with OK is still treated as failed if REV is missing or
                // BatteryRevisionPolicy.isAdvanced rejects it against the revision captured when
                // the write started.
                if (!BatteryRevisionPolicy.isAdvanced(context.previousRevision, commitRevision)) {
                    failBatteryWriteBeforeCommit(
                        "BAT_COMMIT invalid revision: commit=$commitRevision previous=${context.previousRevision}"
                    )
                    return@enqueueBatteryTransactionCommand
                }
                // The accepted revision is stored on the context before verification begins at
                // attempt 1.
                context.commitRevision = commitRevision
                log("[电池写入] 提交成功: tx=${context.txId}, commitRev=$commitRevision，开始完整回读确认")
                verifyCommittedBatteryWrite(attempt = 1)
            }
            return
        }

        val (voltageClass, profile) = profiles[index]
        // The reply must also echo this class in SV, so a reply for another class aborts the
        // transaction.
        enqueueBatteryTransactionCommand(
            command = generateBatteryProfileCommand(context.txId, voltageClass, profile),
            responseTag = "BAT_PROFILE",
            transactionId = context.txId,
            expectedVoltageClass = voltageClass
        ) {
            sendNextBatteryProfile(index + 1)
        }
    }

    /**
     * 读取电池配置元信息和所有存在的电压桥接配置
     * @param onResult 读取完成后的回调，参数：是否成功，详细说明
     */
    private fun startBatteryRead(onResult: (Boolean, String) -> Unit) {
        // Reset battery configuration state
        batteryReadInProgress = true
        // readBatteryProfiles reports success from batteryConfigReceived, so that flag is reset to
        // false here together with the profiles for this read.
        _solarData.value = _solarData.value.copy(
            batteryConfigReceived = false,
            batteryConfigSetupRequired = false,
            batteryMetaReceived = false,
            batteryProfiles = emptyMap()
        )
        requestBatteryMeta(attempt = 1, onResult = onResult)
    }
    
    /**
     * Any failed, missing or non-BAT_META reply ends the read, clears the busy flag and reports
     * the reply or "meta_timeout".
     */
    private fun requestBatteryMeta(attempt: Int, onResult: (Boolean, String) -> Unit) {
        enqueueBleCommand(
            command = "\$CFG,GET_BAT_META",
            requireOk = false,
            timeoutMs = 3500L,
            retryLimit = 1
        ) { metaReply, metaSuccess ->
            if (!metaSuccess || metaReply == null || !metaReply.startsWith("\$RSP,BAT_META,")) {
                batteryReadInProgress = false
                onResult(false, metaReply ?: "meta_timeout")
                return@enqueueBleCommand
            }
            val params = parseFrameParams(metaReply)
            // An SR value of "1" ends the read as successful with status "setup_required", and no
            // profiles are fetched.
            if (params["SR"] == "1") {
                batteryReadInProgress = false
                onResult(true, "setup_required")
                return@enqueueBleCommand
            }
            val modeName = params["M"]?.uppercase()
            val mode = when (modeName) {
                "AUTO" -> BatteryVoltageMode.AUTO
                "FIXED" -> BatteryVoltageMode.FIXED
                else -> BatteryVoltageMode.UNSET
            }
            // A missing ACTIVE value becomes 0 before fromVolts; its result decides whether an
            // AUTO read waits for a retry.
            val activeClass = BatteryVoltageClass.fromVolts(params["ACTIVE"]?.toIntOrNull() ?: 0)
            if (BatteryMetaActivePolicy.shouldRetry(mode, activeClass, attempt)) {
                log("[BAT_META] AUTO活动档位尚未识别，200ms后重试 ${attempt + 1}/10")
                // The delayed retry checks again that the read is still in progress and the link
                // is still connected, because either may have changed during the 200 ms wait.
                handler.postDelayed({
                    if (!batteryReadInProgress) return@postDelayed
                    if (_connectionState.value != ConnectionState.CONNECTED) {
                        batteryReadInProgress = false
                        onResult(false, "disconnected")
                        return@postDelayed
                    }
                    requestBatteryMeta(attempt + 1, onResult)
                }, 200L)
                return@enqueueBleCommand
            }
            // This is false only in AUTO mode with no active class after retries stop; the read
            // still continues and later reports "ok_active_unresolved".
            val activeResolved = mode != BatteryVoltageMode.AUTO || activeClass != null
            if (!activeResolved) {
                log("[BAT_META] AUTO活动档位连续10次未识别；继续读取配置档位，不判定为Flash写入失败")
            }
            // An empty VALID list fails the read; sorting by volts fixes the order of the profile
            // requests.
            val validClasses = parseVoltageClasses(params["VALID"])
            if (validClasses.isEmpty()) {
                batteryReadInProgress = false
                onResult(false, "empty_valid_profiles")
                return@enqueueBleCommand
            }
            readBatteryProfiles(validClasses.sortedBy { it.volts }, 0, activeResolved, onResult)
        }
    }

    private fun readBatteryProfiles(
        classes: List<BatteryVoltageClass>,
        index: Int,
        activeResolved: Boolean,
        onResult: (Boolean, String) -> Unit
    ) {
        // After the last class, success is whatever batteryConfigReceived now holds: "ok",
        // "ok_active_unresolved" when the AUTO class stayed unknown, or "profiles_incomplete" with
        // false.
        if (index >= classes.size) {
            batteryReadInProgress = false
            val status = if (_solarData.value.batteryConfigReceived) {
                if (activeResolved) "ok" else "ok_active_unresolved"
            } else {
                "profiles_incomplete"
            }
            onResult(_solarData.value.batteryConfigReceived, status)
            return
        }
        val voltageClass = classes[index]
        // The reply must start with this exact SV echo, e.g. "$RSP,BAT_PROFILE,SV=12," for a class
        // of 12 volts; any other reply ends the whole read with false.
        enqueueBleCommand(
            command = "\$CFG,GET_BAT_PROFILE:SV=${voltageClass.volts}",
            requireOk = false,
            timeoutMs = 3500L,
            retryLimit = 1
        ) { profileReply, profileSuccess ->
            if (!profileSuccess || profileReply == null || !profileReply.startsWith("\$RSP,BAT_PROFILE,SV=${voltageClass.volts},")) {
                batteryReadInProgress = false
                onResult(false, profileReply ?: "profile_timeout")
                return@enqueueBleCommand
            }
            readBatteryProfiles(classes, index + 1, activeResolved, onResult)
        }
    }

    // Splits a reply frame on ',' and collects the trimmed KEY=VALUE pairs
    private fun parseFrameParams(frame: String?): Map<String, String> {
        if (frame == null) {
            return emptyMap()
        }
        return frame.split(',').mapNotNull { part ->
            val separator = part.indexOf('=')
            // A part with no '=' or with '=' at index 0 is dropped, and only the first '=' splits,
            // so "A=b=c" maps A to "b=c". Values keep their case, which is why the mode is
            // uppercased later.
            if (separator <= 0) {
                null
            } else {
                // Duplicate keys collapse in toMap, with the last occurrence winning.
                part.substring(0, separator).trim() to part.substring(separator + 1).trim()
            }
        }.toMap()
    }
}
