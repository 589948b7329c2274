/*
 * Shows the X/Y calibration read as one lazy-list item: a titled debug card whose body is a
 * CalXyCardContent. The item owns the loading flag and result text and hands both to the card
 * content, which reads and writes them.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GridOn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color

import com.example.ble_demo.BluetoothViewModel
import com.example.ble_demo.ui.components.StringResources

/**
 * 校准X/Y组件
 */
class CalXyItem(
    private val language: String,
    private val bluetoothViewModel: BluetoothViewModel
) {
    @Composable
    fun LazyItemScope.Content() {
        // Starts empty so no result card shows before the first read; the state is lost if the
        // lazy item leaves composition.
        val calXyResult = remember { mutableStateOf("") }
        val calXyLoading = remember { mutableStateOf(false) }

        DebugCard(
            title = StringResources.getString("readCalXy10Title", language),
            icon = Icons.Default.GridOn,
            iconColor = Color(0xFF00897B)
        ) {
            CalXyCardContent(
                bluetoothViewModel = bluetoothViewModel,
                calXyLoading = calXyLoading,
                calXyResult = calXyResult,
                language = language
            ).Content()
        }
    }
}
