/*
 * Adds a full-width lazy-list button that asks the view model to refresh its data on every click.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.example.ble_demo.BluetoothViewModel

/**
 * 刷新数据按钮组件
 */
class RefreshButtonItem(
    private val bluetoothViewModel: BluetoothViewModel
) {
    @Composable
    fun LazyItemScope.Content() {
        // No loading flag guards this button, so repeated taps each call refreshData.
        Button(
            onClick = { bluetoothViewModel.refreshData() },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(text = "Refresh(forced)")
        }
    }
}
