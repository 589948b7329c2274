/*
 * Builds a Compose screen for two device settings sent over a BLE link as "$CFG" text commands: a
 * current-display threshold, and the calibration gains of the battery-voltage, solar-voltage and
 * solar-current channels. Every user action goes through send, which records a single pending
 * operation and then sends a command. Two effects then compete to settle it. A five-second timeout
 * fails it, and a result effect, keyed on the device's result sequence number, matches and clears
 * it and shows a snackbar or an error dialog. Because every control is disabled while an operation
 * is pending, only one command is ever in flight.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ble_demo.BluetoothViewModel
import com.example.ble_demo.ble.ConnectionState
import com.example.ble_demo.ble.MeasurementConfigOperation
import com.example.ble_demo.ui.components.StringResources
import kotlinx.coroutines.delay
import java.util.Locale

/**
 * Reads live state from the view model and keeps all form and dialog state local to this
 * composable, so that state is lost when the page leaves composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MeasurementCalibrationPage(
    bluetoothViewModel: BluetoothViewModel,
    currentLanguage: String,
    onDismiss: () -> Unit,
) {
    val language = currentLanguage
    val connectionState by bluetoothViewModel.connectionState.collectAsStateWithLifecycle()
    val connectedDeviceAddress by bluetoothViewModel.connectedDeviceAddress.collectAsStateWithLifecycle()
    val solarData by bluetoothViewModel.solarData.collectAsStateWithLifecycle()
    // Every input, button and the channel menu combine this flag with "no pending operation" to
    // decide whether they are enabled.
    val isConnected = connectionState == ConnectionState.CONNECTED
    val primaryColor = Color(0xFF00897B)
    val snackbarHostState = remember { SnackbarHostState() }

    // Must equal one of the codes in channels below, because the first call that looks it up
    // throws on no match.
    var selectedChannelCode by remember { mutableStateOf("BV") }
    // This starting text is overwritten by the threshold effect on its first run with the device's
    // stored value.
    var thresholdInput by remember { mutableStateOf("50") }
    // Keyed on the channel code, so switching channels also discards any typed reference value.
    var referenceInput by remember(selectedChannelCode) { mutableStateOf("") }
    // A non-null value means a command is awaiting its result. It disables the controls, shows the
    // progress bar and keys the timeout effect.
    var pendingOperation by remember { mutableStateOf<PendingCalibrationOperation?>(null) }
    // Holds the reference text captured when the confirmation dialog opens, and the confirm button
    // converts this copy into the command.
    var pendingCalibrationReference by remember { mutableStateOf("") }
    var showCalibrationConfirmation by remember { mutableStateOf(false) }
    var showResetAllConfirmation by remember { mutableStateOf(false) }
    var showChannelSelector by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Starts at the sequence already present, so a result received before the page opened is never
    // taken as the reply to a new command.
    var lastProcessedResultSequence by remember {
        mutableLongStateOf(solarData.measurementConfigOperationResult.sequence)
    }
    // Rebuilt on every recomposition from the latest solarData, so each tile and read-only field
    // shows the current reading and gain.
    val channels = listOf(
        CalibrationChannel("BV", "calibrationBatteryVoltage", "V", solarData.batteryVoltage, solarData.batteryVoltageCalibrationGain),
        CalibrationChannel("SV", "calibrationSolarVoltage", "V", solarData.solarVoltage, solarData.solarVoltageCalibrationGain),
        CalibrationChannel("SC", "calibrationSolarCurrent", "A", solarData.chargeCurrent, solarData.solarCurrentCalibrationGain)
    )
    val selectedChannel = channels.first { it.code == selectedChannelCode }

    // Runs again whenever the device reports a different threshold. Any unsent edit in the field
    // is replaced by the reported value.
    LaunchedEffect(solarData.currentDisplayThresholdMilliAmps) {
        thresholdInput = solarData.currentDisplayThresholdMilliAmps.toString()
    }

    // On entering CONNECTED, requests the stored threshold and calibration. On any other state
    // with a command still pending, drops the command and explains that the configuration is
    // unchanged.
    LaunchedEffect(connectionState) {
        if (isConnected) {
            bluetoothViewModel.sendCommand("\$CFG,GET_CURRENT_THR")
            bluetoothViewModel.sendCommand("\$CFG,GET_MEAS_CAL")
        } else if (pendingOperation != null) {
            pendingOperation = null
            errorMessage = calibrationText(language, "calibrationDisconnected") + "\n\n" + calibrationText(language, "originalConfigUnchanged")
        }
    }

    // Sets the pending operation before sending, so a fast reply can be matched. The channel stays
    // empty for THRESHOLD and RESET_ALL, which apply to no single channel.
    fun send(operation: MeasurementConfigOperation, channel: String = "", command: String) {
        pendingOperation = PendingCalibrationOperation(operation, channel)
        bluetoothViewModel.sendCommand(command)
    }

    // Clears the pending operation and builds the dialog text. For example, message "M" and
    // details "SAVE_FAILED" produce "M", a blank line, the unchanged-config notice, a blank line
    // and "[SAVE_FAILED]".
    fun failPending(message: String, details: String = "") {
        pendingOperation = null
        errorMessage = buildString {
            append(message)
            append("\n\n")
            append(calibrationText(language, "originalConfigUnchanged"))
            if (details.isNotEmpty()) append("\n\n[").append(details).append("]")
        }
    }

    // Every change of pendingOperation cancels the previous wait and starts a new one. After 5000
    // ms the operation fails only if the captured operation is still the pending one. A result or
    // a disconnect that already cleared it makes this a no-op.
    LaunchedEffect(pendingOperation) {
        val currentOperation = pendingOperation ?: return@LaunchedEffect
        delay(5000L)
        if (pendingOperation == currentOperation) {
            failPending(calibrationText(language, "calibrationTimeout"))
        }
    }

    // Keyed on the sequence number, so each new device result triggers exactly one pass. The
    // sequence is recorded before any early return, so results that match nothing are also marked
    // as handled.
    LaunchedEffect(solarData.measurementConfigOperationResult.sequence) {
        val result = solarData.measurementConfigOperationResult
        if (result.sequence <= lastProcessedResultSequence) return@LaunchedEffect
        lastProcessedResultSequence = result.sequence
        // A result that arrives while nothing is pending is consumed silently.
        val operation = pendingOperation ?: return@LaunchedEffect
        // A reset of all channels is acknowledged with a RESET result.
        val operationMatches = result.operation == operation.operation ||
            (operation.operation == MeasurementConfigOperation.RESET_ALL &&
                result.operation == MeasurementConfigOperation.RESET)
        // A mismatched result leaves the operation pending, so the timeout can still fail it.
        if (!operationMatches) return@LaunchedEffect

        pendingOperation = null
        if (!result.success) {
            // Maps device error codes to localized text. GAIN_OUT_OF_RANGE and INVALID_REFERENCE
            // use voltage wording for BV and SV and current wording otherwise, which covers SC. An
            // unrecognized code gets the generic text, and the raw code is still appended in
            // brackets.
            val reason = when (result.errorCode) {
                "UNSTABLE_SAMPLE" -> calibrationText(language, "calibrationSampleUnstable")
                "NO_VALID_SAMPLE" -> calibrationText(language, "calibrationNoSample")
                "INVALID_CHANNEL" -> calibrationText(language, "calibrationCommandInvalid")
                "INVALID_VALUE" -> calibrationText(language, "thresholdRangeInvalid")
                "GAIN_OUT_OF_RANGE" -> calibrationText(
                    language,
                    if (operation.channel in listOf("BV", "SV")) "calibrationGainOutOfRangeVoltage"
                    else "calibrationGainOutOfRangeCurrent"
                )
                "INVALID_REFERENCE" -> calibrationText(
                    language,
                    if (operation.channel in listOf("BV", "SV")) "calibrationInvalidVoltage"
                    else "calibrationInvalidCurrent"
                )
                "LOAD_FAILED" -> calibrationText(language, "calibrationLoadFailed")
                "INVALID_FORMAT" -> calibrationText(language, "calibrationCommandInvalid")
                "OUT_OF_RANGE" -> calibrationText(language, "thresholdRangeInvalid")
                "SAVE_FAILED" -> calibrationText(language, "calibrationSaveFailed")
                else -> calibrationText(language, "calibrationUnknownError")
            }
            failPending(reason, result.errorCode)
            return@LaunchedEffect
        }

        // Only CALIBRATE formats with Locale.US. When the result carries no gain or threshold, the
        // value shown on screen is used instead. Any other operation yields an empty message, so
        // no snackbar appears.
        val message = when (operation.operation) {
            MeasurementConfigOperation.CALIBRATE -> String.format(
                Locale.US,
                calibrationText(language, "calibrationSuccess"),
                operation.channel,
                result.gain ?: selectedChannel.gain
            )
            MeasurementConfigOperation.RESET -> String.format(
                calibrationText(language, "restoreSuccess"),
                operation.channel
            )
            MeasurementConfigOperation.RESET_ALL -> calibrationText(language, "restoreAllSuccess")
            MeasurementConfigOperation.THRESHOLD -> String.format(
                calibrationText(language, "thresholdSuccess"),
                result.thresholdMilliAmps ?: solarData.currentDisplayThresholdMilliAmps
            )
            else -> ""
        }
        // showSnackbar suspends until the snackbar is dismissed. A newer result sequence restarts
        // this effect and cancels the wait.
        if (message.isNotEmpty()) snackbarHostState.showSnackbar(message)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { CalibrationHeaderTitle(language) },
                navigationIcon = {
                    CalibrationBackIcon(onDismiss)
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = primaryColor)
            )
        },
        snackbarHost = { SnackbarHost(hostState = snackbarHostState) { snackbarData -> LocalizedSnackbar(data = snackbarData) } },
        containerColor = Color(0xFFF4F8F7)
    ) { paddingValues ->
        Column(
            modifier = Modifier.fillMaxSize().padding(paddingValues).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Shown for exactly as long as an operation awaits its result or its timeout.
            if (pendingOperation != null) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }

            CalibrationSectionCard(title = calibrationText(language, "displayThresholdSetting")) {
                // The filter keeps digits and '-' anywhere in the text. An input such as "1-2" or
                // "-" passes the filter, but isError flags it because it does not parse as an Int.
                OutlinedTextField(
                    value = thresholdInput,
                    onValueChange = { input -> thresholdInput = input.filter { it.isDigit() || it == '-' } },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = isConnected && pendingOperation == null,
                    label = { Text(calibrationText(language, "displayThreshold")) },
                    suffix = { Text("mA") },
                    singleLine = true,
                    keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = androidx.compose.ui.text.input.KeyboardType.Number),
                    isError = thresholdInput.toIntOrNull() == null,
                    supportingText = { CalibrationSupportingText(calibrationText(language, "thresholdSupport")) }
                )
                // Enabled only when the text parses as an Int, so toInt in onClick cannot throw.
                Button(
                    onClick = {
                        send(
                            MeasurementConfigOperation.THRESHOLD,
                            command = "\$CFG,SET_CURRENT_THR:${thresholdInput.toInt()}"
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = isConnected && pendingOperation == null && thresholdInput.toIntOrNull() != null
                ) {
                    Text(calibrationText(language, "sendSetting"))
                }
            }

            CalibrationSectionCard(title = calibrationText(language, "calibrationSettingsTitle")) {
                // The requested expansion is combined with "connected and idle", so the menu
                // cannot open while disconnected or while a command is pending.
                ExposedDropdownMenuBox(expanded = showChannelSelector, onExpandedChange = { enabled -> showChannelSelector = enabled && isConnected && pendingOperation == null }) {
                    OutlinedTextField(
                        value = calibrationText(language, selectedChannel.nameKey), onValueChange = {}, readOnly = true,
                        enabled = isConnected && pendingOperation == null,
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = showChannelSelector) },
                        modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable).fillMaxWidth(),
                        label = { Text(calibrationText(language, "calibrationChannel")) }
                    )
                    ExposedDropdownMenu(
                        expanded = showChannelSelector,
                        onDismissRequest = { showChannelSelector = false }
                    ) {
                        // Picking a tile selects that channel, clears the reference field and
                        // closes the menu.
                        channels.forEach { channel ->
                            ChannelTile(
                                modifier = Modifier.fillMaxWidth().padding(8.dp),
                                channel = channel,
                                title = calibrationText(language, channel.nameKey),
                                isConnected = isConnected,
                                isSelected = channel.code == selectedChannelCode,
                                primaryColor = primaryColor,
                                onClick = {
                                    selectedChannelCode = channel.code
                                    referenceInput = ""
                                    showChannelSelector = false
                                }
                            )
                        }
                    }
                }

                // Shows a dash instead of a number when disconnected or when the reading is
                // missing or not finite.
                CalibrationReadOnlyField(
                    label = calibrationText(language, "currentValue"),
                    value = calibrationReading(selectedChannel.value, selectedChannel.unit, isConnected)
                )
                // Always four decimals with a dot separator, for example a gain of 1.0 shows as
                // "1.0000".
                CalibrationReadOnlyField(
                    label = calibrationText(language, "currentGain"),
                    value = String.format(Locale.US, "%.4f", selectedChannel.gain)
                )
                // Only digits and '.' are kept, so a negative value cannot be typed. Text such as
                // "1.2.3", "0" or an empty field is flagged, because the value must parse and be
                // greater than zero.
                OutlinedTextField(
                    value = referenceInput,
                    onValueChange = { input ->
                        referenceInput = input.filter { it.isDigit() || it == '.' }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = isConnected && pendingOperation == null,
                    label = { Text(calibrationText(language, "referenceValue")) },
                    suffix = { Text(selectedChannel.unit) },
                    singleLine = true,
                    keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = androidx.compose.ui.text.input.KeyboardType.Decimal),
                    isError = referenceInput.toDoubleOrNull()?.takeIf { it > 0.0 && it.isFinite() } == null,
                    supportingText = { CalibrationSupportingText(calibrationText(language, "calibrationRangeHint")) }
                )
                // Sends nothing here. It snapshots the reference and opens the confirmation
                // dialog, and the command goes out only when the user confirms.
                Button(
                    onClick = {
                        pendingCalibrationReference = referenceInput
                        showCalibrationConfirmation = true
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = isConnected && pendingOperation == null && referenceInput.toDoubleOrNull()?.takeIf { it > 0.0 && it.isFinite() } != null,
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF9500))
                ) {
                    Text(calibrationText(language, "calibrateCurrentChannel"))
                }
                // Resets the selected channel at once, without a confirmation step.
                Button(
                    onClick = {
                        send(
                            MeasurementConfigOperation.RESET,
                            selectedChannel.code,
                            "\$CFG,RESET_MEAS_CAL:${selectedChannel.code}"
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = isConnected && pendingOperation == null
                ) {
                    Text(calibrationText(language, "restoreCurrentChannel"))
                }
                // Opens a confirmation first, because this resets every channel.
                TextButton(onClick = { showResetAllConfirmation = true }, modifier = Modifier.fillMaxWidth(), enabled = isConnected && pendingOperation == null) {
                    Text(calibrationText(language, "restoreAllChannels"))
                }
            }
        }

        if (showResetAllConfirmation) {
            AlertDialog(
                onDismissRequest = { showResetAllConfirmation = false },
                confirmButton = {
                    TextButton(onClick = {
                        showResetAllConfirmation = false
                        send(MeasurementConfigOperation.RESET_ALL, command = "\$CFG,RESET_MEAS_CAL:ALL")
                    }) { Text(calibrationText(language, "confirm")) }
                },
                dismissButton = {
                    TextButton(onClick = { showResetAllConfirmation = false }) {
                        Text(calibrationText(language, "cancel"))
                    }
                },
                title = { Text(calibrationText(language, "restoreAllChannels")) },
                text = { Text(calibrationText(language, "restoreAllWarning")) }
            )
        }
    }

    // Confirming reformats the snapshotted reference to four decimals with a dot. For example,
    // "12.5" on channel BV becomes "$CFG,SET_MEAS_CAL:CH=BV,REF=12.5000".
    if (showCalibrationConfirmation) {
        AlertDialog(
            onDismissRequest = { showCalibrationConfirmation = false },
            confirmButton = {
                TextButton(onClick = {
                    showCalibrationConfirmation = false
                    val formattedReference = String.format(
                        Locale.US,
                        "%.4f",
                        pendingCalibrationReference.toFloat()
                    )
                    send(
                        MeasurementConfigOperation.CALIBRATE,
                        selectedChannel.code,
                        "\$CFG,SET_MEAS_CAL:CH=${selectedChannel.code},REF=$formattedReference"
                    )
                }) { Text(calibrationText(language, "confirm")) }
            },
            dismissButton = {
                TextButton(onClick = { showCalibrationConfirmation = false }) {
                    Text(calibrationText(language, "cancel"))
                }
            },
            title = { Text(calibrationText(language, "confirmMeasurementCalibration")) },
            text = { Text(calibrationText(language, "measurementCalibrationWarning")) }
        )
    }

    // Shows whichever failure text was stored last, from a timeout, a disconnect or a device
    // error. Closing the dialog clears the text, which removes the dialog.
    if (errorMessage != null) {
        AlertDialog(
            onDismissRequest = { errorMessage = null },
            confirmButton = {
                TextButton(onClick = { errorMessage = null }) { Text(calibrationText(language, "close")) }
            },
            icon = { CalibrationDialogIcon("!") },
            title = { Text(calibrationText(language, "calibrationOperationFailed")) },
            text = { Text(errorMessage.orEmpty()) }
        )
    }
}

/**
 * All visible text is looked up by key and language, so each key used here must exist in
 * StringResources.
 */
internal fun calibrationText(language: String, key: String): String =
    StringResources.getString(key, language)

@Composable
private fun CalibrationHeaderTitle(language: String) {
    Text(calibrationText(language, "measurementCalibration"), color = Color.White)
}

@Composable
private fun CalibrationBackIcon(onDismiss: () -> Unit) {
    IconButton(onClick = onDismiss) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = Color.White)
    }
}

/**
 * The page's messages are already in the page language when they are shown.
 */
@Composable
private fun LocalizedSnackbar(data: SnackbarData) {
    Snackbar(snackbarData = data)
}

@Composable
private fun CalibrationSectionCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            content()
        }
    }
}

@Composable
private fun CalibrationSupportingText(text: String) {
    Text(text, fontSize = 12.sp, color = Color(0xFF66706E))
}

@Composable
private fun CalibrationReadOnlyField(label: String, value: String) {
    OutlinedTextField(
        value = value,
        onValueChange = {},
        modifier = Modifier.fillMaxWidth(),
        readOnly = true,
        label = { Text(label) },
        singleLine = true
    )
}

@Composable
private fun CalibrationDialogIcon(text: String) {
    Text(text, fontSize = 24.sp, fontWeight = FontWeight.Bold, color = Color(0xFFD32F2F))
}

/**
 * The text lookup under the name the calibration variants (ConfirmButtonLabel) use.
 */
internal fun measurementCalibrationPageText(language: String, key: String): String =
    calibrationText(language, key)

/**
 * Draws one selectable channel row in the dropdown, with a radio mark, the title, the code and the
 * live reading. A selected row gets a tinted fill and a thicker border in the primary color.
 */
@Composable
internal fun ChannelTile(
    modifier: Modifier,
    channel: CalibrationChannel,
    title: String,
    isConnected: Boolean,
    isSelected: Boolean,
    primaryColor: Color,
    onClick: () -> Unit
) {
    Card(
        modifier = modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (isSelected) Color(0xFFE0F2F1) else Color.White
        ),
        border = BorderStroke(
            width = if (isSelected) 2.dp else 1.dp,
            color = if (isSelected) primaryColor else Color(0xFFDDE5E3)
        )
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // A null onClick leaves click handling to the card, so tapping anywhere on the row
            // selects the channel.
            RadioButton(selected = isSelected, onClick = null)
            Column(modifier = Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.Medium)
                Text(channel.code, fontSize = 11.sp, color = primaryColor)
            }
            Text(
                text = calibrationReading(channel.value, channel.unit, isConnected),
                fontWeight = FontWeight.SemiBold,
                fontSize = 14.sp
            )
        }
    }
}

/**
 * Returns an em dash when the value is null, not finite, or the link is down. Otherwise it formats
 * three decimals with a dot and the unit, for example 12.3456 and "V" give "12.346 V".
 */
internal fun calibrationReading(value: Float?, unit: String, connected: Boolean): String =
    value?.takeIf { connected && it.isFinite() }
        ?.let { String.format(Locale.US, "%.3f %s", it, unit) }
        ?: "\u2014"
