/*
 * Shows a card for reading and writing a line resistance in mΩ through a caller-supplied send
 * function. Each button launches a coroutine and keeps it in activeJob. These coroutines issue
 * commands through request, which turns the callback-style send into a suspend call capped at 30
 * s. The first callback that arrives resumes the call, and later ones are ignored because the
 * continuation is no longer active. Progress is shown as a status key looked up per language, and
 * loading disables the field and both buttons while a command runs. A change in the connection or
 * the device cancels the running coroutine and clears the shown value.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ble_demo.ble.LineResistanceProtocol

import kotlin.coroutines.resume

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The send function takes the full command string and a callback. The callback receives the
 * response text and a done flag, which are handed unchanged to LineResistanceProtocol.response
 * together with the operation name.
 */
@Composable
fun LineResistanceSettings(language: String, connected: Boolean, deviceId: String?, send: (String, (String?, Boolean) -> Unit) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    var input by remember { mutableStateOf("") }
    // This is the value last confirmed by the device, and while it is null the chip shows a dash.
    // It is set only by a query or by a save that saveVerified reports as successful.
    var currentValue by remember { mutableStateOf<Int?>(null) }
    // The status field holds a string key, not display text. activeJob is kept only so the effect
    // below can cancel it.
    var status by remember { mutableStateOf("lineReadFirst") }; var loading by remember { mutableStateOf(false) }; var activeJob by remember { mutableStateOf<Job?>(null) }
    // This starts as null, so the first connection that reports a non-null id also clears the
    // input.
    var previousDeviceId by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // This runs on the first composition and again whenever connected or deviceId changes. A
    // cancelled job never reaches its own closing loading = false, so loading has to be reset
    // here. Only a different device id clears the typed input.
    LaunchedEffect(connected, deviceId) {
        activeJob?.cancel(); loading = false; currentValue = null
        if (!connected) status = "lineDisconnected"
        else { status = "lineReadFirst"; if (deviceId != previousDeviceId) { previousDeviceId = deviceId; input = "" } }
    }
    ElevatedCard(Modifier.fillMaxWidth(), RoundedCornerShape(18.dp), CardDefaults.elevatedCardColors(Color.White)) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("mΩ", color = Color(0xFF00897B), fontWeight = FontWeight.Bold)
                Text(text(language, "lineTitle"), Modifier.weight(1f), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                IconButton({ expanded = !expanded }) { Icon(Icons.Outlined.Info, null) }
            }
            Surface(shape = RoundedCornerShape(20.dp), color = Color(0xFFE0F2F1)) {
                // The dash appears whenever the device is disconnected, even if an old
                // currentValue is still stored.
                Text(text(language, "currentEffectiveValue") + "  " + if (currentValue != null && connected) "$currentValue mΩ" else "—", Modifier.padding(horizontal = 12.dp, vertical = 7.dp), color = Color(0xFF00695C))
            }
            if (expanded) Text(text(language, "lineHint"), style = MaterialTheme.typography.bodySmall)
            // Any edit resets the status to lineReadFirst, which replaces an earlier saved, failed
            // or invalid message.
            CompactOutlinedInputField(
                value = input,
                onValueChange = { input = it; status = "lineReadFirst" },
                modifier = Modifier.fillMaxWidth(),
                enabled = connected && !loading,
                placeholder = { Text("0") },
                suffix = { Text("mΩ") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
            )
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // On success the read value is also copied into the input so it can be edited and
                // applied. A null result, from a timeout or from a reply the protocol rejects,
                // stores null and shows lineFailed.
                OutlinedButton({ activeJob = scope.launch { loading = true; status = "lineWorking"; val value = request(send, "GET_LINE_R"); currentValue = value; value?.let { input = it.toString(); status = "lineReadDone" } ?: run { status = "lineFailed" }; loading = false } }, Modifier.weight(1f), enabled = connected && !loading) { Text(text(language, "query")) }
                // Input that LineResistanceProtocol.value rejects returns before anything is
                // launched, so loading and currentValue stay as they were. During the save,
                // currentValue is cleared, so the chip shows a dash until saveVerified returns
                // true. The chip then shows the value that was sent. For example, applying 120
                // shows 120 mΩ only after verification.
                Button({ val value = LineResistanceProtocol.value(input) ?: return@Button run { status = "lineInvalid" }; activeJob = scope.launch { loading = true; status = "lineWorking"; currentValue = null; val saved = LineResistanceProtocol.saveVerified(value) { command -> request(send, command) }; status = if (saved) "lineSaved" else "lineFailed"; if (status == "lineSaved") currentValue = value; loading = false } }, Modifier.weight(1f), enabled = connected && !loading) { Text(text(language, "apply")) }
            }
            // The status key is resolved to text in the current language.
            Text(text(language, status), style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * This looks up a key for the given language through StringResources. Both the labels and the
 * status messages go through it.
 */
private fun text(language: String, key: String) = StringResources.getString(key, language)

// Sends a "$CFG," command and waits up to 30 s for the parsed response; null on timeout.
private suspend fun request(send: (String, (String?, Boolean) -> Unit) -> Unit, operation: String): Int? = withTimeoutOrNull(30_000) { suspendCancellableCoroutine<Int?> { continuation -> send("\$CFG,$operation") { response, done -> val value = LineResistanceProtocol.response(operation, response, done); if (continuation.isActive) continuation.resume(value) } } }
