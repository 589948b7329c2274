/*
 * Shows a small tappable chip with the current chart time window and, when tapped, a dropdown of
 * 60, 300 and 1800 seconds. The caller owns the selected value: the chip only reads seconds and
 * reports a pick through onChange, while the open or closed flag stays local.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 图表时间范围下拉菜单
 * 选项：60s、5min、30min
 */
@Composable
fun ChartTimeMenu(
  seconds: Int,
  language: String,
  onChange: (Int) -> Unit,
) {
  // The menu-open flag is remembered so it survives recomposition, and it is reset both on dismiss
  // and after a pick.
  var expanded by remember { mutableStateOf(false) }
  Box {
    Surface(
      modifier = Modifier.height(32.dp).clickable { expanded = true },
      shape = RoundedCornerShape(8.dp),
      color = Color(0xFFE3F2FD)  // 浅蓝色背景
    ) {
      Row(
        modifier = Modifier.padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
      ) {
        // 60 shows as "60s"; any other value is shown in whole minutes by integer division, e.g.
        // 300 gives "5min" and 90 gives "1min".
        val label = if (seconds == 60) "60s" else "${seconds / 60}min"
        Text(
          text = label,
          fontSize = 12.sp,
          color = Color(0xFF2196F3)  // 蓝色文字
        )
        // 下拉箭头
        Text(
          text = "▾",
          fontSize = 9.sp,
          color = Color(0xFF2196F3)
        )
      }
    }
    // The menu sits in the same Box as the chip, so it is anchored to the chip.
    DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
      // The options are in seconds, and each item's template is given v / 60, so 60 passes 1. The
      // check mark appears only when seconds exactly equals an option.
      listOf(60, 5 * 60, 30 * 60).forEach { v ->
        DropdownMenuItem(
          text = {
            val mark = if (seconds == v) "✓ " else ""
            Text(mark + String.format(StringResources.getString("realtimeWindowMinutes", language), v / 60))
          },
          onClick = { onChange(v); expanded = false }
        )
      }
    }
  }
}
