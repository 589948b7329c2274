/*
 * Draws the current-zero threshold card for measurement calibration and turns what the user types
 * into configuration commands sent through the BluetoothViewModel. The caller owns all the state:
 * the help toggle, the threshold text, the pending operation and the error message. This class
 * only reads or writes those states. The save button goes through applyThreshold, which checks the
 * text before it formats and sends a command. The read button sends a fixed request directly.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ble_demo.BluetoothViewModel
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.ble.MeasurementConfigOperation
import com.example.ble_demo.ui.components.CompactOutlinedInputField

/**
 * Takes the caller's states as constructor parameters so Content and applyThreshold share them
 * without passing them on each call. Because connected is a plain Boolean, a new connection status
 * only takes effect in a new instance.
 */
private class MeasurementCalibrationPageContent(
    private val accent: Color,
    private val language: String,
    private val showThresholdHelp: MutableState<Boolean>,
    private val connected: Boolean,
    private val solarData: State<BluetoothSolarData>,
    private val thresholdInput: MutableState<String>,
    private val bluetoothViewModel: BluetoothViewModel,
    private val pending: MutableState<PendingCalibrationOperation?>,
    private val errorMessage: MutableState<String>
) {
    /**
     * Written as a ColumnScope extension, so it can only be called inside a parent Column.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Icon(imageVector = Icons.Default.Tune, contentDescription = null, tint = accent)
                Text(text = text(language, "currentZeroThresholdTitle"), modifier = Modifier.weight(1f), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                // Flips the shared showThresholdHelp state, which decides whether the extra hint
                // below is shown.
                IconButton(onClick = { showThresholdHelp.value = !showThresholdHelp.value }) {
                    Icon(imageVector = Icons.Default.Tune, contentDescription = null, tint = accent)
                }
            }
            Surface(shape = RoundedCornerShape(20.dp), color = Color(0xFFE0F2F1)) {
                Text(text(language, "currentZeroThresholdHelp"), modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp), fontSize = 12.sp, color = Color(0xFF8C5A00))
            }
            if (showThresholdHelp.value) {
                Text(text(language, "currentZeroThresholdHint"), color = Color(0xFF66706E), fontSize = 13.sp, lineHeight = 20.sp)
            }
            // The filter keeps at most three digits, so values up to 999 can be typed. The 0 to
            // 200 range is only checked in applyThreshold when saving.
            CompactOutlinedInputField(
                value = thresholdInput.value,
                // Digits only, at most three of them
                onValueChange = { thresholdInput.value = it.filter { ch -> ch.isDigit() }.take(3) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("0 - 200") },
                suffix = { Text("mA") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
            )
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Both buttons are disabled while disconnected or while pending is not null, so a
                // new command can't start until pending goes back to null.
                OutlinedButton(onClick = { bluetoothViewModel.sendCommand("\$CFG,GET_CURRENT_THR") }, modifier = Modifier.weight(1f), enabled = connected && pending.value == null) {
                    Text(text(language, "getCurrentThreshold"))
                }
                Button(onClick = { applyThreshold(bluetoothViewModel, thresholdInput.value, language) }, modifier = Modifier.weight(1f), enabled = connected && pending.value == null) {
                    Text(text(language, "saveThreshold"))
                }
            }
        }
    }

    /**
     * Sends nothing for invalid text: it calls fail with the localized range message and returns.
     * Valid values go to send, tagged as a THRESHOLD operation.
     */
    private fun applyThreshold(bluetoothViewModel: BluetoothViewModel, input: String, language: String) {
        val value = input.toIntOrNull()
        // Empty input gives null here, so it takes the same failure path as 250.
        if (value == null || value !in 0..200) {
            fail(pending, language, errorMessage, text(language, "thresholdRangeInvalid"))
            return
        }
        // The entered value is divided by 1000 and sent with three decimals
        val message = "\$CFG,SET_CURRENT_THR:${String.format(java.util.Locale.US, "%.3f", value / 1000f)}"
        // For example, input 150 becomes 0.150 and the command reads $CFG,SET_CURRENT_THR:0.150.
        // Locale.US keeps a dot as the decimal separator whatever the device locale is.
        send(bluetoothViewModel, pending, MeasurementConfigOperation.THRESHOLD, command = message)
    }
}

private fun text(language: String, key: String): String = calibrationText(language, key)

/**
 * Ends the pending operation with the message, followed by the notice that the device's
 * configuration is unchanged.
 */
internal fun fail(
    pending: MutableState<PendingCalibrationOperation?>,
    language: String,
    errorMessage: MutableState<in String>,
    message: String
) {
    pending.value = null
    errorMessage.value = message + "\n\n" + calibrationText(language, "originalConfigUnchanged")
}

/**
 * Records the pending operation before the command goes out, so a fast reply can be matched.
 */
internal fun send(
    bluetoothViewModel: BluetoothViewModel,
    pending: MutableState<PendingCalibrationOperation?>,
    operation: MeasurementConfigOperation,
    channel: String = "",
    command: String
) {
    pending.value = PendingCalibrationOperation(operation, channel)
    bluetoothViewModel.sendCommand(command)
}
