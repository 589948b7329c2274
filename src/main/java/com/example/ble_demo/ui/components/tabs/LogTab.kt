/*
 * The debugger's log tab: buttons to check the permissions and to clear the log above the log
 * lines, oldest first. The permission report that onCheckPermissions returns is shown above the
 * lines until the next check.
 */
package com.example.ble_demo.ui.components.tabs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.ui.components.StringResources

/**
 * 日志标签页
 */
@Composable
fun LogTab(
    logs: List<String>,
    onClearLogs: () -> Unit,
    onCheckPermissions: () -> String
) {
    // Holds the last report from onCheckPermissions. remember keeps it across recompositions, but
    // it starts empty again whenever LogTab re-enters the composition.
    var permissionReport by remember { mutableStateOf("") }
    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // onCheckPermissions runs synchronously inside the click handler, and its returned
            // string replaces the previous report.
            OutlinedButton(onClick = { permissionReport = onCheckPermissions() }) {
                Text(StringResources.getString("checkPermissions", "zh"))
            }
            // Clearing is left to the caller; the list shown here empties only when a new logs
            // list is passed in.
            OutlinedButton(onClick = onClearLogs) {
                Text(StringResources.getString("clear", "zh"))
            }
        }
        // An empty report hides this text entirely, so a check that returns "" shows nothing.
        if (permissionReport.isNotEmpty()) {
            // trimEnd drops trailing newlines and spaces so no blank gap appears between the
            // report and the log lines.
            Text(
                text = permissionReport.trimEnd(),
                modifier = Modifier.padding(horizontal = 16.dp),
                fontSize = 12.sp,
                color = Color.Gray
            )
        }
        // Inside the Column, fillMaxSize takes the height left below the buttons and the report.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            // No key is given, so log items are identified by their position in the list.
            items(logs) { line ->
                Text(line, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
            }
        }
    }
}
