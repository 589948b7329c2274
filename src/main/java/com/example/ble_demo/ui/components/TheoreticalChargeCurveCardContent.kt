/*
 * Builds the scrollable body of an expanded card that charts a theoretical charge curve for a
 * BatteryConfig. A header row holds the localized title and a close action that clears
 * showExpandedChart. A segmented selector below it writes the chosen ExpandedChartMode into
 * expandedMode. Both states belong to the caller, so each click recomposes this content and swaps
 * the canvas drawn in the chart box, while SOC mode also adds a voltage summary above the chart
 * and a disclaimer below it. All visible text is looked up by key through StringResources in the
 * given language.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.model.BatteryConfig

/**
 * Returns a composable lambda instead of being composable itself, so the caller decides where the
 * content is invoked, and the MutableState objects passed in are read at composition time inside
 * that lambda.
 */
internal fun TheoreticalChargeCurveCardContent(config: BatteryConfig, language: String, showExpandedChart: MutableState<Boolean>, expandedMode: MutableState<ExpandedChartMode>): @Composable () -> Unit = {
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = StringResources.getString("theoreticalChargeCurve", language),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            // Only sets the flag to false, and whatever reads showExpandedChart decides how the
            // card is dismissed.
            Text(
                text = StringResources.getString("close", language),
                modifier = Modifier.clickable { showExpandedChart.value = false },
                color = Color(0xFF1976D2),
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(46.dp)
                .background(Color(0xFFF0F2F4), RoundedCornerShape(12.dp))
                .padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Creates one equally weighted segment per enum entry in declaration order. Each
            // segment highlights only when it equals the current mode.
            ExpandedChartMode.entries.forEach { mode ->
                val selected = expandedMode.value == mode
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .background(
                            if (selected) Color.White else Color.Transparent,
                            RoundedCornerShape(9.dp),
                        )
                        .clickable { expandedMode.value = mode },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = StringResources.getString(mode.stringKey, language),
                        color = if (selected) Color(0xFF1976D2) else Color(0xFF68717A),
                        fontSize = 14.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                    )
                }
            }
        }
        // The summary appears only in SOC mode, which is why the chart height below reserves extra
        // room for it.
        if (expandedMode.value == ExpandedChartMode.SOC) {
            SocVoltageSummary(config = config, language = language)
        }
        // For example, with screenHeightDp 800 this gives 752dp, so the chart gets 402dp in SOC
        // mode and 602dp otherwise. On a 400dp screen it gives 376dp, and SOC mode would leave
        // 26dp, so the 260dp floor applies.
        val screenHeight =
            LocalConfiguration.current.screenHeightDp.dp * 0.94f
        // Chart takes most of the screen, minus room for the header (and the SOC summary), but at least 260dp
        val curveAreaHeight = (screenHeight - if (expandedMode.value == ExpandedChartMode.SOC) 350.dp else 150.dp)
            .coerceAtLeast(260.dp)
        // The explicit height matters here because the parent column scrolls vertically, which
        // gives children an unbounded maximum height. Without it, the canvases' fillMaxSize would
        // have no bounded height to fill.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(curveAreaHeight)
                .background(Color(0xFFF8F9FA), RoundedCornerShape(12.dp))
                .padding(horizontal = 6.dp, vertical = 10.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Reading expandedMode here means a selector click redraws the box with the matching
            // canvas, and both canvases get the same config, language and full box size.
            when (expandedMode.value) {
                ExpandedChartMode.CURRENT_APP ->
                    ExpandedChargeStageCurveCanvas(config, language, Modifier.fillMaxSize())

                ExpandedChartMode.SOC ->
                    SocCurveCanvas(config, language, Modifier.fillMaxSize())
            }
        }
        // Shown under the chart only for the SOC curve.
        if (expandedMode.value == ExpandedChartMode.SOC) {
            Text(
                text = StringResources.getString("socCurveDisclaimer", language),
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xFF68717A),
                fontSize = 12.sp,
                lineHeight = 17.sp,
            )
        }
    }
}
