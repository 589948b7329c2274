/*
 * The card that settings sections sit in: a full-width rounded white card with 16dp of padding. An
 * optional title row, with an optional tinted icon before it, is drawn above the content.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * content comes last so callers can pass it as a trailing lambda. iconColor defaults to blue and
 * has no effect unless both a title and an icon are given.
 */
@Composable
fun SettingsCard(
    title: String? = null,
    icon: ImageVector? = null,
    iconColor: Color = Color(0xFF1976D2),
    content: @Composable ColumnScope.() -> Unit
) {
    // The card has a white container, 2dp elevation and 12dp corners, and fillMaxWidth makes it
    // span its parent.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        // spacedBy(12.dp) puts 12dp between the title row and the first child, and between each
        // child the content emits.
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The icon is drawn only together with a title.
            if (title != null) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // A null icon leaves only the title text, with no gap reserved before it,
                    // because spacedBy adds space only between children that exist.
                    if (icon != null) {
                        Icon(
                            imageVector = icon,
                            contentDescription = null,
                            tint = iconColor,
                            modifier = Modifier.size(20.dp)
                        )
                    }
                    Text(
                        text = title,
                        color = Color(0xFF333333),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
            // content runs with this Column as its receiver, so its children stack vertically with
            // the card's spacing. With no title, the content starts right at the top padding.
            content()
        }
    }
}
