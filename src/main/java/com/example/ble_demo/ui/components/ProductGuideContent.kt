/*
 * Renders one page of a paged product guide in the chosen language. Page 0 shows a full-size key
 * animation, while every other page shows a scrollable column of text, notes, rows and plots. All
 * of that text comes from guideText lookups by key. The pager state is read only to tell the
 * animation whether page 0 is the current page.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun ColumnScope.ProductGuideContent(page: Int, language: String, pager: PagerState) {
    // Page 0 returns early so the animation fills the scope without the scroll column. guideActive
    // is true only while the pager's current page is 0, so it can be false while page 0 is still
    // composed but not current.
    if (page == 0) {
        KeyGuideAnimation(language = language, guideActive = pager.currentPage == 0, modifier = Modifier.fillMaxSize())
        return
    }
    // All non-zero pages share this column, which scrolls vertically with 16 dp padding and 14 dp
    // between children, so long text stays reachable.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Any index other than 1 to 3, including negative ones, falls to the else branch and shows
        // a single body text.
        when (page) {
            1 -> {
                GuideRows(guideText(language, "guidePv"), guideText(language, "guidePvRows"))
                GuideRows(guideText(language, "guideCom"), guideText(language, "guideComRows"))
                Text(guideText(language, "guideLedNote"), style = MaterialTheme.typography.bodySmall)
            }
            2 -> {
                Text(guideText(language, "simpleChargeIntro"))
                GuideNote(
                    "${guideText(language, "simpleMpptHeading")}\n" +
                        "${guideText(language, "simpleMpptBody")}\n" +
                        guideText(language, "simpleMpptMethod")
                )
                Text(guideText(language, "simpleCurveTitle"), fontWeight = FontWeight.SemiBold)
                Cn3767VoltageCurve(selectedStage = -1)
                Text(guideText(language, "simpleProcessAxis"), style = MaterialTheme.typography.bodySmall)
                // Each stage label is numbered from index + 1, so the four keys render as "1 · …"
                // through "4 · …".
                listOf(
                    "simpleStageRecovery",
                    "simpleStageCharge",
                    "simpleStageNearFull",
                    "simpleStageMaintain"
                ).forEachIndexed { index, key ->
                    Text("${index + 1} · ${guideText(language, key)}", style = MaterialTheme.typography.bodySmall)
                }
                // The rows string is built as three newline-separated label|value lines. Only the
                // current row's value comes from a lookup; the target and maintain voltages are
                // the fixed texts "14.80 V" and "13.55 V".
                GuideRows(
                    guideText(language, "simpleReference"),
                    guideText(language, "simpleCurrentLabel") + "|" +
                        guideText(language, "simpleCurrentTarget") + "\n" +
                        guideText(language, "simpleTargetLabel") + "|14.80 V\n" +
                        guideText(language, "simpleMaintainLabel") + "|13.55 V"
                )
                Text(guideText(language, "simpleCurveNote"), style = MaterialTheme.typography.bodySmall)
            }
            3 -> {
                Text(guideText(language, "guideSocLead"), fontWeight = FontWeight.SemiBold)
                GuideSocPlot(guideText(language, "guideSocAxis"), guideText(language, "guideVoltageAxis"))
                GuideNote(guideText(language, "guideSocRelax"))
                Text(guideText(language, "guideSocNote"), style = MaterialTheme.typography.bodySmall)
            }
            else -> Text(guideText(language, "guideOtherBody"), style = MaterialTheme.typography.bodyMedium)
        }
    }
}
