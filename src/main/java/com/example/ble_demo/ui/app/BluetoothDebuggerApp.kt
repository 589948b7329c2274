/*
 * Root composable: it gets the BluetoothViewModel, builds a Bluetooth action launcher bound to
 * that model, and shows the debugger content under a titled top bar. A scan request from the
 * content is sent through the launcher as a SCAN action.
 */
package com.example.ble_demo.ui.app

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.ble_demo.BluetoothViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BluetoothDebuggerApp() {
    // The ViewModel is scoped to the nearest ViewModelStoreOwner, so each recomposition gets the
    // same instance.
    val viewModel: BluetoothViewModel = viewModel()
    val requestBluetooth = bluetoothActionLauncher(viewModel, "zh")

    Scaffold(topBar = { TopAppBar(title = { Text("Bluetooth Debugger") }) }) { padding ->
        BluetoothDebuggerContent(
            viewModel = viewModel,
            onScan = { requestBluetooth(BluetoothAction.SCAN) },
            modifier = Modifier.fillMaxSize().padding(padding)
        )
    }
}
