/*
 * The debugger's received-data tab: the raw entries the manager keeps, oldest first, or a
 * placeholder while there are none. It only displays and takes no callbacks.
 */
package com.example.ble_demo.ui.components.tabs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.ui.components.StringResources

/**
 * 数据接收标签页
 */
@Composable
fun DataReceiveTab(receivedData: List<String>) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        if (receivedData.isEmpty()) {
            item { Text(StringResources.getString("noData", "zh"), color = Color.Gray) }
        }
        items(receivedData) { data ->
            Text(data, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
        }
    }
}
