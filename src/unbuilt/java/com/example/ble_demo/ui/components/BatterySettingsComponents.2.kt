/*
 * Renders the battery configuration card of the settings screen from a BatteryData snapshot and
 * reports every edit back through onBatteryDataChange instead of holding its own copy of the data.
 * Control picks one of three layouts: an offline preview, a status-only card while the
 * configuration is loading or unreadable and nothing displayable exists yet, or the full card. In
 * the full card, chip and dropdown picks rebuild the configuration through buildPresetConfigForUi,
 * passing the old config along, and the whole updated BatteryData goes to the caller. Two integer
 * tokens from the caller let it open the type dropdown and forward a focus request to the
 * parameter section from outside.
 */
package com.example.ble_demo.ui.components

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.model.BatteryConfigState
import com.example.ble_demo.model.BatteryData
import com.example.ble_demo.model.BatteryType
import com.example.ble_demo.model.SystemVoltage
import com.example.ble_demo.utils.BatteryConfigPresets

import java.util.Locale

// Battery settings card: works out the configuration state, the voltage
// display and the status message, then lays out the status banner, voltage
// chips, composition row, battery type dropdown and battery parameters.
@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun BatterySettings(
    batteryData: BatteryData,
    bluetoothData: BluetoothSolarData,
    offline: Boolean,
    supportedVoltagesForUi: List<SystemVoltage>,
    batteryTypeDropdownExpandRequestToken: Int,
    batteryChargeTargetFocusRequestToken: Int = 0,
    onBatteryTypeDropdownExpandConsumed: () -> Unit,
    onBatteryDataChange: (BatteryData) -> Unit,
    onSendCommand: (String) -> Unit,
    language: String,
    onExtraAction: () -> Unit = {},
    onSecondaryAction: () -> Unit = {}
) {
    // A configuration counts as displayable once a revision above zero exists or the user has
    // picked a setup type. For example, LOADING at revision 0 with no pick gives the status-only
    // card, while LOADING at revision 3 gives the full card with a banner.
    val hasDisplayableConfig = batteryData.configRevision > 0L || batteryData.setupTypeSelected
    // Maps the state to a string resource key for the banner, where null means no banner. LOADING
    // and ERROR always yield a key, and the status-only branch below relies on that.
    val configStatusMessage = when (batteryData.configState) {
        BatteryConfigState.LOADING -> "batteryConfigLoading"
        BatteryConfigState.WRITING -> "batteryConfigWriting"
        BatteryConfigState.COMMITTED_UNVERIFIED -> "batteryConfigCommittedUnverified"
        BatteryConfigState.ERROR -> "batteryConfigReadError"
        BatteryConfigState.READY -> null
        // Once a setup type has been chosen the setup prompt is dropped, so SETUP_REQUIRED shows a
        // banner only before the first pick.
        BatteryConfigState.SETUP_REQUIRED -> {
            if (batteryData.setupTypeSelected) null else "batteryConfigSetupRequired"
        }
    }
    // The policy decides which chip reads as selected, whether the chips are enabled and which
    // recognition text appears under the voltage title.
    val voltageDisplayPolicy = resolveBatteryVoltageDisplayPolicy(batteryData)

    // Keyed on revision and state, so the log line is written once per change and not on every
    // recomposition. It runs before the offline check, so it also logs while offline.
    LaunchedEffect(batteryData.configRevision, batteryData.configState) {
        Log.d(
            "BatterySettings",
            "配置状态=${batteryData.configState}, revision=${batteryData.configRevision}, type=${if (hasDisplayableConfig) batteryData.type else "UNCONFIGURED"}"
        )
    }

    // Offline mode skips every control and returns before any editable layout is built.
    if (offline) {
        OfflineBatteryParametersPreview(language)
        return
    }

    // Status-only path: with nothing displayable there is no config to edit, so only the message
    // is drawn.
    if ((batteryData.configState == BatteryConfigState.LOADING ||
                batteryData.configState == BatteryConfigState.ERROR) &&
        !hasDisplayableConfig
    ) {
        SettingsCard {
            // The non-null assertion holds because this branch is reached only in LOADING or
            // ERROR, and both of those map to a key.
            Text(
                text = StringResources.getString(configStatusMessage!!, language),
                color = when (batteryData.configState) {
                    BatteryConfigState.ERROR -> Color(0xFFD32F2F)
                    BatteryConfigState.COMMITTED_UNVERIFIED -> Color(0xFFE65100)
                    else -> Color(0xFF1565C0)
                },
                fontSize = 14.sp,
                modifier = Modifier.fillMaxWidth().padding(12.dp)
            )
        }
        return
    }

    SettingsCard {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            if (configStatusMessage != null) {
                // The banner background follows the state: an error tint, a separate tint for
                // committed-but-unverified writes, and a neutral tint for loading, writing and
                // setup prompts.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    color = when (batteryData.configState) {
                        BatteryConfigState.ERROR -> Color(0xFFFFEBEE)
                        BatteryConfigState.COMMITTED_UNVERIFIED -> Color(0xFFFFF3E0)
                        else -> Color(0xFFE3F2FD)
                    }
                ) {
                    Text(
                        text = StringResources.getString(configStatusMessage, language),
                        color = Color(0xFF37474F),
                        fontSize = 13.sp,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp)
                    )
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // The title column takes the leftover width through weight, so the chip row keeps
                // its natural size at the right edge.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top
                ) {
                    Text(
                        text = StringResources.getString("systemVoltage", language),
                        color = Color(0xFF333333),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // Each recognition case maps to one line of text. Resolved cases append a
                    // fixed 12V or 24V to the localized label, and UNIDENTIFIED appends a
                    // localized word instead of a number.
                    val voltageRecognitionText = when (voltageDisplayPolicy.recognition) {
                        BatteryVoltageRecognitionDisplay.PENDING_CONFIGURATION ->
                            StringResources.getString("systemVoltageDetectedAfterWrite", language)
                        BatteryVoltageRecognitionDisplay.DETECTING ->
                            StringResources.getString("systemVoltageDetecting", language)
                        BatteryVoltageRecognitionDisplay.RESOLVED_12V ->
                            "${StringResources.getString("detectedVoltage", language)}: 12V"
                        BatteryVoltageRecognitionDisplay.RESOLVED_24V ->
                            "${StringResources.getString("detectedVoltage", language)}: 24V"
                        BatteryVoltageRecognitionDisplay.UNIDENTIFIED ->
                            "${StringResources.getString("detectedVoltage", language)}: ${StringResources.getString("systemVoltageUnidentified", language)}"
                    }
                    Text(
                        text = voltageRecognitionText,
                        color = Color(0xFF666666),
                        fontSize = 12.sp,
                        modifier = Modifier.padding(top = 2.dp)
                    )
                }

                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // One chip is drawn per voltage the caller allows, and selection comes from
                    // the display policy rather than directly from batteryData.systemVoltage. A
                    // click keeps the current battery type and rebuilds the preset config for the
                    // new voltage from the previous config.
                    supportedVoltagesForUi.forEach { voltage ->
                        FilterChip(
                            selected = voltageDisplayPolicy.selectedVoltage == voltage,
                            onClick = {
                                onBatteryDataChange(
                                    batteryData.copy(
                                        systemVoltage = voltage,
                                        config = buildPresetConfigForUi(
                                            bluetoothData = bluetoothData,
                                            batteryType = batteryData.type,
                                            systemVoltage = voltage,
                                            previousConfig = batteryData.config
                                        )
                                    )
                                )
                            },
                            enabled = voltageDisplayPolicy.controlsEnabled,
                            label = { Text(voltageChipLabel(voltage, language), maxLines = 2, overflow = TextOverflow.Ellipsis) },
                            colors = FilterChipDefaults.filterChipColors(
                                selectedContainerColor = Color(0xFF1976D2).copy(alpha = 0.2f),
                                selectedLabelColor = Color(0xFF1976D2)
                            )
                        )
                    }
                }
            }

            HorizontalDivider(color = Color(0xFFE0E0E0))

            // The composition row appears only when a voltage for it can be resolved. Otherwise
            // the row and its divider are both left out.
            val batteryCompositionVoltage = resolveBatteryCompositionVoltage(batteryData)
            if (batteryCompositionVoltage != null) {
                val seriesDisplay = BatteryConfigPresets.seriesCountForDisplay(batteryCompositionVoltage)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = StringResources.getString("batteryCurrentComposition", language),
                        color = Color(0xFF333333),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier
                            .weight(1f)
                            .padding(end = 12.dp)
                    )
                    // Locale.US keeps the formatted count in ASCII digits whatever the device
                    // locale, and the localized template supplies the surrounding words.
                    val cellsLabel = String.format(
                        Locale.US,
                        StringResources.getString("batteryLeadAcidCells", language),
                        seriesDisplay
                    )
                    // Drops a leading V from the enum name and appends one, so an entry named V24
                    // reads 24V before the cell count.
                    Text(
                        text = "${batteryCompositionVoltage.name.removePrefix("V")}V · $cellsLabel",
                        color = Color(0xFF555555),
                        fontSize = 14.sp
                    )
                }
                HorizontalDivider(color = Color(0xFFE0E0E0))
            }

            // Remembered inside the full card, so the menu starts closed again whenever the card
            // is left for the offline or status-only branch.
            var expanded by remember { mutableStateOf(false) }
            // Runs each time the caller changes the token, and a value of zero, the default
            // starting point, opens nothing. Opening calls the consumed callback so the caller can
            // clear its request. Sending the same value again does not restart the effect.
            LaunchedEffect(batteryTypeDropdownExpandRequestToken) {
                if (batteryTypeDropdownExpandRequestToken > 0) {
                    expanded = true
                    onBatteryTypeDropdownExpandConsumed()
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = StringResources.getString("batteryType", language),
                    color = Color(0xFF333333),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // Taps on the box toggle the menu, while the field's own clickable only ever opens
                // it.
                ExposedDropdownMenuBox(
                    expanded = expanded,
                    onExpandedChange = { expanded = !expanded },
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 16.dp)
                ) {
                    // LEAD_ACID is left out of the menu choices. The field shows the current type
                    // unless that type is LEAD_ACID, then falls back to the config's lithium
                    // variant, then to the first remaining entry.
                    val editableBatteryType = BatteryType.entries.filter { it != BatteryType.LEAD_ACID }
                    val selectedEditableBatteryType = batteryData.type.takeUnless { it == BatteryType.LEAD_ACID }
                        ?: batteryData.config.lithiumVariant
                        ?: editableBatteryType.first()
                    OutlinedTextField(
                        value = StringResources.getBatteryTypeDisplayName(selectedEditableBatteryType, language),
                        onValueChange = { },
                        readOnly = true,
                        trailingIcon = {
                            Icon(
                                imageVector = Icons.Default.KeyboardArrowDown,
                                contentDescription = StringResources.getString("open", language)
                            )
                        },
                        enabled = true,
                        modifier = Modifier
                            .fillMaxWidth()
                            .menuAnchor(MenuAnchorType.PrimaryNotEditable, enabled = true)
                            .padding(bottom = 4.dp)
                            .clickable {
                                expanded = true
                            },
                        shape = RoundedCornerShape(8.dp),
                        colors = TextFieldDefaults.colors(
                            focusedContainerColor = Color(0xFFE5E7EB),
                            unfocusedContainerColor = Color(0xFFE5E7EB),
                            unfocusedIndicatorColor = Color(0xFF42A5F5)
                        ),
                        singleLine = true
                    )
                    // Dismissing by tapping outside closes the menu without changing any data.
                    ExposedDropdownMenu(
                        expanded = expanded,
                        onDismissRequest = { expanded = false },
                        modifier = Modifier
                            .background(Color(0xFFFFFFFF))
                    ) {
                        // A pick rebuilds the preset config at the current system voltage with the
                        // FIXED_13_8 float strategy, carrying the previous config, then closes the
                        // menu.
                        editableBatteryType.forEach { type ->
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        text = StringResources.getBatteryTypeDisplayName(type, language),
                                        color = Color(0xFF37474F),
                                        fontSize = 14.sp,
                                        maxLines = 1
                                    )
                                },
                                onClick = {
                                    onBatteryDataChange(
                                        batteryData.copy(
                                            type = BatteryType.LEAD_ACID,
                                            config = buildPresetConfigForUi(
                                                bluetoothData = bluetoothData,
                                                batteryType = BatteryType.LEAD_ACID,
                                                systemVoltage = batteryData.systemVoltage,
                                                previousConfig = batteryData.config,
                                                floatVoltageStrategy = com.example.ble_demo.model.FloatVoltageStrategy.FIXED_13_8
                                            )
                                        )
                                    )
                                    expanded = false
                                }
                            )
                        }
                    }
                }
            }

            HorizontalDivider(color = Color(0xFFE0E0E0))

            // Parameters are hidden only while setup is required and no type has been picked yet.
            if (batteryData.configState != BatteryConfigState.SETUP_REQUIRED ||
                batteryData.setupTypeSelected
            ) {
                // Edits from the section replace just the config on the current BatteryData. Focus
                // events are ignored here, and the caller's focus token is passed straight
                // through.
                BatteryParametersSection(
                    type = batteryData.type,
                    config = batteryData.config,
                    activeSystemVoltage = batteryData.activeSystemVoltage,
                    onConfigChange = { newConfig ->
                        onBatteryDataChange(batteryData.copy(config = newConfig))
                    },
                    onFieldFocus = { _ -> },
                    focusRequestToken = batteryChargeTargetFocusRequestToken,
                    language = language,
                    enabled = false
                )
            }

            // This closing divider is drawn even when the parameter section above is hidden.
            HorizontalDivider(color = Color(0xFFE0E0E0))

        }
    }

}
