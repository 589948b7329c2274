/*
 * Maps battery types to display names and drawables, and derives from a BatteryData snapshot what
 * the voltage section shows and whether a configuration write may start. Each public function
 * reads BatteryData on its own and keeps no state, so they can be called in any order.
 */
package com.example.ble_demo.ui.components

import androidx.annotation.DrawableRes
import com.example.ble_demo.R
import com.example.ble_demo.model.BatteryConfigState
import com.example.ble_demo.model.BatteryData
import com.example.ble_demo.model.BatteryType
import com.example.ble_demo.model.BatteryVoltageMode
import com.example.ble_demo.model.SystemVoltage
import java.util.Locale
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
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
import com.example.ble_demo.utils.BatteryConfigPresets
import com.example.ble_demo.model.BatteryConfig
import com.example.ble_demo.utils.FloatVoltagePresets
import com.example.ble_demo.utils.FloatVoltageStrategy
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import kotlin.math.abs
import kotlinx.coroutines.delay
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.runtime.MutableState
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.text.Regex
import kotlin.text.isBlank
import kotlin.text.toFloatOrNull
import com.example.ble_demo.model.BatteryVoltageClass
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.IconButton
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.ImeAction

// Battery settings helpers: display names, image resources, number formatting, and the
// rules that decide voltage display and whether configuration can be written.

fun getBatteryDisplayName(type: BatteryType, language: String = "zh"): String =
    localizedBatteryTypeName(type, language)

/**
 * The when has no else branch, so adding a BatteryType value fails compilation until it gets a
 * drawable here.
 */
@DrawableRes
fun getBatteryImageResource(type: BatteryType): Int = when (type) {
    BatteryType.SEALED -> R.drawable.battery_sla
    BatteryType.GEL -> R.drawable.battery_gel
    BatteryType.FLOODED -> R.drawable.battery_fla
    BatteryType.AGM -> R.drawable.battery_agm
}

/**
 * Only FLOODED returns true; SEALED, GEL and AGM all return false.
 */
private fun supportsEqualization(type: BatteryType): Boolean = type == BatteryType.FLOODED

/**
 * Locale.US keeps a dot as the separator on any device; for example, 12.46 becomes "12.5V".
 */
internal fun formatVoltageDisplay(value: Float): String = "%.1fV".format(Locale.US, value)

// Trailing zeros are only stripped from the fractional part.
private fun formatDecimalInput(value: Float, maxFractionDigits: Int): String =
    "%.${maxFractionDigits}f".format(Locale.US, value)
        .let { if ('.' in it) it.trimEnd('0').trimEnd('.') else it }

/**
 * Voltage info counts as present once the mode is set or a setup type was picked. Branch order
 * matters: UNSET wins even while loading, and a known active voltage beats the LOADING/WRITING
 * check. For example, mode set, active AUTO and state LOADING gives DETECTING.
 */
internal fun resolveBatteryVoltageDisplayPolicy(batteryData: BatteryData): BatteryVoltageDisplayPolicy {
    val hasVoltageInfo = batteryData.voltageMode != BatteryVoltageMode.UNSET || batteryData.setupTypeSelected
    val display = when {
        batteryData.voltageMode == BatteryVoltageMode.UNSET ->
            BatteryVoltageRecognitionDisplay.PENDING_CONFIGURATION
        batteryData.activeSystemVoltage == SystemVoltage.V12 ->
            BatteryVoltageRecognitionDisplay.RESOLVED_12V
        batteryData.activeSystemVoltage == SystemVoltage.V24 ->
            BatteryVoltageRecognitionDisplay.RESOLVED_24V
        batteryData.configState == BatteryConfigState.LOADING ||
            batteryData.configState == BatteryConfigState.WRITING ->
            BatteryVoltageRecognitionDisplay.DETECTING
        else ->
            BatteryVoltageRecognitionDisplay.UNIDENTIFIED
    }

    // The first argument is null unless hasVoltageInfo is true.
    return BatteryVoltageDisplayPolicy(
        batteryData.systemVoltage.takeIf { hasVoltageInfo },
        hasVoltageInfo,
        display
    )
}

fun resolveBatteryCompositionVoltage(batteryData: BatteryData): SystemVoltage? =
    when (batteryData.systemVoltage) {
        SystemVoltage.V12 -> SystemVoltage.V12
        SystemVoltage.V24 -> SystemVoltage.V24
        // A configured AUTO falls back to the active voltage, and gives null when that is AUTO
        // too.
        SystemVoltage.AUTO -> when (batteryData.activeSystemVoltage) {
            SystemVoltage.V12 -> SystemVoltage.V12
            SystemVoltage.V24 -> SystemVoltage.V24
            SystemVoltage.AUTO -> null
        }
    }

fun isBatteryConfigurationWriteEnabled(batteryData: BatteryData): Boolean =
    when (batteryData.configState) {
        BatteryConfigState.READY,
        BatteryConfigState.COMMITTED_UNVERIFIED -> true
        BatteryConfigState.SETUP_REQUIRED -> batteryData.setupTypeSelected
        // After an error, writing is allowed only when configRevision is above zero.
        BatteryConfigState.ERROR -> batteryData.configRevision > 0L
        BatteryConfigState.LOADING,
        BatteryConfigState.WRITING -> false
    }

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
                                            data = bluetoothData,
                                            type = batteryData.type,
                                            voltage = voltage,
                                            config = batteryData.config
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
                    // Every battery type is a menu choice, and the field shows the current type.
                    val editableBatteryType = BatteryType.entries
                    val selectedEditableBatteryType = batteryData.type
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
                        // A pick rebuilds the preset config for the picked type at the current system
                        // voltage with the float strategy inferred from the previous config, carrying
                        // the previous config, then closes the menu.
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
                                            type = type,
                                            config = buildPresetConfigForUi(
                                                data = bluetoothData,
                                                type = type,
                                                voltage = batteryData.systemVoltage,
                                                config = batteryData.config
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
                // Edits from the section replace just the config on the current BatteryData.
                // Commands from it are ignored here, and the caller's focus token is passed
                // straight through.
                BatteryParametersSection(
                    batteryType = batteryData.type,
                    batteryConfig = batteryData.config,
                    activeSystemVoltage = batteryData.activeSystemVoltage,
                    onConfigChange = { newConfig ->
                        onBatteryDataChange(batteryData.copy(config = newConfig))
                    },
                    onSendCommand = { _ -> },
                    batteryChargeTargetFocusRequestToken = batteryChargeTargetFocusRequestToken,
                    language = language,
                    readOnly = false
                )
            }

            // This closing divider is drawn even when the parameter section above is hidden.
            HorizontalDivider(color = Color(0xFFE0E0E0))

        }
    }

}

// Chip text for one system voltage: the fixed voltages read as 12V and 24V, AUTO as the localized
// auto-recognition word.
private fun voltageChipLabel(voltage: SystemVoltage, language: String): String = when (voltage) {
    SystemVoltage.AUTO -> StringResources.getString("autoRecognized", language)
    SystemVoltage.V12 -> "12V"
    SystemVoltage.V24 -> "24V"
}

/*
 * Builds battery charge settings from presets and shows a read-only offline preview of them.
 * Preset values come from BatteryConfigPresets, keyed by battery type, system voltage and
 * float-voltage strategy. When the voltage is AUTO, the preset is resolved against the voltage the
 * device reports and then marked AUTO again. The offline preview renders a fixed sealed 12 V
 * balanced configuration through the same parameter section used elsewhere, with its callbacks
 * doing nothing.
 */
// Picks the preset voltage from the active system voltage text reported by the device;
// anything that is not recognised as 24 V falls back to 12 V.
private fun getDetectedSystemVoltageForAuto(activeSystemVoltage: String): SystemVoltage {
    // The 24 check runs first, so text containing both "24" and "12" resolves to V24.
    if (activeSystemVoltage.contains("24")) {
        return SystemVoltage.V24
    }
    if (activeSystemVoltage.contains("12")) {
        return SystemVoltage.V12
    }
    return SystemVoltage.V12
}

/**
 * Returns preset values for the chosen type, voltage and strategy but keeps the caller's
 * precharge, max charge and termination currents. The strategy defaults to the one inferred from
 * the current config, or BALANCED when inference returns null.
 */
private fun buildPresetConfigForUi(
    data: BluetoothSolarData,
    type: BatteryType,
    voltage: SystemVoltage,
    config: BatteryConfig,
    strategy: FloatVoltageStrategy = FloatVoltagePresets.inferStrategy(config)
        ?: FloatVoltageStrategy.BALANCED
): BatteryConfig {
    // AUTO has no preset of its own, so presets are looked up at the detected voltage, and
    // systemVoltage is then set back to AUTO so the selection stays AUTO.
    return if (voltage == SystemVoltage.AUTO) {
        BatteryConfigPresets.getPresetConfig(
            type,
            getDetectedSystemVoltageForAuto(data.batteryActiveSystemVoltage),
            strategy
        ).copy(
            systemVoltage = SystemVoltage.AUTO,
            prechargeCurrentLimit = config.prechargeCurrentLimit,
            maxChargeCurrent = config.maxChargeCurrent,
            terminationCurrent = config.terminationCurrent,
        )
    } else {
        BatteryConfigPresets.getPresetConfig(type, voltage, strategy).copy(
            prechargeCurrentLimit = config.prechargeCurrentLimit,
            maxChargeCurrent = config.maxChargeCurrent,
            terminationCurrent = config.terminationCurrent,
        )
    }
}

/**
 * Always the same sealed, 12 V, balanced preset, with no device data involved.
 */
fun buildOfflineBatteryPreviewConfig(): BatteryConfig =
    BatteryConfigPresets.getPresetConfig(
        BatteryType.SEALED,
        SystemVoltage.V12,
        FloatVoltageStrategy.BALANCED
    )

@Composable
private fun OfflineBatteryParametersPreview(language: String) {
    // remember builds the preset once and reuses it across recompositions.
    val previewConfig = remember { buildOfflineBatteryPreviewConfig() }
    SettingsCard {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                color = Color(0xFFE3F2FD)
            ) {
                Text(
                    text = if (language == "en") "Offline preview" else "离线预览",
                    modifier = Modifier.padding(12.dp)
                )
            }
            BatteryTypeInfoCard(BatteryType.SEALED, language)
            HorizontalDivider(color = Color(0xFFE0E0E0))
            // Type and voltage here match those used to build previewConfig. Both callbacks are
            // empty, so edits in the preview change nothing.
            BatteryParametersSection(
                batteryType         = BatteryType.SEALED,
                batteryConfig       = previewConfig,
                activeSystemVoltage = SystemVoltage.V12,
                onConfigChange      = { },
                onSendCommand       = { },
                language            = language,
                readOnly            = true,
            )
            HorizontalDivider(color = Color(0xFFE0E0E0))
        }
    }
}

/*
 * Builds the shared look of the battery settings fields and a card that presents one battery type.
 * A private style object holds a fixed palette and turns it into outlined text field colors, so
 * every field state draws from the same scheme. BatteryTypeInfoCard stacks an inner card filled by
 * BatteryTypeInfoCardContent above a title and a description. Both texts are resolved for the
 * given language: the title through getBatteryDisplayName, the description through a key that
 * BatteryConfigPresets picks for the type and StringResources then looks up.
 */
/**
 * БЛОК СХЕМЫ: Переиспользуемые основные компоненты, диалоги и стили для полей настроек аккумулятора.
 */

// Стили текстовых полей настроек аккумулятора.
private object BatterySettingsFieldStyle {
    /**
     * Fixed palette constants read by outlinedFieldColors, so changing one here recolors every
     * state that uses it.
     */
    val CardBackground = Color(0xFFF8FBFC)
    val CardBorder = Color(0xFFE2EAED)
    val LabelColor = Color(0xFF1A2733)
    val ValueColor = Color(0xFF37474F)
    val HelperColor = Color(0xFF6E7E86)
    val ErrorColor = Color(0xFFD32F2F)
    val FocusedBorder = Color(0xFF0B7285)
    val FocusedContainer = Color(0xFFE3F1F5)
    val FocusedLabel = Color(0xFF0B7285)

    /**
     * Composable because OutlinedTextFieldDefaults.colors must run inside composition. In the
     * error state only the border, cursor, label and supporting text switch to ErrorColor, while
     * the typed value keeps ValueColor and stays readable. The container is white in every state.
     * Icons use LabelColor when focused and HelperColor otherwise.
     */
    @Composable
    fun outlinedFieldColors() = OutlinedTextFieldDefaults.colors(
        focusedTextColor = ValueColor,
        unfocusedTextColor = ValueColor,
        disabledTextColor = HelperColor,
        errorTextColor = ValueColor,
        focusedContainerColor = Color.White,
        unfocusedContainerColor = Color.White,
        disabledContainerColor = Color.White,
        errorContainerColor = Color.White,
        focusedBorderColor = FocusedBorder,
        unfocusedBorderColor = CardBorder,
        disabledBorderColor = CardBorder,
        errorBorderColor = ErrorColor,
        cursorColor = FocusedBorder,
        errorCursorColor = ErrorColor,
        focusedLabelColor = FocusedLabel,
        unfocusedLabelColor = LabelColor,
        disabledLabelColor = HelperColor,
        errorLabelColor = ErrorColor,
        focusedPrefixColor = ValueColor,
        unfocusedPrefixColor = ValueColor,
        focusedSuffixColor = ValueColor,
        unfocusedSuffixColor = ValueColor,
        focusedTrailingIconColor = LabelColor,
        unfocusedTrailingIconColor = HelperColor,
        focusedLeadingIconColor = LabelColor,
        unfocusedLeadingIconColor = HelperColor,
        focusedSupportingTextColor = HelperColor,
        unfocusedSupportingTextColor = HelperColor,
        errorSupportingTextColor = ErrorColor
    )
}

@Composable
private fun BatteryTypeInfoCard(
    batteryType: BatteryType,
    language: String
) {
    // One local background for both cards, so the inner card blends into the outer one instead of
    // showing a second tint.
    val cardBackground = Color(0xFFF7F7F5)
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = cardBackground),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        // 12dp of padding inside the outer card, with 10dp between the inner card and the text
        // column below it.
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Elevation 0 here leaves the outer card's 1dp shadow as the only one, so the nested
            // card reads as a flat section.
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = cardBackground),
                elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
            ) {
                BatteryTypeInfoCardContent(
                    batteryType = batteryType,
                    language = language
                )
            }
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = getBatteryDisplayName(batteryType, language),
                    color = Color(0xFF333333),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // The description is resolved in two steps. BatteryConfigPresets picks a resource
                // key for the type, and StringResources turns that key into text for the language.
                Text(
                    text = StringResources.getString(
                        BatteryConfigPresets.getBatteryTypeRecognitionDescriptionKey(batteryType),
                        language
                    ),
                    color = Color(0xFF666666),
                    fontSize = 12.sp
                )
            }
        }
    }
}

/**
 * The picture of the inner card: the drawable that getBatteryImageResource names for the type,
 * centred, with the type's display name as its description.
 */
@Composable
private fun BatteryTypeInfoCardContent(
    batteryType: BatteryType,
    language: String
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(getBatteryImageResource(batteryType)),
            contentDescription = getBatteryDisplayName(batteryType, language),
            modifier = Modifier.height(72.dp)
        )
    }
}

/*
 * Draws a picker for the battery's float-voltage strategy. It works out which preset the current
 * config matches, shows the three presets as a segmented row with a hint below, and can show a red
 * conflict warning. A click passes the config, the chosen option, the change callback and a setter
 * for the warning flag to onStrategyChosen. That warning flag is local state that resets whenever
 * the config's fastChargeVoltage changes.
 */
// Float voltage strategy selector: a segmented row of strategy choices, a hint
// for the inferred strategy and a warning when the chosen target conflicts.
@Composable
internal fun FloatVoltageStrategySelector(
    config: BatteryConfig,
    onConfigChange: (BatteryConfig) -> Unit,
    languageCode: String,
    enabled: Boolean = true
) {
    // The strategy is inferred again from the config on each recomposition. A null result leaves
    // every segment unhighlighted and picks the custom-value hint below.
    val strategy = FloatVoltagePresets.inferStrategy(config)
    // The order of this list sets the left-to-right order of the segments and decides which one is
    // last for the divider check.
    val options = listOf(
        FloatVoltageStrategy.LONGEVITY to "floatStrategyLongevity",
        FloatVoltageStrategy.BALANCED to "floatStrategyBalanced",
        FloatVoltageStrategy.HIGH_RESERVE to "floatStrategyHighReserve",
    )
    // The match covers every strategy value plus null. For example, a config that matches no
    // preset gives null, which maps to "floatStrategyCustomValue".
    val hintKey = when (strategy) {
        FloatVoltageStrategy.LONGEVITY -> "floatStrategyLongevityHint"
        FloatVoltageStrategy.BALANCED -> "floatStrategyBalancedHint"
        FloatVoltageStrategy.HIGH_RESERVE -> "floatStrategyHighReserveHint"
        null -> "floatStrategyCustomValue"
    }
    // Keying remember on fastChargeVoltage throws the state away when that voltage changes, so the
    // warning goes back to hidden. Other config changes keep its current value. It is only ever
    // set through the lambda handed to onStrategyChosen.
    var showTargetConflictHint by remember(config.fastChargeVoltage) { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = StringResources.getString("floatStrategy", languageCode),
                color = Color(0xFF333333),
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
            HelpTooltipIcon(
                helpText = StringResources.getString("floatStrategyHelp", languageCode),
                language = languageCode,
            )
        }

        // Clipping comes before the border and background, so the selected segment's tint is cut
        // to the rounded corners instead of poking past them.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(36.dp)
                .clip(RoundedCornerShape(10.dp))
                .border(1.dp, Color(0xFFD0D0D0), RoundedCornerShape(10.dp))
                .background(Color(0xFFF7F7F7), RoundedCornerShape(10.dp)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            options.forEachIndexed { index, (option, labelKey) ->
                val isSelected = strategy == option
                // With weight(1f), the three segments share equally the width left after the 1dp
                // dividers.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .background(if (isSelected) Color(0xFF1976D2).copy(alpha = 0.16f) else Color.Transparent)
                        .clickable(enabled = enabled) {
                            // Passing the setter lets the click handling raise or clear the
                            // conflict warning. When enabled is false, clickable ignores taps, so
                            // neither the config nor the warning can change.
                            onStrategyChosen(config, option, onConfigChange, { showTargetConflictHint = it })
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = StringResources.getString(labelKey, languageCode),
                        color = if (isSelected) Color(0xFF1976D2) else Color(0xFF333333),
                        fontSize = 11.sp,
                        fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                        textAlign = TextAlign.Center,
                        maxLines = 2,
                    )
                }

                // Dividers go only between segments. With three options, lastIndex is 2, so
                // indices 0 and 1 each get one divider and the last segment gets none.
                if (index < options.lastIndex) {
                    Box(
                        modifier = Modifier
                            .width(1.dp)
                            .fillMaxHeight()
                            .background(Color(0xFFD0D0D0))
                    )
                }
            }
        }

        // The hint follows the inferred strategy. It turns orange only for HIGH_RESERVE and is
        // grey otherwise, custom values included.
        Text(
            text = StringResources.getString(hintKey, languageCode),
            color = if (strategy == FloatVoltageStrategy.HIGH_RESERVE) Color(0xFFE65100) else Color(0xFF666666),
            fontSize = 11.sp,
            maxLines = 2,
        )
        // The warning stays hidden until a strategy click sets the flag. It also disappears once
        // fastChargeVoltage changes.
        if (showTargetConflictHint) {
            Text(
                text = StringResources.getString("floatStrategyTargetConflict", languageCode),
                color = Color(0xFFD32F2F),
                fontSize = 11.sp,
            )
        }
    }
}

/**
 * Applies the chosen strategy only when its float voltage stays below the fast charge voltage.
 * Otherwise the config is left as it is and the target conflict warning is raised; a compatible
 * choice clears the warning.
 */
private fun onStrategyChosen(
    config: BatteryConfig,
    option: FloatVoltageStrategy,
    onConfigChange: (BatteryConfig) -> Unit,
    setTargetConflict: (Boolean) -> Unit
) {
    val next = FloatVoltagePresets.applyStrategyIfCompatible(config, option)
    setTargetConflict(next == null)
    if (next != null) {
        onConfigChange(next)
    }
}

/*
 * Renders the battery parameter settings section from a BatteryConfig: a header with a "custom"
 * toggle, a charging-parameters card and an advanced-parameters card. The composable keeps no copy
 * of the config. Every edit leaves through onConfigChange as a new BatteryConfig, built either
 * with BatteryConfigPresets.applyChargeTarget or with copy and clamped values, so the display
 * changes only when the caller passes the updated config back in. The only local state is the
 * custom-edit flag, which resets when the battery type or system voltage changes, and a
 * bring-into-view requester fired by a positive focus token. readOnly swaps every editor for a
 * plain display row and disables the toggle and the float strategy selector.
 */
/**
 * Draws the whole section from its arguments on each recomposition.
 * batteryChargeTargetFocusRequestToken asks for the charge target row to be scrolled into view:
 * each new positive value triggers one scroll, and 0, the default, never scrolls. Because the
 * effect is keyed on the token's value, sending the same number twice does nothing, so a caller
 * must change the value to ask again.
 */
@Composable
@OptIn(ExperimentalFoundationApi::class)
fun BatteryParametersSection(
    batteryType: BatteryType,
    batteryConfig: BatteryConfig,
    activeSystemVoltage: SystemVoltage,
    onConfigChange: (BatteryConfig) -> Unit,
    onSendCommand: (String) -> Unit,
    batteryChargeTargetFocusRequestToken: Int = 0,
    language: String,
    readOnly: Boolean = false
) {
    // Two sizes shared by the toggle button: its minimum height and its horizontal content
    // padding.
    val batteryConfigRowContainerHeight = 32.dp
    val batteryConfigRowHorizontalPadding = 10.dp

    // Whether the user has switched the charge target into edit mode. It survives recomposition
    // through remember but is not part of the config, and the effect keyed on battery type and
    // system voltage clears it.
    var customByAdvancedEdit by remember { mutableStateOf(false) }
    val bringParametersIntoViewRequester = remember { BringIntoViewRequester() }
    // This result alone decides whether the three equalization rows in the advanced card are
    // drawn.
    val showEqualizationParameters = supportsEqualization(batteryType)
    // Can be null. When it is, the restore-preset callback below does nothing.
    val presetChargeTargetVoltage = BatteryConfigPresets.presetChargeTarget(batteryConfig, activeSystemVoltage)
    val minimumChargeTargetVoltage = BatteryConfigPresets.minimumChargeTarget(batteryConfig)

    // Treats the fast and full charge voltages as consistent when they differ by at most 0.005,
    // which absorbs float rounding. For example, 14.400 and 14.404 differ by 0.004, so the check
    // passes, while 14.40 and 14.41 differ by 0.01, so it fails.
    val hasValidChargeTarget = abs(batteryConfig.fastChargeVoltage - batteryConfig.fullChargeVoltage) <= 0.005f
    // True when the charge target differs from the preset, as judged by BatteryConfigPresets, or
    // when the fast and full voltages disagree. Either case marks the parameters as custom even
    // when the toggle is off.
    val hasAdvancedChargeTargetChanges =
        BatteryConfigPresets.hasAdjustedChargeTarget(batteryConfig, activeSystemVoltage) || !hasValidChargeTarget
    // Drives only the toggle's look. The editable flag given to the charge target row is
    // customByAdvancedEdit alone, so the button can look active while editing is off, for example
    // when a saved config already holds an adjusted target.
    val isCustomBatteryParams =
        customByAdvancedEdit || hasAdvancedChargeTargetChanges

    // When custom, the button is filled blue with white content. Otherwise it is white with dark
    // blue content. The border colour never changes, only its width, 2 dp when custom and 1 dp
    // otherwise.
    val customButtonContainerColor =
        if (isCustomBatteryParams) Color(0xFF1E88E5) else Color.White
    val customButtonContentColor =
        if (isCustomBatteryParams) Color.White else Color(0xFF1565C0)
    val customButtonBorderColor = Color(0xFF1565C0)

    // Runs on first composition and again whenever the battery type or the config's system voltage
    // changes, leaving edit mode so a newly chosen preset is not shown as editable. It is keyed on
    // batteryConfig.systemVoltage, not on activeSystemVoltage.
    LaunchedEffect(batteryType, batteryConfig.systemVoltage) {
        customByAdvancedEdit = false
    }

    // The effect restarts each time the token changes. A token of 0 or below is ignored. A change
    // that arrives during the 150 ms wait cancels the pending scroll and starts a new wait, so
    // only the latest request scrolls.
    LaunchedEffect(batteryChargeTargetFocusRequestToken) {
        if (batteryChargeTargetFocusRequestToken > 0) {
            delay(150)
            // Asks the scrollable parents to reveal the Box that holds the charge target row.
            bringParametersIntoViewRequester.bringIntoView()
        }
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // The label takes all the width left after the toggle, through weight(1f), so the toggle
        // keeps its natural size at the right edge.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            SettingsLabelText(
                text = StringResources.getString("batteryParamConfig", language),
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 8.dp),
                fontSize = 16.sp,
                minFontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                color = Color(0xFF333333)
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A click only flips the local edit flag and never changes the config. When
                // readOnly, the button is disabled, and its disabled colours match the non-custom
                // look.
                OutlinedButton(
                    onClick = { customByAdvancedEdit = !customByAdvancedEdit },
                    modifier = Modifier.heightIn(min = batteryConfigRowContainerHeight),
                    enabled = !readOnly,
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = customButtonContainerColor,
                        contentColor = customButtonContentColor,
                        disabledContainerColor = Color.White,
                        disabledContentColor = Color(0xFF1565C0)
                    ),
                    border = BorderStroke(
                        if (isCustomBatteryParams) 2.dp else 1.dp,
                        customButtonBorderColor
                    ),
                    contentPadding = PaddingValues(
                        horizontal = batteryConfigRowHorizontalPadding,
                        vertical = 4.dp
                    )
                ) {
                    // The check icon and its spacer are composed only in the custom state, so the
                    // button grows slightly wider when custom.
                    if (isCustomBatteryParams) {
                        Icon(
                            imageVector = Icons.Default.CheckCircle,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp)
                        )
                        Spacer(Modifier.width(4.dp))
                    }
                    Text(
                        text = StringResources.getString("custom", language),
                        fontSize = 12.sp,
                        fontWeight = if (isCustomBatteryParams) {
                            FontWeight.SemiBold
                        } else {
                            FontWeight.Normal
                        }
                    )
                }
            }
        }
        Column {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(
                            containerColor = Color(0xFFF8F9FA)
                        ),
                        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
                    ) {
                        Column(
                            modifier = Modifier.padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            Text(
                                text = StringResources.getString("chargingParams", language),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold,
                                color = Color(0xFF2196F3)
                            )
                            BatteryParameterRow(
                                label = StringResources.getString("nominalVoltageShort", language),
                                value = formatVoltageDisplay(batteryConfig.nominalVoltage),
                                hint = StringResources.getString("helpNominalVoltage", language),
                                language = language
                            )
                            // The requester sits on this Box rather than on one of the rows, so
                            // the scroll target exists in both read-only and editable modes.
                            Box(modifier = Modifier.bringIntoViewRequester(bringParametersIntoViewRequester)) {
                                if (readOnly) {
                                    BatteryParameterRow(
                                        label = StringResources.getString("paramFastVoltage", language),
                                        value = formatVoltageDisplay(batteryConfig.fastChargeVoltage),
                                        hint = StringResources.getString("helpFastVoltage", language),
                                        language = language
                                    )
                                } else {
                                    // The row can be edited only after the user toggles custom
                                    // mode. The adjusted badge is shown whenever the config already
                                    // differs from the preset, and the fast/full consistency flag
                                    // is passed along with it.
                                    ChargeTargetVoltageRow(
                                        config = batteryConfig,
                                        presetTarget = presetChargeTargetVoltage,
                                        minimumTarget = minimumChargeTargetVoltage,
                                        isAuto = customByAdvancedEdit,
                                        isAdjusted = hasAdvancedChargeTargetChanges,
                                        showFullOnly = hasValidChargeTarget,
                                        onTargetChange = remember(onConfigChange, batteryConfig) {
                                            { nextChargeTargetVoltage: Float ->
                                                onConfigChange(
                                                    BatteryConfigPresets.applyChargeTarget(
                                                        config = batteryConfig,
                                                        targetVoltage = nextChargeTargetVoltage
                                                    )
                                                )
                                            }
                                        },
                                        onRestorePreset = remember(presetChargeTargetVoltage, onConfigChange, batteryConfig) {
                                            {
                                                // A null preset turns the restore click into a
                                                // no-op. Otherwise the preset target is written back
                                                // through applyChargeTarget.
                                                presetChargeTargetVoltage?.let { preset ->
                                                    onConfigChange(
                                                        BatteryConfigPresets.applyChargeTarget(
                                                            config = batteryConfig,
                                                            targetVoltage = preset
                                                        )
                                                    )
                                                }
                                            }
                                        },
                                        language = language
                                    )
                                }
                            }
                            HorizontalDivider(
                                modifier = Modifier.padding(vertical = 4.dp),
                                thickness = 1.dp,
                                color = Color(0xFFE0E0E0)
                            )
                            // Receives onConfigChange unchanged. In readOnly mode it stays visible
                            // but disabled.
                            FloatVoltageStrategySelector(
                                config = batteryConfig,
                                onConfigChange = onConfigChange,
                                languageCode = language,
                                enabled = !readOnly
                            )
                            BatteryParameterRow(
                                label = StringResources.getString("paramFloatVoltage", language),
                                value = formatVoltageDisplay(batteryConfig.floatChargeVoltage),
                                hint = StringResources.getString("helpFloatVoltage", language),
                                language = language
                            )
                            HorizontalDivider(
                                modifier = Modifier.padding(vertical = 4.dp),
                                thickness = 1.dp,
                                color = Color(0xFFE0E0E0)
                            )
                            // The absorption duration is shown as a raw number followed by the
                            // localized word for minutes.
                            BatteryParameterRow(
                                label = StringResources.getString("paramAbsorptionTime", language),
                                value = "${batteryConfig.absorptionDuration} ${StringResources.getString("minutes", language)}",
                                hint = StringResources.getString("helpAbsorptionTime", language),
                                language = language
                            )
                            BatteryParameterRow(
                                label = StringResources.getString("paramFastReturn", language),
                                value = formatVoltageDisplay(batteryConfig.fastReturnVoltage),
                                hint = StringResources.getString("helpFastReturn", language),
                                language = language
                            )
                            BatteryParameterRow(
                                label = StringResources.getString("paramBulkStart", language),
                                value = formatVoltageDisplay(batteryConfig.bulkChargeStartVoltage),
                                hint = StringResources.getString("helpBulkStart", language),
                                language = language
                            )
                            BatteryParameterRow(
                                label = StringResources.getString("paramOverVoltage", language),
                                value = formatVoltageDisplay(batteryConfig.overVoltageProtection),
                                hint = StringResources.getString("helpOverVoltage", language),
                                language = language
                            )
                            // In read-only mode both currents appear as text with two decimals.
                            // Otherwise each gets an inline editor.
                            if (readOnly) {
                                // String.format follows the default locale, so 1.5 may appear as
                                // "1.50 A" or "1,50 A".
                                BatteryParameterRow(
                                    label = StringResources.getString("prechargeCurrentLimit", language),
                                    value = String.format("%.2f A", batteryConfig.prechargeCurrentLimit),
                                    hint = StringResources.getString("prechargeCurrentLimitHint", language),
                                    language = language
                                )
                                BatteryParameterRow(
                                    label = StringResources.getString("maxChargeCurrent", language),
                                    value = if (batteryConfig.maxChargeCurrent == 0f) {
                                        when(language) {
                                            "en" -> "No Limit"
                                            "vi" -> "Không giới hạn"
                                            else -> "不限制"
                                        }
                                    } else {
                                        String.format("%.2f A", batteryConfig.maxChargeCurrent)
                                    },
                                    hint = StringResources.getString("maxChargeCurrentHint", language),
                                    language = language
                                )
                            } else {
                                // The range 0.3 to 5.0 is passed to the editor and applied again
                                // in the callback, so an out-of-range entry is still pulled into
                                // range. For example, 7.2 becomes 5.0 and 0.1 becomes 0.3.
                                InlineEditableCurrentRow(
                                    label = StringResources.getString("prechargeCurrentLimit", language),
                                    tooltip = StringResources.getString("prechargeCurrentLimitHint", language),
                                    value = batteryConfig.prechargeCurrentLimit,
                                    onValueChange = remember(onConfigChange, batteryConfig) {
                                        { nextValue: Float ->
                                            onConfigChange(
                                                batteryConfig.copy(
                                                    prechargeCurrentLimit = nextValue.coerceIn(0.3f, 5.0f)
                                                )
                                            )
                                        }
                                    },
                                    unit = "A",
                                    minLimit = 0.3f,
                                    maxLimit = 5.0f,
                                    language = language
                                )
                                // The callback clamps to 0 to 60, so 0 is kept as the no-limit
                                // value and 75 is stored as 60. The no-limit text is passed in as
                                // the unit argument when the value is 0.
                                InlineEditableCurrentRow(
                                    label = StringResources.getString("maxChargeCurrent", language),
                                    tooltip = StringResources.getString("maxChargeCurrentHint", language),
                                    value = batteryConfig.maxChargeCurrent,
                                    onValueChange = remember(onConfigChange, batteryConfig) {
                                        { nextValue: Float ->
                                            onConfigChange(
                                                batteryConfig.copy(maxChargeCurrent = nextValue.coerceIn(0.0f, 60.0f))
                                            )
                                        }
                                    },
                                    enabled = true,
                                    unit = if (batteryConfig.maxChargeCurrent == 0f) when(language) {
                                        "en" -> "No Limit"
                                        "vi" -> "Không giới hạn"
                                        else -> "不限制"
                                    } else "A",
                                    minLimit = 0.0f,
                                    maxLimit = 60.0f,
                                    language = language
                                )
                            }
                        }
                    }

                    // A second card, on a purple background, for the advanced parameters.
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(
                            containerColor = Color(0xFFF3E5F5)
                        ),
                        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
                    ) {
                        Column(
                            modifier = Modifier.padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            Text(
                                text = StringResources.getString("advancedParams", language),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold,
                                color = Color(0xFF9C27B0)
                            )
                            // Drawn only for battery types that support equalization. Each of the
                            // three rows shows the localized "disabled" text when its value is 0
                            // or negative, and otherwise shows the number with its unit.
                            if (showEqualizationParameters) {
                                BatteryParameterRow(
                                    label = StringResources.getString("paramEqualVoltage", language),
                                    value = if (batteryConfig.equalizationVoltage > 0f) {
                                        formatVoltageDisplay(batteryConfig.equalizationVoltage)
                                    } else {
                                        StringResources.getString("disabled", language)
                                    },
                                    hint = StringResources.getString("helpEqualVoltage", language),
                                    language = language
                                )
                                BatteryParameterRow(
                                    label = StringResources.getString("paramEqualDuration", language),
                                    value = if (batteryConfig.equalizationDuration > 0) {
                                        "${batteryConfig.equalizationDuration} ${StringResources.getString("minutes", language)}"
                                    } else {
                                        StringResources.getString("disabled", language)
                                    },
                                    hint = StringResources.getString("helpEqualDuration", language),
                                    language = language
                                )
                                // The equalization period is given in hours. For example, 720 is
                                // shown as "720" followed by the localized word for hours.
                                BatteryParameterRow(
                                    label = StringResources.getString("paramEqualPeriod", language),
                                    value = if (batteryConfig.equalizationPeriod > 0) {
                                        "${batteryConfig.equalizationPeriod} ${StringResources.getString("hours", language)}"
                                    } else {
                                        StringResources.getString("disabled", language)
                                    },
                                    hint = StringResources.getString("helpEqualPeriod", language),
                                    language = language
                                )
                            }
                            // Always shows "disabled" with an unavailable hint, whatever the
                            // config holds.
                            BatteryParameterRow(
                                label = StringResources.getString("temperatureCompensation", language),
                                value = StringResources.getString("disabled", language),
                                hint = StringResources.getString("temperatureCompensationUnavailableHint", language),
                                language = language
                            )
                        }
                    }
            }
        }
    }
}

/**
 * Fills the numbered placeholders "%1$s", "%2$s" and so on in a localized string with the given
 * values, in order. For example, the template "Set %1$s to %2$s" with values "fast" and "14.4"
 * gives "Set fast to 14.4".
 */
private fun localizedTemplate(key: String, language: String, vararg values: String): String {
    var result = StringResources.getString(key, language)
    // Each pass is a plain text replacement of every occurrence of one placeholder, not a format
    // call. Placeholders with no matching value stay in the result, and extra values are ignored.
    // Because the passes run in order, a value that itself contains a later placeholder such as
    // "%2$s" is rewritten by the following pass.
    values.forEachIndexed { index, value ->
        result = result.replace("%${index + 1}\$s", value)
    }
    return result
}

/*
 * Shows a full-width row with a label, an optional help icon and a narrow decimal input bound to a
 * Float. The field keeps its own text copy of the value. While enabled, each keystroke is
 * filtered, parsed, clamped and sent through onValueChange. When focus is lost, the text is parsed
 * and clamped again, then rewritten in normalized form. The isEditing flag, set from focus, stops
 * parent updates from overwriting text the user is typing.
 */
/*
 * Inline editable row: a label with an optional help icon beside a compact
 * numeric input that stays in sync with the given value.
 */
@Composable
fun InlineEditableCurrentRow(
    label: String,
    tooltip: String = "",
    value: Float,
    onValueChange: (Float) -> Unit,
    enabled: Boolean = false,
    unit: String = "0",
    minLimit: Float? = null,
    maxLimit: Float? = null,
    language: String = "zh"
) {
    // Whole numbers drop the fraction, so 5f gives "5" and 2.5f gives "2.5".
    fun formatValue(v: Float): String =
        if (v % 1f == 0f) v.toInt().toString() else v.toString()

    // This is remembered without a key, so later changes to value reach the text only through the
    // LaunchedEffect below.
    var inputText by remember { mutableStateOf(formatValue(value)) }
    // This is true only while the input field has focus, because it is set solely by the
    // onFocusChanged callback.
    var isEditing by remember { mutableStateOf(false) }

    // Sync local state when parent value changes (only when not editing)
    LaunchedEffect(value) {
        // Without this check, the parent echoing a committed value would replace partial text, for
        // example turning "1." back into "1" mid-edit.
        if (!isEditing) {
            inputText = formatValue(value)
        }
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1 gives the label column all leftover width, so the 88dp input stays pinned to
        // the right edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // With fill = false the label takes only its text width, so the help icon sits
                // right beside it instead of at the far end.
                SettingsLabelText(label, modifier = Modifier.weight(1f, fill = false))
                if (tooltip.isNotEmpty()) {
                    HelpTooltipIcon(tooltip, language)
                }
            }
        }

        CompactOutlinedInputField(
            value = inputText,
            onValueChange = { newValue ->
                inputText = newValue
                if (enabled) {
                    // Validate and commit immediately
                    val filtered = newValue.filter { it.isDigit() || it == '.' }
                    // Typing "12a" shows "12" and sends no value on that keystroke. The filter
                    // keeps every dot, so "1.2.3" survives here but parses to null below.
                    if (filtered != newValue) {
                        inputText = filtered
                        return@CompactOutlinedInputField
                    }
                    // Empty text, ".", or text with more than one dot gives null, so nothing is
                    // committed and the text stays as typed.
                    val floatValue = filtered.toFloatOrNull()
                    if (floatValue != null) {
                        val clamped = floatValue.let { v ->
                            when {
                                // With min 0 and max 100, typing "150" sends 100 while the field
                                // still shows "150" until focus leaves.
                                minLimit != null && v < minLimit -> minLimit
                                maxLimit != null && v > maxLimit -> maxLimit
                                else -> v
                            }
                        }
                        // The value is committed on every accepted keystroke, not only when
                        // editing ends.
                        onValueChange(clamped)
                    }
                }
            },
            modifier = Modifier.width(88.dp),
            suffix = {
                Text(
                    text = unit,
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (enabled) MaterialTheme.colorScheme.onSurface
                             else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
                )
            },
            placeholder = {
                Text(
                    text = "0",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f)
                )
            },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            textStyle = TextStyle(
                color = Color(0xFF333333),
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            ),
            onFocusChanged = { hasFocus ->
                isEditing = hasFocus
                if (!hasFocus) {
                    // Lost focus – finalize value
                    val finalValue = inputText.toFloatOrNull()?.let { v ->
                        when {
                            // This clamp runs whether or not the row is enabled.
                            minLimit != null && v < minLimit -> minLimit
                            maxLimit != null && v > maxLimit -> maxLimit
                            else -> v
                        }
                    }
                    if (finalValue != null) {
                        // Text such as "150" becomes "100" and "3.0" becomes "3", so the field
                        // shows exactly the value that was sent.
                        inputText = formatValue(finalValue)
                        // The parent receives the final value again, even if it matches the last
                        // keystroke commit.
                        onValueChange(finalValue!!)
                    } else {
                        // Revert to original value if invalid
                        inputText = formatValue(value)
                    }
                }
            }
        )
    }
}

/*
 * Helpers for an inline numeric text field that keeps its draft text in a MutableState<String> and
 * its editing flag in a MutableState<Boolean>. While the user types, the text-change handler
 * filters and stores the draft, and commits a clamped value whenever the draft parses. On focus
 * loss, the focus handler rewrites the draft into formatted or fallback text and commits the final
 * value. BatteryParameterRow is a separate read-only row showing a label, an optional help icon
 * and a value.
 */
private fun inlineEditableCurrentRowFormatValue(value: Float): String {
    return formatDecimalInput(value, 2)
}

private fun inlineEditableCurrentRowNormalizeValue(
    allowZero: Boolean,
    minValueRaw: Float?,
    maxValueRaw: Float?,
    value: Float,
): Float {
    // Zero returns before clamping, so it survives even when minValueRaw is above zero.
    if (allowZero && value == 0f) return 0f
    // Missing bounds leave the value unchanged on that side
    val lower = minValueRaw ?: value
    val upper = maxValueRaw ?: value
    // The lower clamp runs before the upper one. With min 1 and max 5, an input of 7 gives 5 and
    // an input of 0.5 gives 1.
    return value.coerceAtLeast(lower).coerceAtMost(upper)
}

private fun MutableState<String>.readInlineText(): String = value

private fun MutableState<String>.setInlineEditableText(value: String) {
    this.value = value
}

private fun MutableState<Boolean>.readInlineFlag(): Boolean = value

private fun MutableState<Boolean>.writeInlineFlag(value: Boolean) {
    this.value = value
}

private fun MutableState<String>.onInlineTextChanged(
    allowZero: Boolean,
    minValueRaw: Float?,
    maxValueRaw: Float?,
    onCommit: (Float) -> Unit,
    newValue: String,
) {
    // Accept only digits with at most one decimal point
    if (newValue.isEmpty() || newValue.matches(Regex("^\\d*\\.?\\d*$"))) {
        setInlineEditableText(newValue)
        // A partial entry such as "." parses to null, so the text is stored but nothing is
        // committed.
        newValue.toFloatOrNull()?.let { parsed ->
            if (allowZero || parsed > 0f) {
                // The draft keeps the raw typed text while the committed value is clamped. Typing
                // "9" with max 5 shows "9" and commits 5.
                onCommit(
                    inlineEditableCurrentRowNormalizeValue(
                        allowZero = allowZero,
                        minValueRaw = minValueRaw,
                        maxValueRaw = maxValueRaw,
                        value = parsed,
                    ),
                )
            }
        }
    }
}

private fun onInlineFocusChanged(
    currentBound: Float,
    allowZero: Boolean,
    onCommit: (Float) -> Unit,
    inlineEditing: MutableState<Boolean>,
    draftValue: MutableState<String>,
    minValueRaw: Float?,
    maxValueRaw: Float?,
    focused: Boolean,
) {
    // The editing flag follows focus, so it is set on focus gain as well as cleared on loss.
    inlineEditing.writeInlineFlag(focused)
    if (!focused) {
        // A blank draft reverts to currentBound's formatted text without calling onCommit.
        if (draftValue.readInlineText().isBlank()) {
            draftValue.setInlineEditableText(inlineEditableCurrentRowFormatValue(currentBound))
            return
        }

        val parsed = draftValue.readInlineText().toFloatOrNull()
        if (parsed == null) {
            draftValue.setInlineEditableText(inlineEditableCurrentRowFormatValue(currentBound))
        } else if (allowZero && parsed == 0f) {
            // Zero, when allowed, is shown as plain "0" and onCommit is not called in this branch.
            draftValue.setInlineEditableText("0")
        } else {
            val finalValue = inlineEditableCurrentRowNormalizeValue(
                allowZero = allowZero,
                minValueRaw = minValueRaw,
                maxValueRaw = maxValueRaw,
                value = parsed,
            )
            // The draft is replaced by the clamped value formatted to two decimals before
            // committing, so "7" with max 5 shows the formatted 5.
            draftValue.setInlineEditableText(inlineEditableCurrentRowFormatValue(finalValue))
            onCommit(finalValue)
        }
    }
}

/**
 * The outer row pushes the label group and the value to opposite ends. The label's weight lets it
 * take the remaining width, and the help icon appears only when hint is non-empty.
 */
@Composable
fun BatteryParameterRow(
    label: String,
    value: String,
    hint: String = "",
    language: String = "zh"
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            SettingsLabelText(
                label,
                Modifier.weight(1f),
                fontSize = 14.sp,
                color = Color(0xFF666666)
            )
            if (hint.isNotEmpty()) {
                HelpTooltipIcon(hint, language)
            }
        }
        Text(
            text = value,
            color = Color(0xFF333333),
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

/*
 * Renders one editable parameter: a small grey title (with help text when given) above a compact
 * outlined input that can show a unit suffix. The field keeps its own draft of the text, seeded
 * from `value`, so outside updates do not overwrite what the user is typing. Focus changes set an
 * editing flag that decides whether incoming values replace the draft. Every keystroke is still
 * passed straight to the caller.
 */
/**
 * A labelled outlined text input with optional help text and unit suffix,
 * driven by an editing state.
 */
@Composable
fun ParameterInputField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    helpText: String = "",
    unit: String = "",
    keyboardType: KeyboardType = KeyboardType.Decimal,
    lang: String = "zh"
) {
    // Local draft shown in the input; `remember` keeps it across recompositions, and it changes
    // only through typing, the effect below or the blur handler.
    var inputText by remember { mutableStateOf(value) }
    var isEditing by remember { mutableStateOf(false) }
    
    // Runs again whenever `value` changes, but copies it into the draft only while the field is
    // unfocused, so a value arriving mid-typing is ignored until blur.
    LaunchedEffect(value) {
        if (!isEditing) {
            inputText = value
        }
    }
    
    // 提取标签名称（用于输入框标题，不包含单位）
    // 如果标签包含 " (" 且以 ")" 结尾，则认为包含单位，需要分离
    val labelOnly = if (label.contains(" (") && label.endsWith(")")) {
        // For example "Voltage (V)" becomes "Voltage", while "Voltage(V)" has no " (" and is shown
        // whole.
        label.substringBefore(" (")
    } else {
        label
    }
    
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // 输入框标题（使用标签标题，单位在输入框后缀中显示）
        if (helpText.isNotEmpty()) {
            ParameterLabelWithHelp(
                text = labelOnly,
                helpText = helpText,
                fontSize = 11.sp,
                language = lang
            )
        } else {
            Text(
                labelOnly,
                color = Color(0xFF666666),
                fontSize = 11.sp
            )
        }
        
        // 输入框
        val keyboardOptions = KeyboardOptions(keyboardType = keyboardType)
        val textStyle = TextStyle(
            color = Color(0xFF212121),
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
        val shape = RoundedCornerShape(12.dp)
        
        // On blur the draft is reset if it differs from `value`, for example a typed "1a" reverts
        // to "12" when the caller kept "12".
        CompactOutlinedInputField(
            value = inputText,
            onValueChange = {
                inputText = it
                onValueChange(it)
            },
            modifier = Modifier.fillMaxWidth(),
            suffix = unit.takeIf { it.isNotEmpty() }?.let {
                {
                    // The suffix slot gets a lambda only when `unit` is non-empty; otherwise
                    // `takeIf` yields null and no suffix is drawn.
                    Text(
                        text = it,
                        color = Color(0xFF2F80ED),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            },
            keyboardOptions = keyboardOptions,
            textStyle = textStyle,
            shape = shape,
            onFocusChanged = { focused ->
                isEditing = focused
                if (!focused && inputText != value) {
                    // On blur, show the committed value again
                    inputText = value
                }
            }
        )
    }
}

/*
 * Builds the BAT_PROFILE configuration command from a BatteryConfig and checks a config against
 * ordering and range rules. Small private helpers read and write Compose MutableState values for
 * text fields and on/off flags. Enum converters map system voltage and battery type to protocol
 * tokens. validateBatteryConfig stops at the first broken rule, logs it through log and returns
 * false, so each call reports only one failure. Equalization values are sent only for flooded
 * batteries, which is the same rule validation enforces.
 */
private fun fieldText(state: MutableState<String>): String = state.value

private fun setFieldText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun flagValue(state: MutableState<Boolean>): Boolean = state.value

private fun setFlagValue(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The state is updated before the callback runs, so the callback sees the field already holding
 * the new text.
 */
private fun onFieldValueChange(onValueChange: (String) -> Unit, state: MutableState<String>, value: String) {
    setFieldText(state, value)
    onValueChange(value)
}

// 标志关闭且输入为空时恢复为默认文本
private fun onFlagChanged(default: String, flagState: MutableState<Boolean>, valueState: MutableState<String>, enabled: Boolean) {
    setFlagValue(flagState, enabled)
    // isBlank also treats whitespace-only text as empty; enabling the flag never changes the text.
    if (!enabled && fieldText(valueState).isBlank()) {
        setFieldText(valueState, default)
    }
}

/**
 * 生成电池参数配置命令。
 */
fun generateBatteryProfileCommand(
    txId: Long,
    voltageClass: BatteryVoltageClass,
    config: BatteryConfig
): String {
    // For example, FLOODED becomes "FLA" and GEL stays "GEL".
    val type = convertBatteryTypeToString(config.batteryType)
    val isFlooded = config.batteryType == BatteryType.FLOODED

    return buildString {
        // The backslash escapes the template sign, so the command starts with a literal dollar
        // sign; each later field is prefixed with a comma.
        append("\$CFG,BAT_PROFILE:")
        append("TX=$txId")
        append(",SV=${voltageClass.volts}")
        append(",T=$type")
        append(",NV=${config.nominalVoltage.toFormatted(2)}")
        append(",FV=${config.fastChargeVoltage.toFormatted(2)}")
        append(",FT=${config.absorptionDuration}")
        append(",FR=${config.fastReturnVoltage.toFormatted(2)}")
        append(",FLV=${config.floatChargeVoltage.toFormatted(2)}")
        append(",BS=${config.bulkChargeStartVoltage.toFormatted(2)}")
        append(",UV=${config.fullChargeVoltage.toFormatted(2)}")
        append(",OV=${config.overVoltageProtection.toFormatted(2)}")
        // For any type other than FLOODED, EV, ET and EP are sent as 0.00, 0 and 0 whatever the
        // config holds.
        append(",EV=${if (isFlooded) config.equalizationVoltage.toFormatted(2) else 0.00f.toFormatted(2)}")
        append(",ET=${if (isFlooded) config.equalizationDuration else 0}")
        append(",EP=${if (isFlooded) config.equalizationPeriod else 0}")
        // TC is always zero, which matches validation rejecting any non-zero
        // temperatureCompensation.
        append(",TC=${0.000f.toFormatted(3)}")
        append(",PT=${config.prechargeCurrentLimit.toFormatted(2)}")
        // MC is the only one-decimal field, so 15 is sent as "15.0" while other currents use two
        // places.
        append(",MC=${config.maxChargeCurrent.toFormatted(1)}")
        append(",IT=${config.terminationCurrent.toFormatted(2)}")
    }
}

/** Float按指定小数位数格式化，null按0处理 */
private fun Float?.toFormatted(decimals: Int): String {
    // A null value is sent as zero, e.g. "0.00" at two decimals; a decimals count other than 1, 2
    // or 3 falls back to two places.
    val value = this ?: 0f
    return when (decimals) {
        // Locale.US keeps a dot as the decimal separator, so device locale cannot change the
        // command.
        1 -> String.format(Locale.US, "%.1f", value)
        2 -> String.format(Locale.US, "%.2f", value)
        3 -> String.format(Locale.US, "%.3f", value)
        else -> String.format(Locale.US, "%.2f", value)
    }
}

/**
 * 将 SystemVoltage 转换为字符串。
 */
fun convertSystemVoltageToString(systemVoltage: SystemVoltage): String {
    return when (systemVoltage) {
        SystemVoltage.V12 -> "12"
        SystemVoltage.V24 -> "24"
        SystemVoltage.AUTO -> "AUTO"
    }
}

/**
 * 将 BatteryType 转换为字符串。
 */
fun convertBatteryTypeToString(batteryType: BatteryType): String {
    return when (batteryType) {
        BatteryType.SEALED -> "SLA"
        BatteryType.GEL -> "GEL"
        BatteryType.FLOODED -> "FLA"
        BatteryType.AGM -> "AGM"
    }
}

/**
 * 验证电池配置的有效性。
 */
fun validateBatteryConfig(config: BatteryConfig): Boolean {
    // 快充电压必须大于浮充电压
    if (config.fastChargeVoltage <= config.floatChargeVoltage) {
        log("❌ [验证] 快充电压必须大于浮充电压")
        return false
    }

    // 标称、快充、浮充电压不能为负数或零
    if (config.nominalVoltage <= 0 || config.fastChargeVoltage <= 0 || config.floatChargeVoltage <= 0) {
        log("❌ [验证] 电压参数不能为负数或零")
        return false
    }

    // 快充电压必须大于标称电压
    if (config.fastChargeVoltage <= config.nominalVoltage) {
        log("❌ [验证] 快充电压必须大于标称电压")
        return false
    }

    // 快充返回电压必须小于快充电压
    if (config.fastReturnVoltage >= config.fastChargeVoltage) {
        log("❌ [验证] 快充返回电压必须小于快充电压")
        return false
    }

    // 恒流开始电压必须大于 0 且小于快充电压
    if (config.bulkChargeStartVoltage <= 0 || config.bulkChargeStartVoltage >= config.fastChargeVoltage) {
        log("❌ [验证] 恒流开始电压必须大于0且小于快充电压")
        return false
    }

    // 满充电压必须大于或等于快充电压
    if (config.fullChargeVoltage < config.fastChargeVoltage) {
        log("❌ [验证] 满充电压必须大于或等于快充电压")
        return false
    }

    // 过压保护电压必须大于满充电压
    if (config.overVoltageProtection <= config.fullChargeVoltage) {
        log("❌ [验证] 过压保护电压必须大于满充电压")
        return false
    }

    // A positive equalization voltage turns equalization on; it must lie strictly between fast
    // charge and over-voltage, e.g. 15.5 passes with 14.4 and 16.0.
    if (config.equalizationVoltage > 0f) {
        if (config.batteryType != BatteryType.FLOODED) {
            log("❌ [验证] 仅开口铅酸电池允许均衡充电")
            return false
        }
        if (config.equalizationVoltage <= config.fastChargeVoltage) {
            log("❌ [验证] 均衡电压必须大于快充电压")
            return false
        }
        if (config.equalizationVoltage >= config.overVoltageProtection) {
            log("❌ [验证] 均衡电压必须小于过压保护电压")
            return false
        }
    } else if (config.equalizationDuration != 0 || config.equalizationPeriod != 0) {
        log("❌ [验证] 均衡电压为0时均衡时间和周期也必须为0")
        return false
    }

    // Absorption time is in minutes, inclusive at both ends, so 10 and 1440 pass and 9 fails.
    if (config.absorptionDuration !in 10..1440 || config.equalizationDuration < 0 || config.equalizationPeriod < 0) {
        log("❌ [验证] 恒压时间必须在10~1440分钟，其他时间参数不能为负数")
        return false
    }

    if (!config.prechargeCurrentLimit.isFinite() || config.prechargeCurrentLimit !in 0.30f..5.00f) {
        log("❌ [验证] 预充阶段最大充电电流必须在0.30~5.00A之间")
        return false
    }
    // Zero is allowed on its own; values above zero but below 0.30 fail, so 0.2 is rejected.
    if (!config.maxChargeCurrent.isFinite() ||
        config.maxChargeCurrent !in 0.0f..60.0f ||
        (config.maxChargeCurrent > 0.0f && config.maxChargeCurrent < 0.30f)
    ) {
        log("❌ [验证] 最大充电电流必须为0或在0.30~60A之间")
        return false
    }
    // The check is skipped when the maximum is 0.
    if (config.maxChargeCurrent > 0.0f && config.prechargeCurrentLimit > config.maxChargeCurrent) {
        log("❌ [验证] 预充阶段最大充电电流不得超过最大充电电流")
        return false
    }
    // With a maximum of 10, a termination current of 10 fails but 9.99 passes; 0 always passes.
    if (config.terminationCurrent !in 0.0f..10.0f ||
        (config.terminationCurrent > 0.0f &&
            config.maxChargeCurrent > 0.0f &&
            config.terminationCurrent >= config.maxChargeCurrent)
    ) {
        log("❌ [验证] 恒压终止电流必须为0~10A，非0时必须小于最大充电电流")
        return false
    }
    // The tolerance lets tiny float rounding errors count as zero.
    if (abs(config.temperatureCompensation) > 0.000001f) {
        log("❌ [验证] 当前无电池温度探头，温度补偿必须为0")
        return false
    }

    return true
}

fun log(message: String) {
    // Messages go to the debug log under the "BatteryConfig" tag.
    Log.d("BatteryConfig", message)
}

/*
 * Shows the state of an equalization process from a status string and lets the user start or stop
 * it. The same string sets both the coloured status row and which button appears. A running or
 * paused state shows a stop button that calls onStop at once. Any other state shows a start button
 * that only opens a confirmation dialog, and onStart runs only from that dialog's confirm action.
 * All visible text is looked up by key and language through StringResources, and the only local
 * state is whether the dialog is visible.
 */
// Equalization control card, with its confirmation dialog and its start and stop buttons.
@Composable
fun EqualizationControlCard(
    equalizationState: String, // "RUNNING", "PAUSED", anything else is shown as off
    language: String,
    onStart: () -> Unit,
    onStop: () -> Unit
) {
    // A paused equalization still counts as running, so the stop button is shown.
    val isRunning = equalizationState == "RUNNING" || equalizationState == "PAUSED"
    // The flag is kept across recompositions by remember. If the card leaves the composition, the
    // flag goes back to false and an open dialog is dropped.
    var showConfirmDialog by remember { mutableStateOf(false) }

    if (showConfirmDialog) {
        // Tapping outside or pressing back only hides the dialog and never calls onStart. On
        // confirm, the flag is cleared before onStart, so the dialog closes whatever onStart does
        // with the equalization state.
        AlertDialog(
            onDismissRequest = {
                showConfirmDialog = false
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showConfirmDialog = false
                        onStart()
                    }
                ) {
                    Text(StringResources.getString("confirm", language))
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showConfirmDialog = false
                    }
                ) {
                    Text(StringResources.getString("cancel", language))
                }
            },
            title = {
                Text(
                    StringResources.getString("equalizationConfirmTitle", language),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
            },
            text = {
                Text(
                    StringResources.getString("equalizationConfirmBody", language),
                    fontSize = 13.sp
                )
            }
        )
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color(0xFFF3E5F5)
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                StringResources.getString("equalization", language),
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                color = Color(0xFF9C27B0)
            )

            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Matching is exact and case-sensitive. "PAUSED" gives the paused label in orange.
                // An empty string, "running" or an unknown value such as "STOPPED" falls to the
                // else branch and shows the off label in grey.
                val (statusText, statusColor) = when (equalizationState) {
                    "RUNNING" -> StringResources.getString("equalizationRunning", language) to Color(0xFF9C27B0)
                    "PAUSED" -> StringResources.getString("equalizationPaused", language) to Color(0xFFFF9800)
                    else -> StringResources.getString("off", language) to Color(0xFF757575)
                }
                // RoundedCornerShape(50) means 50 percent corners on the 8 dp box, which draws a
                // round dot in the status colour.
                Box(modifier = Modifier.size(8.dp).background(statusColor, RoundedCornerShape(50)))
                Text(statusText, fontSize = 13.sp, fontWeight = FontWeight.Medium, color = statusColor)
            }

            // Arrangement.End pushes whichever single button is shown to the right edge of the
            // card.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                // This test checks the same two values as the status row, so the button always
                // matches the shown status. A paused state offers stop, and there is no resume
                // button.
                if (isRunning) {
                    // onStop is passed straight through, so stopping needs no confirmation, unlike
                    // starting.
                    OutlinedButton(
                        onClick = onStop,
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFF9C27B0)),
                        border = BorderStroke(1.dp, Color(0xFF9C27B0)),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
                    ) {
                        Text(
                            text = StringResources.getString("stop", language),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                } else {
                    // This button never calls onStart itself. It only raises the dialog flag, and
                    // starting happens only if the user confirms.
                    Button(
                        onClick = {
                            showConfirmDialog = true
                        },
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF9C27B0)),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
                    ) {
                        Text(
                            text = StringResources.getString("startEqualization", language),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            }
        }
    }
}

/*
 * Thin accessors that read or overwrite a caller-owned MutableState, so any composable observing
 * that state sees the change.
 */
// Small private helpers that read and write the compose state behind the equalization toggle, the charge target
// field, the inline current field and the parameter input field.

private fun equalizationChecked(state: MutableState<Boolean>): Boolean {
    // Reading value during composition makes the caller observe this state.
    return state.value
}

private fun setEqualizationChecked(state: MutableState<Boolean>, checked: Boolean) {
    state.value = checked
}

/**
 * Text is stored as given, with no trimming or checks, so an empty string clears the field.
 */
private fun setChargeTargetText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setInlineCurrentText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setParameterInputText(state: MutableState<String>, value: String) {
    state.value = value
}

/*
 * Shows the charge-target voltage setting of a battery configuration in Compose and turns typed
 * text into a checked target. ChargeTargetVoltageRow keeps the field text and an error flag in
 * remembered state. commitTarget parses and range-checks the text, reports the value through
 * onTargetChange and rewrites the field, while a LaunchedEffect resets both whenever the stored
 * full-charge voltage or the auto flag changes. The editable field appears only in auto mode once
 * a preset target exists; otherwise a read-only voltage text is shown, and the status lines and
 * restore button follow the same flags.
 */
// Charge target voltage row: label, tooltip, adjusted badge, input field, status texts
// and restore button, together with the commit logic for the entered target.
@Composable
internal fun ChargeTargetVoltageRow(
    config: BatteryConfig,
    presetTarget: Float?,
    minimumTarget: Float,
    isAuto: Boolean,
    isAdjusted: Boolean,
    showFullOnly: Boolean,
    onTargetChange: (Float) -> Unit,
    onRestorePreset: () -> Unit,
    language: String
) {
    val focusManager = LocalFocusManager.current
    // Seeded from config.fullChargeVoltage only on first composition, because remember keeps the
    // value across recompositions; the LaunchedEffect below re-seeds it when that voltage changes.
    var inputText by remember { mutableStateOf(formatDecimalInput(config.fullChargeVoltage, 2)) }
    var validationError by remember { mutableStateOf(false) }

    // Accepts the input only within [minimumTarget, presetTarget], with a small tolerance
    fun commitTarget(): Boolean {
        val parsed = inputText.toFloatOrNull()
        val target = presetTarget
        // Empty text or a lone "." parses to null and is rejected, as is a missing preset. The
        // 0.0005 margin absorbs float rounding at the bounds: with minimumTarget 4.10, typing
        // "4.10" stays accepted even if the two floats differ in a low bit, while "4.09" is 0.01
        // below and still fails.
        if (parsed == null || target == null || parsed < minimumTarget - 0.0005f || parsed > target + 0.0005f) {
            validationError = true
            return false
        }
        validationError = false
        // The callback gets the parsed value before the field is rewritten from that same value,
        // so an entry such as "4.2" is shown in the formatted form afterwards.
        onTargetChange(parsed)
        inputText = formatDecimalInput(parsed, 2)
        return true
    }

    // Runs again when the parent stores a new voltage or the mode flips. It replaces the field
    // text with the stored value and clears the error, so any uncommitted typing is discarded.
    LaunchedEffect(config.fullChargeVoltage, isAuto) {
        inputText = formatDecimalInput(config.fullChargeVoltage, 2)
        validationError = false
    }

    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                SettingsLabelText(
                    text = StringResources.getString("targetChargeVoltage", language),
                    modifier = Modifier.weight(1f, fill = false),
                    fontSize = 14.sp,
                    color = Color(0xFF666666)
                )
                HelpTooltipIcon(StringResources.getString("targetChargeVoltageHint", language), language)
                if (isAdjusted) {
                    Text(
                        StringResources.getString("targetChargeAdjusted", language),
                        modifier = Modifier
                            .background(Color(0xFFFFF3E0), RoundedCornerShape(8.dp))
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        color = Color(0xFFE65100),
                        fontSize = 10.sp
                    )
                }
            }
            // Editing needs a known preset because commitTarget uses presetTarget as the upper
            // bound and fails while it is null.
            if (isAuto && presetTarget != null) {
                CompactOutlinedInputField(
                    value = inputText,
                    onValueChange = {
                        if (Regex("^\\d*(\\.\\d{0,2})?$").matches(it)) {
                            inputText = it
                            validationError = false
                        }
                    },
                    modifier = Modifier.width(112.dp),
                    isError = validationError,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = {
                        if (commitTarget()) focusManager.clearFocus()
                    }),
                    textStyle = TextStyle(color = Color(0xFF333333), fontSize = 14.sp, fontWeight = FontWeight.Medium),
                    trailingIcon = {
                        IconButton(onClick = {
                            if (commitTarget()) focusManager.clearFocus()
                        }, modifier = Modifier.size(32.dp)) {
                            Icon(Icons.Default.Check, null, tint = Color.Unspecified)
                        }
                    }
                )
            } else {
                // Locale.US makes the decimal separator a dot on every device locale. Without
                // showFullOnly, both the fast-charge (FV) and full-charge (UV) voltages are
                // listed.
                Text(
                    if (showFullOnly) String.format(Locale.US, "%.2fV", config.fullChargeVoltage) else "FV ${String.format(Locale.US, "%.2fV", config.fastChargeVoltage)} / UV ${String.format(Locale.US, "%.2fV", config.fullChargeVoltage)}",
                    color = Color(0xFF333333),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }

        if (isAuto) {
            // In auto mode with no preset yet, a pending notice takes the place of the range hint.
            if (presetTarget == null) {
                Text(StringResources.getString("targetChargeAutoPending", language), color = Color(0xFFE65100), fontSize = 11.sp)
            } else {
                // The allowed-range hint turns red while validationError is set.
                Text(localizedTemplate("targetChargeRange", language, String.format(Locale.US, "%.2fV", minimumTarget), String.format(Locale.US, "%.2fV", presetTarget)),
                    color = if (validationError) Color(0xFFD32F2F) else Color(0xFF666666),
                    fontSize = 11.sp
                )
                if (validationError) {
                    Text(StringResources.getString("targetChargeInvalid", language), color = Color(0xFFD32F2F), fontSize = 11.sp)
                }
            }
        }

        // Whenever the two voltages are shown separately, a warning with both values is added
        // below.
        if (!showFullOnly) {
            Text(
                localizedTemplate("targetChargeInconsistent", language, String.format(Locale.US, "%.2fV", config.fastChargeVoltage), String.format(Locale.US, "%.2fV", config.fullChargeVoltage)),
                color = Color(0xFFE65100),
                fontSize = 11.sp
            )
        }

        // The button only calls onRestorePreset. If the parent then changes fullChargeVoltage, the
        // effect above reloads the field.
        if (isAdjusted && presetTarget != null) {
            TextButton(
                onClick = onRestorePreset,
                contentPadding = PaddingValues(horizontal = 0.dp, vertical = 0.dp)
            ) {
                Text(StringResources.getString("restorePreset", language), fontSize = 11.sp)
            }
        }
    }
}
