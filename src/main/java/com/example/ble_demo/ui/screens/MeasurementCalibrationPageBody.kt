/*
 * Lays out the measurement calibration screen as one scrolling column: line-resistance settings, a
 * notice shown only while disconnected, two cards and a row of two buttons. Every piece of state
 * comes in as a State or MutableState owned by the caller. The same pending and errorMessage
 * objects go to both cards and the reset button, so an operation started from any of them is
 * visible to all. Both bottom buttons are enabled only while the device is connected and pending
 * is null.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.ble_demo.BluetoothViewModel
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.ble.MeasurementConfigOperation
import com.example.ble_demo.ui.components.LineResistanceSettings
import com.example.ble_demo.ui.components.StringResources

/**
 * Keeps the constructor arguments and passes them on unchanged; it reads deviceId and pending but
 * never writes any state itself.
 */
private class MeasurementCalibrationPageBody(
    private val language: String,
    private val connected: Boolean,
    private val bluetoothViewModel: BluetoothViewModel,
    private val deviceId: State<String>,
    private val accent: Long,
    private val showThresholdHelp: MutableState<Boolean>,
    private val data: State<BluetoothSolarData?>,
    private val thresholdInput: MutableState<String>,
    private val pending: MutableState<PendingCalibrationOperation?>,
    private val errorMessage: MutableState<String?>,
    private val channels: List<CalibrationChannel>,
    private val referenceInput: MutableState<String>,
    private val showCalibrationHelp: MutableState<Boolean>,
    private val selectedCode: MutableState<String>,
    private val selected: CalibrationChannel,
    private val pendingReference: MutableState<String?>,
    private val showConfirmation: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // The outer padding is applied before verticalScroll, so the inset stays fixed. The 16dp
        // padding comes after it, so it sits inside the scrolling content and scrolls with it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Shown whether or not the device is connected. Reading deviceId.value here makes this
            // composable recompose when the id changes, and commands go straight to
            // bluetoothViewModel.sendLineResistanceCommand.
            LineResistanceSettings(
                language = language,
                connected = connected,
                deviceId = deviceId.value,
                send = bluetoothViewModel::sendLineResistanceCommand,
            )

            // The disconnected notice appears only when connected is false and adds no controls.
            if (!connected) {
                    Text(
                        measurementCalibrationPageText(language, "deviceDisconnected"),
                        style = MaterialTheme.typography.bodySmall,
                        color = Color(0xFF66706E),
                    )
            }

            ElevatedCard(shape = RoundedCornerShape(18.dp), colors = CardDefaults.elevatedCardColors(containerColor = Color.White)) {
                // Receives the shared pending and errorMessage states and writes its threshold
                // text into thresholdInput.
                MeasurementCalibrationPageColumnContent(
                    accent = Color(accent),
                    language = language,
                    showThresholdHelp = showThresholdHelp,
                    connected = connected,
                    data = data,
                    thresholdInput = thresholdInput,
                    bluetoothViewModel = bluetoothViewModel,
                    pending = pending,
                    errorMessage = errorMessage,
                )
            }

            ElevatedCard(shape = RoundedCornerShape(18.dp), colors = CardDefaults.elevatedCardColors(containerColor = Color.White)) {
                // Receives the same pending and errorMessage as the first card, plus the selected
                // channel and the states for the confirmation step (pendingReference and
                // showConfirmation).
                CalibrationColumnContent(
                    channels = channels,
                    referenceInput = referenceInput,
                    accent = Color(accent),
                    language = language,
                    showCalibrationHelp = showCalibrationHelp,
                    connected = connected,
                    selectedCode = selectedCode,
                    selected = selected,
                    bluetoothViewModel = bluetoothViewModel,
                    pending = pending,
                    errorMessage = errorMessage,
                    pendingReference = pendingReference,
                    showConfirmation = showConfirmation,
                )(this)
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Sends the read command directly with sendCommand rather than through
                // measurementCalibrationPageSend, so it never sets pending. It is still disabled
                // while another operation is pending.
                OutlinedButton(
                    onClick = {
                        bluetoothViewModel.sendCommand("\$CFG,GET_MEAS_CAL")
                    },
                    modifier = Modifier.weight(1f),
                    enabled = connected && pending.value == null,
                ) {
                    ReadCalibrationButtonLabel(language)
                }
                // Resets every channel at once by passing channel "ALL" with the RESET_ALL
                // operation and the matching command string to measurementCalibrationPageSend.
                // pending goes along too, so the shared gate applies to this action.
                OutlinedButton(
                    onClick = {
                        measurementCalibrationPageSend(bluetoothViewModel, pending, MeasurementConfigOperation.RESET_ALL, "ALL", "\$CFG,RESET_MEAS_CAL:CH=ALL")
                    },
                    modifier = Modifier.weight(1f),
                    enabled = connected && pending.value == null,
                ) {
                    // Receives pending as well as language to build its label.
                    ResetAllChannelsButtonLabel(pending, language)
                }
            }
        }
    }
}

/**
 * The read button's label.
 */
@Composable
private fun ReadCalibrationButtonLabel(language: String) {
    Text(StringResources.getString("refresh", language))
}

/**
 * The reset-all button's label, which shows the working text while a reset of all channels waits.
 */
@Composable
private fun ResetAllChannelsButtonLabel(pending: MutableState<PendingCalibrationOperation?>, language: String) {
    Text(
        measurementConfigPendingLabel(
            isPending = pending.value?.operation == MeasurementConfigOperation.RESET_ALL,
            language = language,
            text = "restoreAllChannels",
        )
    )
}

private fun measurementCalibrationPageSend(
    bluetoothViewModel: BluetoothViewModel,
    pending: MutableState<PendingCalibrationOperation?>,
    operation: MeasurementConfigOperation,
    channel: String,
    command: String,
) = send(bluetoothViewModel, pending, operation, channel, command)
