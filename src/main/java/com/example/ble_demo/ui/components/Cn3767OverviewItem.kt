/*
 * Draws one overview row: a numbered pill badge, a column with the key's label above its voltage
 * label, and a right-aligned current label. All three labels come from cn3767OverviewLabel with
 * the same language. The voltage and current keys are taken from parallel lists at the row's
 * index. isSelected only changes the badge colours.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Both voltageKeys and currentKeys must hold an element at index, because an out-of-range index
 * throws IndexOutOfBoundsException.
 */
@Composable
private fun Cn3767OverviewItem(
    isSelected: Boolean,
    currentKeys: List<String>,
    index: Int,
    key: String,
    voltageKeys: List<String>,
    language: String,
) {
    Row(
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // RoundedCornerShape(50) means a 50 percent corner radius, so the badge draws as a pill.
        Surface(
            shape = RoundedCornerShape(50),
            color = Color(if (isSelected) 0xFF2785B6 else 0xFFF0F5F8),
        ) {
            // The badge is one-based, so index 0 shows "1".
            Text(
                text = (index + 1).toString(),
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                color = if (isSelected) Color.White else Color(0xFF6D8797),
                style = MaterialTheme.typography.labelSmall,
            )
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = cn3767OverviewLabel(language, key),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                text = cn3767OverviewLabel(language, voltageKeys[index]),
                color = Color(0xFF708B9B),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The weights 1f and 0.48f share the width left after the badge, so this label gets about
        // 0.48/1.48, roughly a third.
        Text(
            text = cn3767OverviewLabel(language, currentKeys[index]),
            modifier = Modifier.weight(0.48f),
            color = Color(0xFF477389),
            textAlign = TextAlign.End,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
