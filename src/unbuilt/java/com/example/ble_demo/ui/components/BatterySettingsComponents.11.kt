/*
 * Shows the state of an equalization process from a status string and lets the user start or stop
 * it. The same string sets both the coloured status row and which button appears. A running or
 * paused state shows a stop button that calls onStop at once. Any other state shows a start button
 * that only opens a confirmation dialog, and onStart runs only from that dialog's confirm action.
 * All visible text is looked up by key and language through StringResources, and the only local
 * state is whether the dialog is visible.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Equalization control card, with its confirmation dialog and its start and stop buttons.
@Composable
fun EqualizationControlCard(
    equalizationState: String, // "RUNNING", "PAUSED", anything else is shown as off
    language: String,
    onStart: () -> Unit,
    onStop: () -> Unit
) {
    // A paused equalization still counts as running, so the stop button is shown.
    val isRunning = equalizationState == "RUNNING" || equalizationState == "PAUSED"
    // The flag is kept across recompositions by remember. If the card leaves the composition, the
    // flag goes back to false and an open dialog is dropped.
    var showConfirmDialog by remember { mutableStateOf(false) }

    if (showConfirmDialog) {
        // Tapping outside or pressing back only hides the dialog and never calls onStart. On
        // confirm, the flag is cleared before onStart, so the dialog closes whatever onStart does
        // with the equalization state.
        AlertDialog(
            onDismissRequest = {
                showConfirmDialog = false
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showConfirmDialog = false
                        onStart()
                    }
                ) {
                    Text(StringResources.getString("confirm", language))
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showConfirmDialog = false
                    }
                ) {
                    Text(StringResources.getString("cancel", language))
                }
            },
            title = {
                Text(
                    StringResources.getString("equalizationConfirmTitle", language),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
            },
            text = {
                Text(
                    StringResources.getString("equalizationConfirmBody", language),
                    fontSize = 13.sp
                )
            }
        )
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color(0xFFF3E5F5)
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                StringResources.getString("equalization", language),
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                color = Color(0xFF9C27B0)
            )

            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Matching is exact and case-sensitive. "PAUSED" gives the paused label in orange.
                // An empty string, "running" or an unknown value such as "STOPPED" falls to the
                // else branch and shows the off label in grey.
                val (statusText, statusColor) = when (equalizationState) {
                    "RUNNING" -> StringResources.getString("equalizationRunning", language) to Color(0xFF9C27B0)
                    "PAUSED" -> StringResources.getString("equalizationPaused", language) to Color(0xFFFF9800)
                    else -> StringResources.getString("off", language) to Color(0xFF757575)
                }
                // RoundedCornerShape(50) means 50 percent corners on the 8 dp box, which draws a
                // round dot in the status colour.
                Box(modifier = Modifier.size(8.dp).background(statusColor, RoundedCornerShape(50)))
                Text(statusText, fontSize = 13.sp, fontWeight = FontWeight.Medium, color = statusColor)
            }

            // Arrangement.End pushes whichever single button is shown to the right edge of the
            // card.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                // This test checks the same two values as the status row, so the button always
                // matches the shown status. A paused state offers stop, and there is no resume
                // button.
                if (isRunning) {
                    // onStop is passed straight through, so stopping needs no confirmation, unlike
                    // starting.
                    OutlinedButton(
                        onClick = onStop,
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFF9C27B0)),
                        border = BorderStroke(1.dp, Color(0xFF9C27B0)),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
                    ) {
                        Text(
                            text = StringResources.getString("stop", language),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                } else {
                    // This button never calls onStart itself. It only raises the dialog flag, and
                    // starting happens only if the user confirms.
                    Button(
                        onClick = {
                            showConfirmDialog = true
                        },
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF9C27B0)),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
                    ) {
                        Text(
                            text = StringResources.getString("startEqualization", language),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            }
        }
    }
}
