/*
 * Hosts the solar controller screen: it gets two activity-scoped view models and hands both to
 * SolarControllerApp, wrapped in SolarControllerTheme, when created.
 */
package com.example.ble_demo

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.example.ble_demo.ui.app.SolarControllerApp
import com.example.ble_demo.ui.theme.SolarControllerTheme

class SolarControllerActivity : ComponentActivity() {
    /**
     * The viewModels() delegate creates the instance lazily on first access and keeps it across
     * configuration changes such as rotation.
     */
    private val viewModel: SolarControllerViewModel by viewModels()
    private val bluetoothViewModel: BluetoothViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            SolarControllerTheme {
                // The UI receives these activity-owned instances instead of creating its own, so
                // state survives recomposition and rotation.
                SolarControllerApp(
                    solarViewModel = viewModel,
                    bluetoothViewModel = bluetoothViewModel,
                )
            }
        }
    }
}
