/*
 * Gates a Bluetooth scan or quick connect behind runtime permissions and the adapter being on, and
 * returns a callback the UI invokes with the chosen action. The callback stores the pending action
 * in saveable state, then proceeds directly, shows an explanation dialog first (before Android
 * 12), or requests permissions. Permission results lead to the enable-Bluetooth request or to a
 * dialog offering the app settings screen. Only finish() runs the action, and every refused or
 * cancelled path clears the action so the next call is accepted.
 */
package com.example.ble_demo.ui.app

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.example.ble_demo.BluetoothViewModel
import com.example.ble_demo.ui.components.StringResources

@Composable
internal fun bluetoothActionLauncher(
    vm: BluetoothViewModel,
    language: String,
): (BluetoothAction) -> Unit {
    val activity = LocalContext.current as Activity
    // A non-null value means a request is in progress; rememberSaveable keeps it across activity
    // recreation while system screens are open.
    var action by rememberSaveable { mutableStateOf<BluetoothAction?>(null) }
    var notice by rememberSaveable { mutableStateOf<PermissionNotice?>(null) }
    // Below Android 12, scanning needs location permission rather than the nearby-devices
    // permissions, which changes the dialog text and adds an explanation step before the request.
    val legacy = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
    // Clears the action before acting so the callback accepts new calls, then rechecks both
    // conditions because the user may have changed them while system screens were open; a null
    // selection does nothing.
    fun finish() {
        val selected = action
        action = null
        if (vm.hasRequiredPermissions() && vm.isBluetoothEnabled()) {
            when (selected) {
                BluetoothAction.SCAN -> vm.startScan()
                BluetoothAction.QUICK -> vm.quickAutoConnect()
                null -> Unit
            }
        }
    }
    val enableLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            finish()
        } else {
            action = null
            Toast.makeText(
                activity,
                StringResources.getString("enableBluetoothHint", language),
                Toast.LENGTH_SHORT
            ).show()
        }
    }
    val settingsLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // The settings screen returns no grant information, so the result code is ignored and
            // permissions are read again.
            if (vm.hasRequiredPermissions()) {
                if (action != null) {
                    if (vm.isBluetoothEnabled()) {
                        finish()
                    } else {
                        enableLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
                    }
                }
            } else {
                action = null
            }
        }
    // Returns early when a dialog or refusal has already cleared the action.
    fun afterPermission() {
        if (action == null) return
        if (vm.isBluetoothEnabled()) finish() else enableLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
    }
    val permissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            if (vm.hasRequiredPermissions()) {
                afterPermission()
            } else if (permissions.isEmpty()) {
                action = null
            } else {
                // A refusal without a rationale means the system will not ask again, so point to the settings.
                notice = if (
                    permissions.all { (permission, granted) ->
                        granted || activity.shouldShowRequestPermissionRationale(permission)
                    }
                ) {
                    // Example: two permissions, one refused but with a rationale available, gives
                    // DENIED; if that refused one has no rationale, it gives SETTINGS. The action
                    // stays set until the dialog is closed.
                    PermissionNotice.DENIED
                } else {
                    PermissionNotice.SETTINGS
                }
            }
        }
    // The dialog shows while notice is non-null, and every button clears it first so it is not
    // shown again.
    notice?.let { current ->
        AlertDialog(
            onDismissRequest = { action = null; notice = null },
            confirmButton = {
                TextButton(onClick = {
                    notice = null
                    when (current) {
                        // EXPLAIN is only set on the legacy path, so confirming here makes the
                        // actual permission request.
                        PermissionNotice.EXPLAIN -> permissionLauncher.launch(vm.getRequiredPermissions())
                        // DENIED only acknowledges the refusal and has no cancel button, so this
                        // is the only way to close it besides dismissing.
                        PermissionNotice.DENIED -> { action = null; notice = null }
                        PermissionNotice.SETTINGS -> settingsLauncher.launch(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:${activity.packageName}")
                            )
                        )
                    }
                }) {
                    Text(
                        StringResources.getString(
                            if (current == PermissionNotice.SETTINGS) "openPermissionSettings" else "confirm",
                            language
                        )
                    )
                }
            },
            dismissButton = {
                if (current != PermissionNotice.DENIED) {
                    TextButton(onClick = { action = null; notice = null }) { Text(StringResources.getString("cancel", language)) }
                }
            },
            text = {
                Text(
                    StringResources.getString(
                        if (legacy) "legacyScanPermission" else "nearbyPermission",
                        language
                    )
                )
            }
        )
    }
    // Calls made while an action is pending are ignored, so repeated taps do not stack permission
    // requests.
    return { selected ->
        if (action == null) {
            action = selected
            if (vm.hasRequiredPermissions()) {
                afterPermission()
            } else if (legacy) {
                notice = PermissionNotice.EXPLAIN
            } else {
                permissionLauncher.launch(vm.getRequiredPermissions())
            }
        }
    }
}
