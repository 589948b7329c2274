/*
 * Draws a picker for the battery's float-voltage strategy. It works out which preset the current
 * config matches, shows the three presets as a segmented row with a hint below, and can show a red
 * conflict warning. A click passes the config, the chosen option, the change callback and a setter
 * for the warning flag to onStrategyChosen. That warning flag is local state that resets whenever
 * the config's fastChargeVoltage changes.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.model.BatteryConfig
import com.example.ble_demo.utils.FloatVoltagePresets
import com.example.ble_demo.utils.FloatVoltageStrategy

// Float voltage strategy selector: a segmented row of strategy choices, a hint
// for the inferred strategy and a warning when the chosen target conflicts.
@Composable
private fun FloatVoltageStrategySelector(
    config: BatteryConfig,
    onConfigChange: (BatteryConfig) -> Unit,
    languageCode: String,
    enabled: Boolean = true
) {
    // The strategy is inferred again from the config on each recomposition. A null result leaves
    // every segment unhighlighted and picks the custom-value hint below.
    val strategy = FloatVoltagePresets.inferStrategy(config)
    // The order of this list sets the left-to-right order of the segments and decides which one is
    // last for the divider check.
    val options = listOf(
        FloatVoltageStrategy.LONGEVITY to "floatStrategyLongevity",
        FloatVoltageStrategy.BALANCED to "floatStrategyBalanced",
        FloatVoltageStrategy.HIGH_RESERVE to "floatStrategyHighReserve",
    )
    // The match covers every strategy value plus null. For example, a config that matches no
    // preset gives null, which maps to "floatStrategyCustomValue".
    val hintKey = when (strategy) {
        FloatVoltageStrategy.LONGEVITY -> "floatStrategyLongevityHint"
        FloatVoltageStrategy.BALANCED -> "floatStrategyBalancedHint"
        FloatVoltageStrategy.HIGH_RESERVE -> "floatStrategyHighReserveHint"
        null -> "floatStrategyCustomValue"
    }
    // Keying remember on fastChargeVoltage throws the state away when that voltage changes, so the
    // warning goes back to hidden. Other config changes keep its current value. It is only ever
    // set through the lambda handed to onStrategyChosen.
    var showTargetConflictHint by remember(config.fastChargeVoltage) { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = StringResources.getString("floatStrategy", languageCode),
                color = Color(0xFF333333),
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
            HelpTooltipIcon(
                text = StringResources.getString("floatStrategyHelp", languageCode),
                languageCode = languageCode,
            )
        }

        // Clipping comes before the border and background, so the selected segment's tint is cut
        // to the rounded corners instead of poking past them.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(36.dp)
                .clip(RoundedCornerShape(10.dp))
                .border(1.dp, Color(0xFFD0D0D0), RoundedCornerShape(10.dp))
                .background(Color(0xFFF7F7F7), RoundedCornerShape(10.dp)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            options.forEachIndexed { index, (option, labelKey) ->
                val isSelected = strategy == option
                // With weight(1f), the three segments share equally the width left after the 1dp
                // dividers.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .background(if (isSelected) Color(0xFF1976D2).copy(alpha = 0.16f) else Color.Transparent)
                        .clickable(enabled = enabled) {
                            // Passing the setter lets the click handling raise or clear the
                            // conflict warning. When enabled is false, clickable ignores taps, so
                            // neither the config nor the warning can change.
                            onStrategyChosen(config, option, onConfigChange, { showTargetConflictHint = it })
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = StringResources.getString(labelKey, languageCode),
                        color = if (isSelected) Color(0xFF1976D2) else Color(0xFF333333),
                        fontSize = 11.sp,
                        fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                        textAlign = TextAlign.Center,
                        maxLines = 2,
                    )
                }

                // Dividers go only between segments. With three options, lastIndex is 2, so
                // indices 0 and 1 each get one divider and the last segment gets none.
                if (index < options.lastIndex) {
                    Box(
                        modifier = Modifier
                            .width(1.dp)
                            .fillMaxHeight()
                            .background(Color(0xFFD0D0D0))
                    )
                }
            }
        }

        // The hint follows the inferred strategy. It turns orange only for HIGH_RESERVE and is
        // grey otherwise, custom values included.
        Text(
            text = StringResources.getString(hintKey, languageCode),
            color = if (strategy == FloatVoltageStrategy.HIGH_RESERVE) Color(0xFFE65100) else Color(0xFF666666),
            fontSize = 11.sp,
            maxLines = 2,
        )
        // The warning stays hidden until a strategy click sets the flag. It also disappears once
        // fastChargeVoltage changes.
        if (showTargetConflictHint) {
            Text(
                text = StringResources.getString("floatStrategyTargetConflict", languageCode),
                color = Color(0xFFD32F2F),
                fontSize = 11.sp,
            )
        }
    }
}
