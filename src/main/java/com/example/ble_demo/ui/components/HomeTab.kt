/*
 * Renders the home tab as a lazy column that holds an optional pause notice, a hero card of live
 * charging readings, and a refresh button. Next to the live data it shows the newest evaluable key
 * record, read from a private SharedPreferences store in which each device id maps to a Base64
 * blob and "last_device" holds the most recently connected id. A change listener on that store
 * re-reads the record whenever a relevant key is written. While disconnected, every live value
 * passed to the hero becomes NaN or an UNKNOWN state.
 */
package com.example.ble_demo.ui.components

import android.content.Context
import android.util.Base64
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.ble.ConnectionState
import com.example.ble_demo.ble.KeyRecordCache
import com.example.ble_demo.ble.KeyRecordCurve
import com.example.ble_demo.ble.VehicleState
import com.example.ble_demo.ble.latestEvaluableKeyRecord
import com.example.ble_demo.model.CapacityMeterData
import com.example.ble_demo.ui.theme.appPageBackgroundBrush

@Composable
fun HomeTab(
    capacityMeterData: CapacityMeterData,
    bluetoothData: BluetoothSolarData,
    connectionState: ConnectionState,
    language: String,
    displayBatteryVoltage: Float,
    displaySolarVoltage: Float,
    deviceId: String?,
    onOpenBattery: () -> Unit,
    onRefreshData: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // The application context is taken so that the preferences lookup does not hold on to the
    // current activity.
    val context = LocalContext.current.applicationContext
    // Remembered so that one SharedPreferences instance is kept, which also keeps the
    // DisposableEffect key stable across recompositions.
    val prefs = remember {
        context.getSharedPreferences("key_record_cache_v1", Context.MODE_PRIVATE)
    }
    // Reads the newest evaluable key record for the given device, falling back to the last connected one
    fun readLatest(): KeyRecordCurve? {
        // A blank deviceId is treated like null, so both fall back to the stored id, and with no
        // id at all there is no record.
        val id = deviceId?.takeIf(String::isNotBlank)
            ?: prefs.getString("last_device", null)
            ?: return null
        // Any exception from Base64 decoding of malformed text or from KeyRecordCache.decode
        // becomes null, so a corrupt entry shows no record instead of failing composition.
        return runCatching {
            KeyRecordCache.decode(Base64.decode(prefs.getString(id, "").orEmpty(), Base64.NO_WRAP))
                .latestEvaluableKeyRecord()
        }.getOrNull()
    }
    // Keyed on deviceId, so switching devices rebuilds the state with a fresh read; otherwise only
    // the listener updates it.
    var latest by remember(deviceId) { mutableStateOf(readLatest()) }
    LaunchedEffect(deviceId, connectionState) {
        // The id is stored only once connected with a non-blank id; that write fires the listener
        // with "last_device", which re-reads the record.
        if (connectionState == ConnectionState.CONNECTED && !deviceId.isNullOrBlank()) {
            prefs.edit().putString("last_device", deviceId).apply()
        }
    }
    DisposableEffect(prefs, deviceId) {
        // The listener reacts to a null key (a cleared store), to "last_device", or to the watched
        // device's own key; with a null deviceId it compares against the stored last device at
        // call time.
        val listener = android.content.SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == null || key == "last_device" || key == (deviceId ?: prefs.getString("last_device", null))) latest = readLatest()
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        // Unregistering when deviceId changes or the tab leaves composition stops an old listener,
        // holding an old deviceId, from writing into the state.
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    LazyColumn(
        modifier = modifier.fillMaxSize().background(appPageBackgroundBrush).padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The notice appears only while connected and while fast battery capture is active.
        if (connectionState == ConnectionState.CONNECTED && bluetoothData.batteryFastCapture) item { Text(text = StringResources.getString("krPaused", language)) }
        
        item {
            val isConnected = connectionState == ConnectionState.CONNECTED
            AutomotiveHero(
                solarActive = isConnected && bluetoothData.cn3767State.charging,
                language = language,
                stateLabel = StringResources.getString("cn3767_${if (isConnected) bluetoothData.cn3767State.name else "UNKNOWN"}", language),
                vehicleState = if (isConnected) bluetoothData.vehicleState else VehicleState.UNKNOWN,
                batteryVoltage = if (isConnected) displayBatteryVoltage else Float.NaN,
                solarVoltage = if (isConnected) displaySolarVoltage else Float.NaN,
                chargeBranchCurrent = if (isConnected) bluetoothData.chargeCurrent else Float.NaN,
                chargeBranchPower = if (isConnected) bluetoothData.chargePower else Float.NaN,
                stateOfCharge = estimatedBatterySoc(bluetoothData, isConnected),
                socUnavailableReason = when {
                    !isConnected -> "socDisconnected"
                    // The order decides the message: disconnected wins, then a NaN, infinite or
                    // non-positive battery voltage such as 0f gives "socInvalidMeasurement", and
                    // any other voltage gives "socNotReported".
                    !bluetoothData.batteryVoltage.isFinite() || bluetoothData.batteryVoltage <= 0f -> "socInvalidMeasurement"
                    else -> "socNotReported"
                },
                todaySolarGeneration = if (isConnected) capacityMeterData.todayGeneration else Float.NaN,
                totalSolar = if (isConnected) capacityMeterData.totalGeneration else Float.NaN,
                curve = latest,
                onOpenBattery = onOpenBattery
            )
        }
        item { HomeActionButtons(language, onRefreshData) }
        item { Spacer(modifier = Modifier.height(8.dp)) }
    }
}

@Composable
private fun ConnectionStatus(connected: Boolean, label: String, onClick: () -> Unit = {}) = Unit

@Composable
fun HomeActionButtons(language: String, onRefreshData: () -> Unit) {
    // With a single weighted child, the refresh button spans the full row width.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // 刷新按钮
        OutlinedButton(
            onClick = onRefreshData,
            modifier = Modifier.weight(1f)
        ) {
            Text(
                text = StringResources.getString("refresh", language),
                textAlign = TextAlign.Center,
                maxLines = 1
            )
        }
        
    }
}
