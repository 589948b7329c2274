/*
 * The debugger's ASCII console: a command field with a send button above the list of sent (→)
 * and received (←) lines. The typed text is hoisted by the caller; a send hands the trimmed text
 * on and is possible only while connected.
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
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.ui.components.StringResources

/**
 * ASCII 通信标签页
 */
@Composable
fun AsciiCommunicationTab(
    asciiData: List<String>,
    isConnected: Boolean,
    inputText: String,
    onInputChange: (String) -> Unit,
    onSendCommand: (String) -> Unit
) {
    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The field shows inputText and reports each edit through onInputChange without
            // keeping text of its own. If the caller does not feed changes back into inputText,
            // typing has no visible effect.
            OutlinedTextField(
                value = inputText,
                onValueChange = onInputChange,
                modifier = Modifier.weight(1f),
                label = { Text(StringResources.getString("asciiCommand", "zh")) },
                singleLine = true
            )
            // Send is enabled only while connected and when the text has a non-space character.
            // The text is trimmed before it is handed on, so "  AT  " sends "AT". The field is not
            // cleared here.
            Button(
                onClick = { onSendCommand(inputText.trim()) },
                enabled = isConnected && inputText.isNotBlank()
            ) {
                Text(StringResources.getString("send", "zh"))
            }
        }
        // The log fills the rest of the column below the input row and scrolls on its own.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // There is one row per entry in list order, starting at index 0. Each row receives the
            // whole list and its own index rather than the string itself.
            items(asciiData.size) { index ->
                AsciiCommunicationItemContent(asciiData, index)
            }
        }
    }
}

/**
 * 单条 ASCII 记录的正文
 */
@Composable
fun AsciiCommunicationItemDetail(item: String) {
    // A record is shown as is, in 12sp monospace text, full width with 12dp of padding.
    Text(
        text = item,
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp),
        fontSize = 12.sp,
        fontFamily = FontFamily.Monospace
    )
}
