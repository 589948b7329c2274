/*
 * Renders a calibration card for measurement channels. It shows a header with a help toggle, one
 * tile per channel for choosing the active one, the selected channel's reading and gain, a
 * reference input, and apply and reset buttons. Every piece of mutable UI state arrives as a
 * MutableState holder from the creator, so writes made here are seen by whoever shares those
 * holders. Apply only validates the reference and raises a confirmation flag; nothing is sent at
 * that point. Reset sends its command straight away through send, and both buttons stay disabled
 * while an operation is pending or the device is disconnected.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ble_demo.BluetoothViewModel
import com.example.ble_demo.ble.MeasurementConfigOperation
import com.example.ble_demo.ui.components.CompactOutlinedInputField

import java.util.Locale

/**
 * The selected channel is passed in separately from selectedCode, so tapping a tile updates only
 * selectedCode and leaves this instance's `selected` as it was constructed.
 */
internal class CalibrationColumnContent(
    val channels: List<CalibrationChannel>,
    val referenceInput: MutableState<String>,
    val accent: Color,
    val language: String,
    val showCalibrationHelp: MutableState<Boolean>,
    val connected: Boolean,
    val selectedCode: MutableState<String>,
    val selected: CalibrationChannel,
    val bluetoothViewModel: BluetoothViewModel,
    val pending: MutableState<PendingCalibrationOperation?>,
    val errorMessage: MutableState<String?>,
    val pendingReference: MutableState<String?>,
    val showConfirmation: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(elevatedCard: ColumnScope) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Straighten, null, tint = accent)
                Text(
                    calibrationText(language, "measurementCalibration"),
                    Modifier
                        .weight(1f)
                        .padding(start = 10.dp),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // Flips the flag that controls whether the hint text below is shown, so each tap
                // alternately shows and hides it.
                IconButton(onClick = { showCalibrationHelp.value = !showCalibrationHelp.value }) {
                    HelpButtonIcon(accent)
                }
            }
            if (showCalibrationHelp.value) {
                Text(
                    calibrationText(language, "measurementCalibrationHint"),
                    color = Color(0xFF66706E),
                    fontSize = 13.sp,
                    lineHeight = 20.sp,
                )
            }
            // A tile is highlighted when its code equals selectedCode, so at most one tile is
            // marked when channel codes are unique. Tapping a tile writes its code back into the
            // shared state.
            channels.forEach { channel ->
                ChannelTile(
                    Modifier.fillMaxWidth(),
                    channel,
                    calibrationText(language, channel.nameKey),
                    connected,
                    channel.code == selectedCode.value,
                    accent,
                ) {
                    selectedCode.value = channel.code
                }
            }
            HorizontalDivider(color = Color(0xFFE5ECEB))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Straighten, null, tint = accent)
                Spacer(Modifier.width(10.dp))
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(
                        "${selected.code} · ${calibrationText(language, selected.nameKey)}",
                        fontSize = 19.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        "${calibrationText(language, "currentEffectiveValue")} ${
                            calibrationReading(
                                selected.value,
                                selected.unit,
                                connected,
                            )
                        }",
                        color = Color(0xFF66706E),
                    )
                    Text(
                        "${calibrationText(language, "calibrationCoefficient")} ${gainText()}",
                        color = Color(0xFF66706E),
                    )
                }
            }
            // Only digits and '.' survive, capped at 10 characters. For example, "12,5V" becomes
            // "125". "1.2.3" passes this filter, but toFloatOrNull rejects it later, so
            // applyReference reports it as invalid.
            CompactOutlinedInputField(
                value = referenceInput.value,
                onValueChange = { referenceInput.value = it.filter { c -> c.isDigit() || c == '.' }.take(10) },
                modifier = Modifier.fillMaxWidth(),
                leadingIcon = { ReferenceLeadingIcon(language) },
                trailingIcon = { ReferenceTrailingIcon(selected) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            )
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both buttons share this guard, so a second operation can't start while `pending`
                // holds one, and nothing can start while disconnected.
                Button(
                    onClick = { applyReference(selected, referenceInput, language, pending, errorMessage, pendingReference, showConfirmation) },
                    modifier = Modifier.weight(1f),
                    enabled = connected && pending.value == null,
                ) { ApplyButtonLabel(pending, language) }
                // The command embeds the selected channel's code. The dollar sign is escaped so it
                // appears literally instead of starting a string template.
                OutlinedButton(
                    onClick = { send(bluetoothViewModel, pending, MeasurementConfigOperation.RESET, selected.code, "\$CFG,RESET_MEAS_CAL:CH=${selected.code}") },
                    modifier = Modifier.weight(1f),
                    enabled = connected && pending.value == null,
                ) { ResetButtonLabel(pending, language) }
            }
        }
    }

    /**
     * Locale.US keeps '.' as the decimal separator on every device, so 1.0234 renders as
     * "1.023400". A dash replaces the number when disconnected or when the gain is NaN or
     * infinite.
     */
    private fun gainText() =
        if (!connected || selected.gain.isNaN() || selected.gain.isInfinite()) "—" else String.format(Locale.US, "%.6f", selected.gain)

    /**
     * The parameters carry the same names as the class fields and receive those same fields from
     * invoke, so inside this method they refer to the same state holders.
     */
    private fun applyReference(
        selected: CalibrationChannel,
        referenceInput: MutableState<String>,
        language: String,
        pending: MutableState<PendingCalibrationOperation?>,
        errorMessage: MutableState<String?>,
        pendingReference: MutableState<String?>,
        showConfirmation: MutableState<Boolean>,
    ) {
        // Empty or malformed text such as "." or "1.2.3" parses to null, which counts as invalid
        // below.
        val value = referenceInput.value.toFloatOrNull()
        // Voltage references must be at least 5, current references at least 0.5
        val valid = value != null && value >= if (selected.unit == "V") 5f else 0.5f
        if (!valid) {
            // The error text depends on the channel's unit: voltage channels get the voltage
            // message and all other channels get the current message.
            fail(
                pending,
                language,
                errorMessage,
                calibrationText(language, if (selected.unit == "V") "calibrationInvalidVoltage" else "calibrationInvalidCurrent"),
            )
        } else {
            // The raw typed text is stored rather than the parsed float, so the confirmation step
            // receives exactly what the user entered, e.g. "5.00" stays "5.00".
            pendingReference.value = referenceInput.value
            showConfirmation.value = true
        }
    }
}

@Composable
private fun HelpButtonIcon(accent: Color) {
    Icon(Icons.Default.Info, contentDescription = null, tint = accent)
}

@Composable
private fun ReferenceLeadingIcon(language: String) {
    Icon(Icons.Default.Straighten, contentDescription = calibrationText(language, "referenceValue"))
}

@Composable
private fun ReferenceTrailingIcon(selected: CalibrationChannel) {
    Text(selected.unit)
}

@Composable
private fun ApplyButtonLabel(pending: MutableState<PendingCalibrationOperation?>, language: String) {
    Text(measurementConfigPendingLabel(pending.value?.operation == MeasurementConfigOperation.CALIBRATE, language, "calibrateCurrentChannel"))
}

@Composable
private fun ResetButtonLabel(pending: MutableState<PendingCalibrationOperation?>, language: String) {
    Text(measurementConfigPendingLabel(pending.value?.operation == MeasurementConfigOperation.RESET, language, "restoreCurrentChannel"))
}
