/*
 * Entry activity that, when created, sets a Compose content tree showing BluetoothDebuggerApp
 * inside Ble_demoTheme; it holds no state and creates no view models of its own.
 */
package com.example.ble_demo

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.example.ble_demo.ui.app.BluetoothDebuggerApp
import com.example.ble_demo.ui.theme.Ble_demoTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            Ble_demoTheme {
                BluetoothDebuggerApp()
            }
        }
    }
}
