/*
 * Builds the calibration card where the user sees the device's connection state and its reported
 * current zero threshold, reads that threshold from the device and applies a new value in
 * milliamps. Every piece of changing state (help toggle, typed text, pending operation, error
 * text) arrives as a `State` or `MutableState` owned by the caller, so writes here recompose the
 * caller too. Applying goes from the button through `sendThresholdCommand`, which checks the range
 * and then hands off to `failCalibration` or `sendCalibrationCommand`. Both buttons stay disabled
 * while disconnected or while any calibration operation is pending.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Tune
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.BluetoothViewModel
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.ble.MeasurementConfigOperation
import com.example.ble_demo.ui.components.CompactOutlinedInputField
import java.util.Locale

/**
 * Fills the caller's `ColumnScope` with a padded inner column, so the `weight` modifiers below
 * resolve against the inner rows rather than the caller's column.
 */
@Composable
internal fun ColumnScope.MeasurementCalibrationPageColumnContent(
    accent: Color,
    language: String,
    showThresholdHelp: MutableState<Boolean>,
    connected: Boolean,
    data: State<BluetoothSolarData?>,
    thresholdInput: MutableState<String>,
    bluetoothViewModel: BluetoothViewModel,
    pending: MutableState<PendingCalibrationOperation?>,
    errorMessage: MutableState<String?>,
) {
    androidx.compose.foundation.layout.Column(
        modifier = androidx.compose.ui.Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(10.dp),
        horizontalAlignment = androidx.compose.ui.Alignment.Start,
    ) {
        androidx.compose.foundation.layout.Row(
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(10.dp),
        ) {
            androidx.compose.material3.Icon(
                imageVector = androidx.compose.material.icons.Icons.Default.Tune,
                contentDescription = null,
                tint = accent,
            )
            // `weight(1f)` makes the title take all the width the icon and help button leave,
            // which pushes the help button to the row's end.
            androidx.compose.material3.Text(
                text = calibrationText(language, "currentZeroThresholdTitle"),
                modifier = androidx.compose.ui.Modifier.weight(1f),
                fontSize = 17.sp,
                fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
            )
            // Each tap flips the shared flag, so the hint below appears or disappears on the next
            // recomposition.
            androidx.compose.material3.IconButton(
                onClick = {
                    showThresholdHelp.value = !showThresholdHelp.value
                },
            ) {
                HelpIcon(accent = accent)
            }
        }
        androidx.compose.material3.Surface(
            shape = androidx.compose.foundation.shape.RoundedCornerShape(20.dp),
            color = Color(0xFFE0F2F1),
        ) {
            // Reading `data.value` here ties this pill to recomposition whenever new device data
            // arrives.
            DeviceStatePill(
                connected = connected,
                language = language,
                data = data.value,
            )
        }
        // The hint is shown only while the help toggle is on.
        if (showThresholdHelp.value) {
            androidx.compose.material3.Text(
                text = calibrationText(language, "currentZeroThresholdHint"),
                color = Color(0xFF66706E),
                fontSize = 13.sp,
                lineHeight = 20.sp,
            )
        }
        // Keeps only digits, then at most three of them. For example, "12a34" becomes "123" and
        // "-5" becomes "5", so up to 999 can be typed. The 0 to 200 range is enforced only when
        // applying.
        CompactOutlinedInputField(
            value = thresholdInput.value,
            onValueChange = { input ->
                thresholdInput.value = input.filter(Char::isDigit).take(3)
            },
            modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
            label = { androidx.compose.material3.Text("0-200") },
            suffix = { androidx.compose.material3.Text("mA") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        androidx.compose.foundation.layout.Row(
            modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(10.dp),
            verticalAlignment = androidx.compose.ui.Alignment.Top,
        ) {
            // Sends the read command straight to the view model. This path passes no operation
            // kind and does not set `pending` here.
            androidx.compose.material3.OutlinedButton(
                onClick = { bluetoothViewModel.sendCommand("\$CFG,GET_CURRENT_THR") },
                modifier = androidx.compose.ui.Modifier.weight(1f),
                enabled = connected && pending.value == null,
            ) {
                androidx.compose.material3.Text(calibrationText(language, "getCurrentZeroThreshold"))
            }
            androidx.compose.material3.Button(
                onClick = {
                    sendThresholdCommand(
                        thresholdInput = thresholdInput,
                        language = language,
                        pending = pending,
                        errorMessage = errorMessage,
                        bluetoothViewModel = bluetoothViewModel,
                    )
                },
                modifier = androidx.compose.ui.Modifier.weight(1f),
                enabled = connected && pending.value == null,
            ) {
                // The working text appears only when the pending operation is `Threshold`. Another
                // pending operation still disables the button but keeps its normal label.
                androidx.compose.material3.Text(
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                    text = measurementConfigPendingLabel(
                        isPending = pending.value == PendingCalibrationOperation.Threshold,
                        language = language,
                        text = "applyCurrentZeroThreshold",
                    ),
                )
            }
        }
    }
}

/**
 * Checks the typed value and sends the set command. For example, 150 becomes "0.150" and 5 becomes
 * "0.005". `Locale.US` keeps a dot as the decimal separator whatever the device locale is.
 */
private fun sendThresholdCommand(
    thresholdInput: MutableState<String>,
    language: String,
    pending: MutableState<PendingCalibrationOperation?>,
    errorMessage: MutableState<String?>,
    bluetoothViewModel: BluetoothViewModel,
) {
    // Empty or unparsable input maps to -1, which falls outside the range. Three digits at most
    // cannot overflow `Int`.
    val value = thresholdInput.value.toIntOrNull() ?: -1
    // Both ends are accepted, so 0 and 200 go through and 201 fails.
    if (value !in 0..200) {
        failCalibration(
            message = calibrationText(language, "thresholdRangeInvalid"),
            pending = pending,
            errorMessage = errorMessage,
            language = language,
        )
        // Returning here ensures no command is sent after a range failure.
        return
    }
    // The entered value is divided by 1000 and sent with three decimals.
    sendCalibrationCommand(
        pending = pending,
        bluetoothViewModel = bluetoothViewModel,
        operation = MeasurementConfigOperation.THRESHOLD,
        command = "\$CFG,SET_CURRENT_THR:${String.format(Locale.US, "%.3f", value / 1000f)}",
    )
}

/**
 * Marks the help toggle. A null content description gives it no spoken label of its own.
 */
@Composable
private fun HelpIcon(accent: Color) {
    androidx.compose.material3.Icon(
        imageVector = androidx.compose.material.icons.Icons.Default.Info,
        contentDescription = null,
        tint = accent,
    )
}

/**
 * Tells whether the device is connected and, while it is, the threshold it reports.
 */
@Composable
private fun DeviceStatePill(connected: Boolean, language: String, data: BluetoothSolarData?) {
    val state = calibrationText(language, if (connected) "connected" else "deviceDisconnected")
    // `takeIf` drops the data while disconnected, so the pill then shows only the state text and
    // never a threshold from earlier data.
    val threshold = data?.takeIf { connected }?.currentDisplayThresholdMilliAmps
    androidx.compose.material3.Text(
        text = if (threshold != null) "$state · $threshold mA" else state,
        modifier = androidx.compose.ui.Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        fontSize = 12.sp,
        color = Color(0xFF00695C),
    )
}

/**
 * The button text, or the working text while the button's own operation waits for its result.
 */
internal fun measurementConfigPendingLabel(isPending: Boolean, language: String, text: String): String =
    calibrationText(language, if (isPending) "calibrationWorking" else text)

/**
 * Passes its arguments on to `fail` in that function's parameter order.
 */
private fun failCalibration(
    message: String,
    pending: MutableState<PendingCalibrationOperation?>,
    errorMessage: MutableState<String?>,
    language: String,
) = fail(pending, language, errorMessage, message)

/**
 * Passes its arguments on to `send`, naming `command` explicitly.
 */
private fun sendCalibrationCommand(
    pending: MutableState<PendingCalibrationOperation?>,
    bluetoothViewModel: BluetoothViewModel,
    operation: MeasurementConfigOperation,
    command: String,
) = send(bluetoothViewModel, pending, operation, command = command)
