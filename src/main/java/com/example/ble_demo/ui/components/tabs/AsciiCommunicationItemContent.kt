/*
 * Renders one entry of an ASCII communication log as a Material 3 card inside a lazy list. It
 * picks the card's container color from the entry text and passes the text to
 * AsciiCommunicationItemDetail for the body.
 */
package com.example.ble_demo.ui.components.tabs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * 单条 ASCII 通信记录；包含 "→" 的记录使用主色容器，其余使用次色容器
 */
@Composable
fun LazyItemScope.AsciiCommunicationItemContent(
    items: List<String>,
    index: Int
) {
    // index must lie within items, otherwise this lookup throws.
    val item = items[index]
    Card(
        modifier = Modifier,
        colors = CardDefaults.cardColors(
            containerColor = if (item.contains("→")) {
                MaterialTheme.colorScheme.primaryContainer
            } else {
                MaterialTheme.colorScheme.secondaryContainer
            }
        ),
        content = { AsciiCommunicationItemDetail(item) }
    )
}
