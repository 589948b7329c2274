/*
 * Renders one label/value pair as a full-width row, with a gray label on the left and a
 * right-aligned value. Width is split 40/60 by weight, and each row gets 4dp of vertical padding.
 */
package com.example.ble_demo.ui.components.atoms

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * 信息行原子组件 - 显示键值对
 */
@Composable
fun InfoRow(
    label: String,
    value: String
) {
    // The two weights add up to 1, so the texts share the whole row and the label's 12dp end gap
    // sits inside its 40% share. Top alignment keeps the label on the first line when a long value
    // wraps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        // 标签
        Text(
            text = label,
            modifier = Modifier
                .weight(0.4f)
                .padding(end = 12.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = Color.Gray
        )

        // 数值（右对齐）
        Text(
            text = value,
            modifier = Modifier.weight(0.6f),
            style = MaterialTheme.typography.bodyMedium,
            textAlign = androidx.compose.ui.text.style.TextAlign.End
        )
    }
}
