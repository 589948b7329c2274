/*
 * Builds a full-screen debug page in Jetpack Compose from two view models' state flows, with
 * helpers that turn raw device replies into display text. DebugPage collects connection, setting
 * and reading flows, keeps a few text-field states of its own, and passes values or State handles
 * to card composables in one scrolling list. LaunchedEffect blocks sync those local states when
 * the device data changes, and send a gain query when the connection reaches CONNECTED.
 * formatAdc5Result and formatCalXy10Result split a reply into key=value pairs, with "?" for
 * missing values and the raw text on an "ERR:" prefix or any exception.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Memory
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ble_demo.BluetoothViewModel
import com.example.ble_demo.BuildConfig
import com.example.ble_demo.SolarControllerViewModel
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.ble.ConnectionState
import com.example.ble_demo.model.SolarControllerData
import com.example.ble_demo.ui.components.StringResources
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DebugPage(
    bluetoothViewModel: BluetoothViewModel,
    solarViewModel: SolarControllerViewModel,
    currentLanguage: String,
    onDismiss: () -> Unit
) {
    val language = currentLanguage
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so these
    // values stop updating while the page is in the background.
    val connectionState by bluetoothViewModel.connectionState.collectAsStateWithLifecycle()

    // ✅ 获取时间同步状态
    val autoSyncTimeOnConnect by bluetoothViewModel.autoSyncTimeOnConnect.collectAsStateWithLifecycle()
    val voltageDisplayFilterEnabled by solarViewModel.voltageDisplayFilterEnabled.collectAsStateWithLifecycle()

    val controllerData by solarViewModel.controllerData.collectAsStateWithLifecycle()
    val bluetoothData by bluetoothViewModel.solarData.collectAsStateWithLifecycle()

    // Remembered local text state survives recomposition but not leaving the page, so each visit
    // starts from these defaults until the effects below overwrite them.
    var fixedPwmInput by remember { mutableStateOf("100") }
    var fixedPwmFlag by remember { mutableStateOf(false) }
    // These stay as MutableState objects, not delegated values, because they are handed to
    // ExtraGainItem, which can then read and write the same state the effects below update.
    val scExtraGainInput = remember { mutableStateOf("1.00") }
    val scExtraGainMessage = remember { mutableStateOf("") }
    val scExtraGainMessageIsError = remember { mutableStateOf(false) }

    // Keyed on both fields, so the block reruns when either changes; while fixed PWM is off, the
    // input keeps whatever the user typed.
    LaunchedEffect(bluetoothData.fixedPwmEnabled, bluetoothData.fixedPwmValue) {
        if (bluetoothData.fixedPwmEnabled) {
            fixedPwmInput = String.format(Locale.US, "", bluetoothData.fixedPwmValue)
        }
    }

    // Each change in the reported gain overwrites the input field, replacing any text the user had
    // typed.
    LaunchedEffect(bluetoothData.solarCurrentExtraGain) {
        scExtraGainInput.value = String.format(Locale.US, "", bluetoothData.solarCurrentExtraGain)
    }

    // Keyed on a sequence counter rather than the success flag, so two saves in a row with the
    // same outcome still show the message again; a value of zero is skipped, so no message appears
    // before any save result.
    LaunchedEffect(bluetoothData.solarCurrentExtraGainUpdateSequence) {
        if (bluetoothData.solarCurrentExtraGainUpdateSequence > 0) {
            scExtraGainMessageIsError.value = !bluetoothData.solarCurrentExtraGainUpdateSuccess
            scExtraGainMessage.value = StringResources.getString(
                if (bluetoothData.solarCurrentExtraGainUpdateSuccess) "scExtraGainSaved" else "scExtraGainSaveFailed",
                language
            )
        }
    }

    // Runs on each change of connection state but sends only on CONNECTED, so every reconnect asks
    // the device again for its extra gain through sendCommand.
    LaunchedEffect(connectionState) {
        if (connectionState == ConnectionState.CONNECTED) {
            bluetoothViewModel.sendCommand("\$CFG,GET_SC_EXTRA_GAIN")
        }
    }

    Surface(
        modifier = Modifier.fillMaxSize().systemBarsPadding(),
        color = Color(0xFFF5F5F5)
    ) {
        Column {
            TopAppBar(
                title = { debugTopBarTitle(language) },
                navigationIcon = { debugTopBarNavigation(onDismiss) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.primary)
            )

            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Item order here sets the card order on screen: connection, extra gain,
                // controller data, frame length test, ADC5, calibration, refresh, footer.
                item {
                    connectionSection(
                        language, connectionState, autoSyncTimeOnConnect,
                        bluetoothViewModel, voltageDisplayFilterEnabled, solarViewModel
                    )
                }
                item {
                    // rememberUpdatedState gives the child State objects that always hold the
                    // latest bluetoothData and connectionState, without the child needing new
                    // parameters on each change.
                    ExtraGainItem(
                        language, rememberUpdatedState(bluetoothData), scExtraGainInput, scExtraGainMessage,
                        bluetoothViewModel, scExtraGainMessageIsError, rememberUpdatedState(connectionState)
                    )
                }
                item {
                    controllerSection(language, controllerData, bluetoothData)
                }
                item { FrameLengthTestItem(bluetoothViewModel, language) }
                item { Adc5Item(language, bluetoothViewModel) }
                // A new CalXyItem is built on each composition of this item, and Content is called
                // with that instance as receiver; DebugRefreshItem on the next line is used the
                // same way with invoke.
                item { with(CalXyItem(language, bluetoothViewModel)) { Content() } }
                item { with(DebugRefreshItem(bluetoothViewModel)) { invoke() } }
                item { debugFooter() }
            }
        }
    }
}

@Composable
internal fun DebugCard(
    title: String,
    icon: ImageVector,
    iconColor: Color,
    content: @Composable () -> Unit
) {
    // Shared frame for every debug section: a white rounded card with a header row of tinted icon
    // and title, then the caller's content below.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(
                modifier = Modifier.padding(bottom = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier.size(32.dp).clip(RoundedCornerShape(8.dp))
                        .background(iconColor.copy(alpha = 0.1f)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = icon, contentDescription = null,
                        modifier = Modifier.size(18.dp), tint = iconColor
                    )
                }
                Spacer(modifier = Modifier.width(12.dp))
                Text(text = title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            }
            content()
        }
    }
}

@Composable
fun DebugInfoRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        // The label takes all width left after the value, so a long label wraps while the value
        // stays whole on the right.
        Text(text = label, modifier = Modifier.weight(1f),
            color = Color.Gray, style = MaterialTheme.typography.bodyMedium)
        Text(text = value, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
    }
}

@Composable
private fun debugTopBarTitle(language: String) {
    Text(StringResources.getString("debugPage", language), color = MaterialTheme.colorScheme.onPrimary)
}

@Composable
private fun debugTopBarNavigation(onDismiss: () -> Unit) {
    IconButton(onClick = onDismiss) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = MaterialTheme.colorScheme.onPrimary)
    }
}

/**
 * The connection card: its body is DebugPageContent, which reads the page's values as States.
 */
@Composable
private fun connectionSection(
    language: String,
    connectionState: ConnectionState,
    autoSyncTimeOnConnect: Boolean,
    bluetoothViewModel: BluetoothViewModel,
    voltageDisplayFilterEnabled: Boolean,
    solarViewModel: SolarControllerViewModel
) {
    // The card body reads its values through rememberUpdatedState wrappers, so it always sees the
    // latest connection state, time-sync flag and voltage filter flag.
    DebugCard(StringResources.getString("debugConnection", language), Icons.Default.Bluetooth, Color(0xFF2196F3)) {
        DebugPageContent(
            language, rememberUpdatedState(connectionState), bluetoothViewModel,
            rememberUpdatedState(autoSyncTimeOnConnect), solarViewModel, rememberUpdatedState(voltageDisplayFilterEnabled)
        )
    }
}

/**
 * The controller's readings as the app holds them (the view model's data) and as they came in
 * (the Bluetooth data).
 */
@Composable
private fun controllerSection(language: String, controllerData: SolarControllerData, bluetoothData: BluetoothSolarData) {
    DebugCard(StringResources.getString("debugControllerData", language), Icons.Default.Memory, Color(0xFF4CAF50)) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The first four rows come from the view model's processed data; the rows from Solar
            // Power down come straight from the Bluetooth data.
            DebugInfoRow(StringResources.getString("productModel", language), controllerData.deviceInfo.productModel)
            DebugInfoRow(StringResources.getString("firmwareVersion", language), controllerData.deviceInfo.softwareVersion)
            // Locale.US fixes the decimal point regardless of device locale; for example 12.5 V
            // and 1.234 A show as "12.50 V / 1.23 A".
            DebugInfoRow("Battery", String.format(Locale.US, "%.2f V / %.2f A", controllerData.battery.voltage, controllerData.battery.current))
            DebugInfoRow("Solar", String.format(Locale.US, "%.2f V / %.2f A", controllerData.solarPanel.voltage, controllerData.solarPanel.current))
            DebugInfoRow("Solar Power", formatPower(bluetoothData.solarPower))
            DebugInfoRow("Charge State", bluetoothData.chargeState)
            // "%%" prints a literal percent sign, so a duty of 45.25 shows as "45.3 %".
            DebugInfoRow("PWM", String.format(Locale.US, "%.1f %%", bluetoothData.pwmDuty))
        }
    }
}

@Composable
private fun debugFooter() {
    // Version name, version code and BLE protocol version are build-time constants from
    // BuildConfig, so the footer shows what the installed build was compiled with.
    Text(
        text = "v${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE}) · BLE ${BuildConfig.BLE_PROTOCOL_VERSION}",
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        color = Color.Gray,
        style = MaterialTheme.typography.bodySmall
    )
}

fun formatPower(power: Float): String = String.format("", power)

fun formatAdc5Result(raw: String, language: String): String {
    // Error replies are shown unchanged rather than parsed.
    if (raw.startsWith("ERR:")) return raw
    return try {
        // substringAfter returns the whole string when the marker is absent, so a reply without
        // the DEBUG_ADC5 prefix is still parsed as a key=value list.
        val payload = raw.substringAfter("DEBUG_ADC5,").trim().trimEnd(*charArrayOf())
        // split always yields at least one part, so parts[0] is safe; a part with no "=" maps to
        // "?", and with duplicate keys associate keeps the last one.
        val entries = payload.split(",").associate { p ->
            val parts = p.split("=")
            parts[0].trim() to (parts.getOrNull(1)?.trim() ?: "?")
        }
        buildString {
            appendLine("${entries[""] ?: "?"}")
            appendLine("${entries[""] ?: "?"}")
            appendLine("CI  (CHARGE / PB8) = ${entries[""] ?: "?"}")
            appendLine("${entries[""] ?: "?"}")
            // For example, the reply "DEBUG_ADC5,TEMP=25" gives the last line "TEMP(—) = 25", and
            // any key the reply lacks prints as "?".
            append("TEMP(\u2014) = ${entries["TEMP"] ?: "?"}")
        }
    } catch (e: Exception) {
        // Any parse failure falls back to showing the raw reply, so the caller always gets some
        // text.
        raw
    }
}

fun formatCalXy10Result(raw: String, language: String): String {
    // Error replies pass through unchanged, as in formatAdc5Result.
    if (raw.startsWith("ERR:")) return raw
    return try {
        val payload = raw.substringAfter("").trim().trimEnd(*charArrayOf())
        val entries = payload.split(",").associate { p ->
            val parts = p.split("=")
            parts[0].trim() to (parts.getOrNull(1)?.trim() ?: "?")
        }
        // Looks up a key in the parsed pairs and returns "?" when it is absent, so every line of
        // the output is filled even for a partial reply.
        fun v(key: String) = entries[key] ?: "?"
        buildString {
            appendLine("")
            appendLine("${v("")}, ${v("")})")
            appendLine("${v("")}, ${v("")})")
            appendLine("")
            appendLine("${v("")}, ${v("")})")
            appendLine("${v("")}, ${v("")})")
            appendLine("")
            appendLine("${v("")}, ${v("")})")
            appendLine("${v("")}, ${v("")})")
            appendLine("")
            appendLine("${v("")}, ${v("")})")
            appendLine("${v("")}, ${v("")})")
            appendLine("")
            appendLine("${v("")}, ${v("")})")
            append("${v("")}, ${v("")})")
        }
    } catch (e: Exception) {
        // Any exception during parsing returns the unparsed reply instead of a partly built
        // result.
        raw
    }
}
