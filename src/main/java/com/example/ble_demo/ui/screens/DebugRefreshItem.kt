/*
 * Shows a full-width button that asks BluetoothViewModel to refresh its data; it keeps no state of
 * its own.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.example.ble_demo.BluetoothViewModel

class DebugRefreshItem(
    private val bluetoothViewModel: BluetoothViewModel
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Button(
            onClick = { bluetoothViewModel.refreshData() },
            modifier = Modifier.fillMaxWidth()
        ) {
            // Unlike the labels in DebugCalXyItem, this text is fixed and not taken from
            // StringResources.
            Text(text = "Refresh Data")
        }
    }
}
