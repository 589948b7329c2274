/*
 * Handles the Android GATT callbacks for one BluetoothManager and drives connection setup in a
 * fixed order: link up, then a 512-byte MTU request, then service discovery, then enabling
 * notifications through the CCCD write, then marking the link connected and scheduling the first
 * commands. It also reassembles notification bytes into "$"-prefixed, CRLF-terminated ASCII frames
 * for the protocol parser, and it advances the chunked write queue on each write acknowledgement.
 * The class keeps no state of its own; the connection state flow, diagnostic timestamps, receive
 * buffer, write queue and active command all live on owner. Every callback first offers itself to
 * dispatchGattCallbackToBleStateThread and drops callbacks from any BluetoothGatt that is not
 * owner.bluetoothGatt.
 */
package com.example.ble_demo

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.os.Build
import com.example.ble_demo.ble.BleFrameReceivePolicy
import com.example.ble_demo.ble.Cn3767State
import com.example.ble_demo.ble.ConnectionState
import com.example.ble_demo.ble.VehicleState

/**
 * Callback sink that reads and mutates owner's fields directly, so its bodies rely on owner
 * running them on the thread chosen by dispatchGattCallbackToBleStateThread.
 */
class BluetoothManagerGattCallback(
    private val owner: BluetoothManager
) : BluetoothGattCallback() {

    /**
     * Reacts to link changes by state. A CONNECTED report while CONNECTING starts setup, and a
     * CONNECTED report in any other state is only logged. A DISCONNECTED report during setup fails
     * setup. Any other DISCONNECTED report logs a diagnostic snapshot, blanks the readings and
     * calls cleanup. Setup continues in onMtuChanged, or after a 500 ms task if the MTU request
     * could not be submitted.
     */
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        // The method passes itself as a lambda, and the body below only runs when the dispatch
        // call returns false. The same pattern appears in every callback.
        if (owner.dispatchGattCallbackToBleStateThread { onConnectionStateChange(gatt, status, newState) }) return
        // A callback from a replaced or older GATT object is closed and ignored, so it cannot
        // change the current session.
        if (gatt !== owner.bluetoothGatt) {
            owner.log("忽略过期GATT连接状态回调: status=$status, newState=$newState")
            gatt.close()
            return
        }
        owner.log("连接状态变化: status=$status, newState=$newState")
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            if (owner._connectionState.value == ConnectionState.CONNECTING) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    owner.log("连接失败，状态码: $status")
                    owner.failConnectionSetup("connect_status_$status")
                    // A non-success status on a CONNECTED report still aborts setup;
                    // failConnectionSetup owns the teardown.
                    return
                }
                val connectedAt = android.os.SystemClock.elapsedRealtime()
                // These diagnostic stamps are reset for the new session. A zero stamp means
                // "never" and shows as -1 in the disconnect snapshot.
                owner.bleConnectedElapsedMs = connectedAt
                owner.lastGattActivityElapsedMs = connectedAt
                owner.lastWriteSubmittedElapsedMs = 0L
                owner.lastNotifyElapsedMs = 0L
                owner.lastWriteFramePreview = "none"
                // The origin is reset to REMOTE_OR_SYSTEM, so a later disconnect counts as locally
                // requested only if other code sets a different origin before it arrives.
                owner.pendingDisconnectOrigin = BluetoothManager.DisconnectOrigin.REMOTE_OR_SYSTEM
                owner.pendingDisconnectDetail = "none"
                // The ready timeout covers the whole setup chain; finishConnectionSetup cancels it
                // once the CCCD write succeeds.
                owner.startConnectionReadyTimeout(gatt)
                owner.log("[BLE诊断] 连接建立: elapsedMs=$connectedAt, status=$status")
                owner.log("设备连接成功，请求更大MTU")
                owner.currentDevice?.let { owner.saveLastConnectedAddress(it.address) }
                // The result only tells whether the request was submitted. The negotiated value
                // arrives in onMtuChanged, which also continues setup.
                val requested = gatt.requestMtu(512)
                owner.log("请求MTU 512字节: $requested")
                if (!requested) {
                    owner.log("MTU请求失败，使用默认MTU，开始服务发现")
                    // If the request was never submitted, onMtuChanged has nothing to continue
                    // from, so discovery is scheduled directly with the default MTU.
                    owner.postConnectionSessionTask(
                        delayMs = 500L,
                        taskName = "service_discovery_without_mtu",
                        expectedGatt = gatt,
                        requireConnected = false
                    ) {
                        owner.discoverServicesWhileConnecting(gatt)
                    }
                }
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            if (owner._connectionState.value == ConnectionState.CONNECTING) {
                // A drop during setup goes only to failConnectionSetup and returns before the
                // snapshot, the reading reset and cleanup below.
                owner.failConnectionSetup("disconnected_during_setup_$status")
                return
            }
            val now = android.os.SystemClock.elapsedRealtime()
            val origin = owner.pendingDisconnectOrigin
            val detail = owner.pendingDisconnectDetail
            val localRequested = origin != BluetoothManager.DisconnectOrigin.REMOTE_OR_SYSTEM
            // Each age is now minus a stamp. For example, connected at 10000 ms and now 15500 ms
            // gives connectedForMs=5500, and a stamp of 0 gives -1.
            val connectedForMs = if (owner.bleConnectedElapsedMs == 0L) -1L else now - owner.bleConnectedElapsedMs
            val gattAgeMs = if (owner.lastGattActivityElapsedMs == 0L) -1L else now - owner.lastGattActivityElapsedMs
            val writeAgeMs = if (owner.lastWriteSubmittedElapsedMs == 0L) -1L else now - owner.lastWriteSubmittedElapsedMs
            val notifyAgeMs = if (owner.lastNotifyElapsedMs == 0L) -1L else now - owner.lastNotifyElapsedMs
            owner.log(
                "[BLE诊断] 断开快照: status=$status, localRequest=$localRequested, " +
                    "origin=${origin.logValue}, detail=$detail, " +
                    "connectedForMs=$connectedForMs, sinceGattActivityMs=$gattAgeMs, " +
                    "sinceWriteSubmitMs=$writeAgeMs, sinceNotifyMs=$notifyAgeMs, " +
                    "writeInProgress=${owner.writeChunkInProgress}, pendingChunks=${owner.pendingWriteChunks.size}, " +
                    "activeCommand=${owner.activeCommand?.command?.take(48) ?: "none"}, " +
                    "lastWrite=${owner.lastWriteFramePreview}"
            )
            owner._connectionState.value = ConnectionState.DISCONNECTED
            // Readings become NaN, -1 or UNKNOWN, so observers stop showing values from the lost
            // link while other fields of the data object are kept.
            owner._solarData.value = owner._solarData.value.copy(
                batteryVoltage = Float.NaN,
                solarCurrent = Float.NaN,
                dcCurrent = Float.NaN,
                solarInputPower = Float.NaN,
                dcOutputPower = -1,
                cn3767RawState = Cn3767State.UNKNOWN,
                vehicleState = VehicleState.UNKNOWN,
                boardTemperature = Float.NaN,
                chipTemperature = Float.NaN,
                batteryTemperature = Float.NaN,
                ambientTemperature = Float.NaN
            )
            if (status == BluetoothGatt.GATT_SUCCESS) {
                owner.log("设备正常断开连接")
            } else {
                owner.log("设备异常断开连接，状态码: $status")
            }
            // A factory reset still marked RUNNING gets no reply over this link, so it is recorded
            // as unverified together with the disconnect status.
            if (owner._factoryResetState.value == FactoryResetState.RUNNING) {
                owner.markFactoryResetUnverified("disconnected_before_response_status_$status")
            }
            // cleanup runs last, after the snapshot has read the write queue, the active command
            // and the timestamps.
            owner.cleanup()
        } else if (newState == BluetoothProfile.STATE_CONNECTING) {
            owner.log("正在连接设备...")
        } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
            owner.log("正在断开连接...")
        }
    }

    /**
     * Checks the discovery result and the target service. It requires a writable write
     * characteristic and a notifiable notify characteristic, turns on local notification delivery,
     * and submits the CCCD write. Setup then completes in onDescriptorWrite.
     */
    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        if (owner.dispatchGattCallbackToBleStateThread { onServicesDiscovered(gatt, status) }) return
        if (gatt !== owner.bluetoothGatt) {
            owner.log("忽略过期GATT服务发现回调: status=$status")
            gatt.close()
            return
        }
        // The activity stamp is updated before the state check, so even a callback ignored below
        // counts as GATT activity.
        owner.lastGattActivityElapsedMs = android.os.SystemClock.elapsedRealtime()
        owner.log("服务发现回调: status=$status")
        // Discovery results only matter during setup; after that they are dropped.
        if (owner._connectionState.value != ConnectionState.CONNECTING) return

        if (status != BluetoothGatt.GATT_SUCCESS) {
            owner.failConnectionSetup("service_discovery_failed_$status")
            return
        }
        owner.log("服务发现成功")
        val services = gatt.services
        owner.log("发现 ${services.size} 个服务:")
        for (service in services) {
            owner.log("服务: ${service.uuid}")
        }
        val service = gatt.getService(BluetoothManager.SERVICE_UUID)
        if (service == null) {
            owner.failConnectionSetup("service_missing")
            return
        }
        owner.log("找到目标服务: ${BluetoothManager.SERVICE_UUID}")
        val characteristics = service.characteristics
        owner.log("服务包含 ${characteristics.size} 个特征:")
        for (characteristic in characteristics) {
            val properties = characteristic.properties
            val uuid = characteristic.uuid
            owner.log("特征: $uuid, 属性: $properties")
        }
        owner.writeCharacteristic = service.getCharacteristic(BluetoothManager.WRITE_CHARACTERISTIC_UUID)
        owner.notifyCharacteristic = service.getCharacteristic(BluetoothManager.NOTIFY_CHARACTERISTIC_UUID)
        val writeProps = owner.writeCharacteristic?.properties ?: 0
        val notifyProps = owner.notifyCharacteristic?.properties ?: 0
        // A missing characteristic yields properties 0 and fails here. For example, a write
        // characteristic with only PROPERTY_WRITE_NO_RESPONSE (0x04) fails, because 0x04 and
        // PROPERTY_WRITE (0x08) is 0.
        if ((writeProps and BluetoothGattCharacteristic.PROPERTY_WRITE != BluetoothGattCharacteristic.PROPERTY_WRITE) ||
            (notifyProps and BluetoothGattCharacteristic.PROPERTY_NOTIFY != BluetoothGattCharacteristic.PROPERTY_NOTIFY)
        ) {
            owner.failConnectionSetup("required_characteristic_missing_or_unsupported")
            return
        }
        if (owner.writeCharacteristic != null) {
            owner.log("找到写入特征: ${BluetoothManager.WRITE_CHARACTERISTIC_UUID}")
            owner.log("写入特征属性: ${owner.writeCharacteristic!!.properties}")
        } else {
            owner.log("警告: 未找到写入特征 ${BluetoothManager.WRITE_CHARACTERISTIC_UUID}")
        }
        if (owner.notifyCharacteristic == null) {
            owner.log("警告: 未找到通知特征 ${BluetoothManager.NOTIFY_CHARACTERISTIC_UUID}")
            return
        }

        owner.log("找到通知特征: ${BluetoothManager.NOTIFY_CHARACTERISTIC_UUID}")
        owner.log("通知特征属性: ${owner.notifyCharacteristic!!.properties}")
        // This only enables delivery on the phone side. The peripheral starts sending
        // notifications only after the CCCD write below.
        val notificationEnabled = gatt.setCharacteristicNotification(owner.notifyCharacteristic, true)
        owner.log("启用通知: $notificationEnabled")
        if (!notificationEnabled) {
            owner.failConnectionSetup("notification_enable_failed")
            return
        }
        // This is the standard Client Characteristic Configuration Descriptor UUID;
        // onDescriptorWrite matches against the same value.
        val descriptorUuid = java.util.UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        val descriptor = owner.notifyCharacteristic?.getDescriptor(descriptorUuid)
        if (descriptor == null) {
            owner.failConnectionSetup("notification_descriptor_missing")
            return
        }
        owner.log("找到CCCD描述符，正在配置...")
        // On API 33 and above the value is passed in and the call returns a status code. Older
        // APIs store the value on the descriptor and return a boolean.
        val descriptorSubmitted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeDescriptor(
                descriptor,
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            ) == BluetoothStatusCodes.SUCCESS
        } else {
            @Suppress("DEPRECATION")
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            @Suppress("DEPRECATION")
            gatt.writeDescriptor(descriptor)
        }
        // A failed submit ends setup here. A successful submit waits for onDescriptorWrite.
        if (!descriptorSubmitted) {
            owner.failConnectionSetup("notification_descriptor_submit_failed")
        }
    }

    /**
     * The bytes and UUID are copied out before any thread hop, so the deferred handler works on
     * this notification's own snapshot and not on the shared characteristic object. Because the
     * handler does not re-enter this method, it is called directly when the dispatch returns
     * false.
     */
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic
    ) {
        val data = characteristic.value?.copyOf() ?: ByteArray(0)
        val uuid = characteristic.uuid
        if (owner.dispatchGattCallbackToBleStateThread { handleCharacteristicChanged(gatt, uuid, data) }) return
        handleCharacteristicChanged(gatt, uuid, data)
    }

    /**
     * Appends the decoded text to owner.dataBuffer and splits it into frames at each CRLF. A
     * complete "$" frame updates the summary counters and goes to protocolParser, then to the
     * active-command matcher. A partial remainder arms the ASCII buffer timeout.
     */
    private fun handleCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristicUuid: java.util.UUID,
        data: ByteArray
    ) {
        // A stale GATT is checked here and not in onCharacteristicChanged, so the check sees
        // owner.bluetoothGatt as it is after the thread hop.
        if (gatt !== owner.bluetoothGatt) {
            owner.log("忽略过期GATT数据回调")
            gatt.close()
            return
        }
        // Notifications from any other characteristic are dropped without a log.
        if (characteristicUuid == BluetoothManager.NOTIFY_CHARACTERISTIC_UUID) {
            val notifyReceivedAt = android.os.SystemClock.elapsedRealtime()
            owner.lastGattActivityElapsedMs = notifyReceivedAt
            owner.lastNotifyElapsedMs = notifyReceivedAt
            val hexData = data.joinToString(" ") { "%02X".format(it) }
            val timestamp = System.currentTimeMillis()
            owner.log("收到原始数据: 长度=${data.size}, HEX=$hexData")
            // 尝试解析为ASCII并存入缓存
            val asciiData = try {
                Charsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(data)).toString()
            } catch (e: Exception) {
                null
            }
            if (asciiData != null) {
                owner.log("解析ASCII: '$asciiData' (长度: ${asciiData.length})")
                if (asciiData.isNotEmpty()) {
                    // 缓冲超时则先冲刷旧缓冲
                    if (BleFrameReceivePolicy.shouldDiscardBufferedFrame(
                            owner.dataBuffer.isNotEmpty(),
                            owner.lastDataTime,
                            timestamp
                        )
                    ) {
                        owner.flushPendingAsciiBuffer("数据包超时", timestamp)
                    }
                    // 帧边界检测：以$开头的新帧到达时先冲刷旧缓冲
                    val isNewFrameStart = asciiData.trimStart().startsWith("$")
                    // Text that starts with "$" opens a new frame, so an unterminated earlier
                    // fragment is flushed instead of being prefixed to it.
                    if (isNewFrameStart && owner.dataBuffer.isNotEmpty()) {
                        owner.flushPendingAsciiBuffer("⚠️ [帧边界] 新帧到达", timestamp)
                    }
                    owner.lastDataTime = timestamp
                    owner.dataBuffer.append(asciiData)
                    // 强制最大帧长度
                    val totalBytes = owner.dataBuffer.toString().toByteArray(Charsets.UTF_8).size
                    if (totalBytes > 512) {
                        owner.log("BLE接收帧超过512字节，已清空")
                        owner.dataBuffer.clear()
                        owner.handler.removeCallbacks(owner.asciiBufferTimeoutRunnable)
                        return
                    }
                    owner.log("添加到缓存: '$asciiData', 缓存长度: ${owner.dataBuffer.length}")
                    // The timeout is cancelled before splitting and re-armed below only if an
                    // unterminated remainder is left.
                    owner.handler.removeCallbacks(owner.asciiBufferTimeoutRunnable)
                    // 按\r\n分帧
                    var crlfIndex = owner.dataBuffer.indexOf("\r\n")
                    while (crlfIndex >= 0) {
                        val completeCommand = owner.dataBuffer.substring(0, crlfIndex).trim()
                        owner.dataBuffer.delete(0, crlfIndex + 2)
                        // Trimmed lines that do not start with "$", or that are only "$", are
                        // discarded silently.
                        if (completeCommand.startsWith("$") && completeCommand.length > 1) {
                            owner.summaryReceived += 1
                            owner.lastSummaryRxMs = android.os.SystemClock.elapsedRealtime()
                            owner.reportCommunicationSummary()
                            owner.log("收到完整ASCII命令: $completeCommand (长度: ${completeCommand.length})")
                            owner.appendAsciiRecord("← [$timestamp] $completeCommand")
                            // The frame is parsed before the completion check, so the parser's
                            // state is already updated when the waiting command is finished.
                            owner.protocolParser.parse(completeCommand)
                            owner.completeActiveCommandIfMatched(completeCommand)
                        }
                        crlfIndex = owner.dataBuffer.indexOf("\r\n")
                    }
                    if (owner.dataBuffer.isNotEmpty()) {
                        owner.handler.postDelayed(owner.asciiBufferTimeoutRunnable, owner.DATA_TIMEOUT)
                    }
                    return
                }
            }
            // This path runs when the decoded text is empty or null, and it logs the hex only.
            val logMessage = "收到数据 [$timestamp]: $hexData (${data.size}字节)"
            owner.log(logMessage)
            val currentData = owner._receivedData.value.toMutableList()
            currentData.add(logMessage)
            // The raw list keeps the newest 200 entries by dropping the oldest.
            if (currentData.size > 200) currentData.removeAt(0)
            owner._receivedData.value = currentData
        }
    }

    /**
     * Runs on each write acknowledgement. A failure clears the queue and fails the transport.
     * Otherwise the next pending chunk is sent, and only after the last chunk are the
     * command-completion checks applied, in priority order.
     */
    override fun onCharacteristicWrite(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ) {
        if (owner.dispatchGattCallbackToBleStateThread {
                onCharacteristicWrite(gatt, characteristic, status)
            }
        ) return
        if (gatt !== owner.bluetoothGatt) {
            owner.log("忽略过期GATT写入回调: status=$status")
            gatt.close()
            return
        }
        val writeAcknowledgedAt = android.os.SystemClock.elapsedRealtime()
        owner.lastGattActivityElapsedMs = writeAcknowledgedAt
        val writeAckAgeMs = if (owner.lastWriteSubmittedElapsedMs == 0L) {
            -1L
        } else {
            writeAcknowledgedAt - owner.lastWriteSubmittedElapsedMs
        }
        owner.log(
            "[BLE诊断] 写入回调: status=$status, sinceWriteSubmitMs=$writeAckAgeMs, " +
                "pendingChunks=${owner.pendingWriteChunks.size}, " +
                "lastWrite=${owner.lastWriteFramePreview}"
        )
        // Any acknowledgement, success or failure, stops the write watchdog for the chunk that was
        // outstanding.
        owner.handler.removeCallbacks(owner.writeWatchdogRunnable)
        if (status != BluetoothGatt.GATT_SUCCESS) {
            owner.writeChunkInProgress = false
            owner.pendingWriteChunks.clear()
            owner.log("数据发送失败，状态: $status")
            owner.failGattTransport("gatt_write_failed_status_$status", true)
            return
        }
        // The in-progress flag is cleared before the next chunk is started or the command logic
        // runs, so both see no write outstanding.
        owner.writeChunkInProgress = false
        if (owner.pendingWriteChunks.isNotEmpty()) {
            val next = owner.writeNextChunk()
            if (!next.submitted) {
                // If the next chunk cannot be started, the link is failed with its reason, or with
                // a generic one if none is given.
                owner.failGattTransport(next.failureReason ?: "gatt_write_start_failed", true)
            }
            return
        }
        // The completion gate goes first. If it returns a result, that result finishes the command
        // and the other checks are skipped.
        owner.commandCompletionGate.onWriteCompleted()?.let {
            owner.finishActiveCommand(it)
            return
        }
        // Fire-and-forget completion needs a non-null, empty expectedPrefixes list; a null list
        // does not match.
        if (owner.fireAndForgetReadyAfterWrite && owner.activeCommand?.expectedPrefixes?.isEmpty() == true) {
            owner.completeActiveCommand(null, true, "fire-and-forget")
            return
        }
        // A command timeout that was held back while a write was in flight is handled now, after
        // the final chunk is acknowledged.
        if (owner.commandTimeoutDeferredForWrite) {
            owner.commandTimeoutDeferredForWrite = false
            owner.handleActiveCommandTimeout()
            return
        }
        // The queue is drained only when no command is waiting for a reply.
        if (owner.activeCommand == null) {
            owner.drainBleCommandQueue()
        }
    }

    /**
     * Completes setup when the CCCD write for the notify characteristic succeeds, and fails setup
     * when it is rejected. Writes to other descriptors, or writes that arrive outside CONNECTING,
     * are ignored.
     */
    override fun onDescriptorWrite(
        gatt: BluetoothGatt,
        descriptor: BluetoothGattDescriptor,
        status: Int
    ) {
        if (owner.dispatchGattCallbackToBleStateThread {
                onDescriptorWrite(gatt, descriptor, status)
            }
        ) return
        if (gatt !== owner.bluetoothGatt) {
            owner.log("忽略过期GATT描述符回调: status=$status")
            gatt.close()
            return
        }
        owner.lastGattActivityElapsedMs = android.os.SystemClock.elapsedRealtime()
        if (owner._connectionState.value != ConnectionState.CONNECTING) return
        // The characteristic is compared by identity with owner.notifyCharacteristic, so a
        // descriptor from a different discovery pass does not match.
        if (
            descriptor.characteristic !== owner.notifyCharacteristic ||
            descriptor.uuid != java.util.UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        ) {
            return
        }
        if (status == BluetoothGatt.GATT_SUCCESS) {
            owner.log("CCCD描述符写入成功，通知已启用")
            finishConnectionSetup(gatt)
        } else {
            owner.failConnectionSetup("notification_descriptor_failed_$status")
        }
    }

    /**
     * Re-checks the GATT and state because the call comes after callbacks. It cancels the ready
     * timeout, marks notifications ready and CONNECTED, then schedules the version query at 1000
     * ms, the time step at 1500 ms, and the init-query watchdog at 7000 ms.
     */
    private fun finishConnectionSetup(gatt: BluetoothGatt) {
        if (gatt !== owner.bluetoothGatt || owner._connectionState.value != ConnectionState.CONNECTING) return
        owner.cancelConnectionReadyTimeout()
        owner.notificationsReady = true
        owner._connectionState.value = ConnectionState.CONNECTED
        owner.solarViewModel?.updateConnectionStatus(true)
        owner.log("设备通信通道就绪，连接和配置完成")

        // The session id is captured once, stored as connectionInitSessionId and passed to all
        // three tasks, so they are tagged with the same session.
        val initSessionId = owner.connectionSessionId
        owner.connectionInitSessionId = initSessionId

        owner.postConnectionSessionTask(1000L, "connection_init_version", gatt, initSessionId) {
            owner.log("发送初始化命令...")
            owner.sendAsciiCommand("\$GET,VERSION")
        }

        owner.postConnectionSessionTask(1500L, "connection_init_time_sync", gatt, initSessionId) {
            if (owner._autoSyncTimeOnConnect.value) {
                owner.requestDeviceTimeSync("连接初始化")
            } else {
                owner.log("📤 [时间同步] 已关闭连接后自动同步，改为仅读取当前设备时间")
                owner.sendAsciiCommand("\$CFG,GET_DATETIME")
                // With auto sync off, the device time is only read, and the follow-up queries are
                // scheduled immediately.
                owner.schedulePostConnectionInitQueries("auto time sync disabled")
            }
        }

        // The watchdog at 7000 ms calls schedulePostConnectionInitQueries whichever time-sync
        // branch ran.
        owner.postConnectionSessionTask(7000L, "connection_init_watchdog", gatt, initSessionId) {
            owner.schedulePostConnectionInitQueries("connect watchdog")
        }
    }

    /**
     * Records the MTU and schedules service discovery after 300 ms on both success and failure;
     * the callback is ignored outside CONNECTING.
     */
    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        if (owner.dispatchGattCallbackToBleStateThread { onMtuChanged(gatt, mtu, status) }) return
        if (gatt !== owner.bluetoothGatt) {
            owner.log("忽略过期GATT MTU回调: mtu=$mtu, status=$status")
            gatt.close()
            return
        }
        owner.lastGattActivityElapsedMs = android.os.SystemClock.elapsedRealtime()
        if (owner._connectionState.value == ConnectionState.CONNECTING) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The stored MTU never goes below the 23-byte default. A success reporting 247
                // stores 247 and logs a payload of 244; a reported 20 is stored as 23.
                owner.negotiatedMtu = mtu.coerceAtLeast(23)
                owner.log("MTU变更成功: $mtu 字节 (数据载荷: ${mtu - 3} 字节)")
                owner.postConnectionSessionTask(
                    delayMs = 300L,
                    taskName = "service_discovery_after_mtu",
                    expectedGatt = gatt,
                    requireConnected = false
                ) {
                    owner.log("开始服务发现")
                    owner.discoverServicesWhileConnecting(gatt)
                }
            } else {
                // When negotiation fails, the default of 23 is assumed, so later chunking uses the
                // smallest size.
                owner.negotiatedMtu = 23
                owner.log("MTU变更失败，状态: $status，使用默认MTU(23字节)")
                owner.postConnectionSessionTask(
                    delayMs = 300L,
                    taskName = "service_discovery_after_mtu_failure",
                    expectedGatt = gatt,
                    requireConnected = false
                ) {
                    owner.log("开始服务发现")
                    owner.discoverServicesWhileConnecting(gatt)
                }
            }
        }
    }
}
