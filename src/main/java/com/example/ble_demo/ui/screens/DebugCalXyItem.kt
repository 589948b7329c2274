/*
 * Renders a debug card whose button asks BluetoothViewModel.readCalXy10 for calibration text, then
 * shows that text as numbered data points followed by red error lines. The item keeps two pieces
 * of Compose state: the returned text and a loading flag. A click sets the flag, and the callback
 * stores the text and clears the flag, which recomposes the card. The text is split into lines,
 * and the first line starting with "ERROR:", if any, marks where the data points end. Each data
 * line with at least two space-separated fields is shown as a CalX and DeltaE pair.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GridOn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.ble_demo.BluetoothViewModel
import com.example.ble_demo.ui.components.StringResources

/**
 * Holds the language code passed to StringResources for every label, and the view model that
 * performs the read; invoking it inside a lazy list item emits the card.
 */
class DebugCalXyItem(
    private val language: String,
    private val bluetoothViewModel: BluetoothViewModel
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Kept with remember, so the text and flag survive recomposition but reset to empty and
        // false when this item leaves and re-enters composition.
        var calXyResult by remember { mutableStateOf("") }
        var calXyLoading by remember { mutableStateOf(false) }

        DebugCard(
            title = StringResources.getString("readCalXy10Title", language),
            icon = Icons.Default.GridOn,
            iconColor = Color(0xFF00897B)
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Button(
                    onClick = {
                        calXyLoading = true
                        bluetoothViewModel.readCalXy10 { result ->
                            calXyResult = result
                            // Clearing the flag re-enables the button and swaps the spinner back
                            // to the plain label; an empty result still leaves the result card
                            // hidden.
                            calXyLoading = false
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !calXyLoading
                ) {
                    if (calXyLoading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            strokeWidth = 2.dp,
                            color = MaterialTheme.colorScheme.onPrimary
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = StringResources.getString(
                                "readingCalXy10",
                                language
                            )
                        )
                    } else {
                        Text(
                            text = StringResources.getString(
                                "readCalXy10Button",
                                language
                            )
                        )
                    }
                }

                // Nothing is shown until a non-empty result arrives, so an empty string from the
                // read looks the same as no read at all.
                if (calXyResult.isNotEmpty()) {
                    Card(
                        colors = CardDefaults.cardColors(
                            containerColor = Color(0xFFF5F5F5)
                        )
                    ) {
                        Column(modifier = Modifier.padding(8.dp)) {
                            Text(
                                text = "ðŸ“Š ${StringResources.getString("calXy10CalibrationData", language)}:",
                                style = MaterialTheme.typography.bodySmall,
                                fontWeight = FontWeight.Bold
                            )

                            // Lines before an "ERROR:" line are data points; the error line and the one after it are shown in red
                            val lines = calXyResult.lines()
                            // Gives -1 when no line starts with "ERROR:", which makes every line a
                            // data line.
                            val errorMarkerIndex =
                                lines.indexOfFirst { it.startsWith("ERROR:") }

                            // An error on the very first line means there are no data points, so
                            // only that line and the next are shown, without the indented data
                            // column.
                            if (errorMarkerIndex == 0) {
                                Text(
                                    text = lines[0],
                                    color = Color.Red,
                                    style = MaterialTheme.typography.bodySmall
                                )
                                // Guards against a result that is a single error line.
                                if (lines.size > 1) {
                                    Text(
                                        text = lines[1],
                                        color = Color.Red,
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                }
                            } else {
                                Column(modifier = Modifier.padding(start = 16.dp)) {
                                    val dataLines = if (errorMarkerIndex == -1) {
                                        lines
                                    } else {
                                        lines.take(errorMarkerIndex)
                                    }
                                    // At most ten data lines are shown, numbered from 1; for
                                    // example "12 0.5\n30\nERROR: x\ndetail" gives Value1 with
                                    // CalX 12 and DeltaE 0.5, Value2 shown raw as 30, then "ERROR:
                                    // x" and an indented "detail" in red.
                                    dataLines.take(10).forEachIndexed { idx, point ->
                                        val parts = point.split(" ")
                                        // Splitting on single spaces means fields past the second
                                        // are dropped, and two adjacent spaces make an empty
                                        // field, so "12  0.5" shows an empty DeltaE.
                                        if (parts.size >= 2) {
                                            Text(
                                                text = "Value${idx + 1}: CalX = ${parts[0]} â†’ DeltaE = ${parts[1]}",
                                                style = MaterialTheme.typography.bodySmall
                                            )
                                        } else {
                                            // Lines without a space, including the empty line a
                                            // trailing newline produces, are printed as they are.
                                            Text(
                                                text = "Value${idx + 1}: $point",
                                                style = MaterialTheme.typography.bodySmall
                                            )
                                        }
                                    }

                                    // The range check skips this block when there is no marker
                                    // (index -1); index 0 never gets here because the branch above
                                    // handles it.
                                    if (errorMarkerIndex in lines.indices) {
                                        Spacer(modifier = Modifier.height(8.dp))
                                        Text(
                                            text = lines[errorMarkerIndex],
                                            color = Color.Red,
                                            style = MaterialTheme.typography.bodySmall
                                        )
                                        // The line after the error is indented a further 8 dp and
                                        // is absent when the error is the last line.
                                        if (errorMarkerIndex + 1 < lines.size) {
                                            Text(
                                                text = lines[errorMarkerIndex + 1],
                                                color = Color.Red,
                                                style = MaterialTheme.typography.bodySmall,
                                                modifier = Modifier.padding(start = 8.dp)
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
