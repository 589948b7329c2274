/*
 * Shows a paged product guide in three stacked parts: a header with the current page's icon and
 * title, a horizontal pager of white cards whose content comes from ProductGuideContent, and a
 * navigation row with previous and next chevrons around one dot per page. All three parts read the
 * same pager state, so the header and the dot highlight follow both swipes and button taps. Every
 * visible string is looked up through guideText in the caller's language. The internal helpers
 * below are building blocks for guide content: a tinted note box, a two-column table and a chart
 * of charge against voltage.
 */
package com.example.ble_demo.ui.components

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryFull
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.ShowChart
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlinx.coroutines.launch

@Composable
fun ProductGuide(
    language: String,
    modifier: Modifier = Modifier,
) {
    // The keys serve both as page titles and as dot descriptions, and icons must stay
    // index-aligned with them, because both lists are indexed by currentPage.
    val pages = listOf("guideKey", "guideLeds", "guideCharge", "guideSoc", "guideOther")
    val icons = listOf(
        Icons.Default.TouchApp,
        Icons.Default.Lightbulb,
        Icons.Default.ShowChart,
        Icons.Default.BatteryFull,
        Icons.Default.HelpOutline,
    )
    // The page count comes from pages.size, so a key added without a matching icon makes
    // icons[currentPage] throw once that page becomes current.
    val pagerState = rememberPagerState { pages.size }
    // This scope is tied to the composition, so the suspending scrollToPage can be launched from
    // the click handlers below.
    val scope = rememberCoroutineScope()
    val primary = Color(0xFF21739C)

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFFF2F6F9))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = icons[pagerState.currentPage],
                contentDescription = null,
                modifier = Modifier
                    .background(Color(0xFFDFEDF4), RoundedCornerShape(11.dp))
                    .padding(9.dp),
                tint = primary,
            )
            Text(
                text = guideText(language, pages[pagerState.currentPage]),
                color = primary,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
            )
            // The weighted Box fills the rest of the header row with a thin line that fades to
            // transparent.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(2.dp)
                    .background(
                        Brush.horizontalGradient(
                            listOf(Color(0xFFB4D4E2), Color.Transparent),
                        ),
                    ),
            )
        }

        // weight(1f) gives the pager all the height left over after the header and the navigation
        // row.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.Top,
        ) { page ->
            Card(
                modifier = Modifier.fillMaxSize(),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                shape = RoundedCornerShape(18.dp),
            ) {
                ProductGuideContent(page, language, pagerState)
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // scrollToPage jumps to the page without animation, and disabling the button on page 0
            // keeps the target from becoming -1.
            IconButton(
                onClick = { scope.launch { pagerState.scrollToPage(pagerState.currentPage - 1) } },
                enabled = pagerState.currentPage > 0,
            ) {
                Icon(Icons.Default.ChevronLeft, contentDescription = guideText(language, "guidePrev"))
            }
            Row {
                // The current dot is drawn at 12 dp in the primary colour and the others at 7 dp
                // in grey, while every button stays 40 dp, so the row does not shift when the
                // selection moves.
                pages.forEachIndexed { index, title ->
                    IconButton(
                        onClick = { scope.launch { pagerState.scrollToPage(index) } },
                        modifier = Modifier.size(40.dp),
                    ) {
                        Icon(
                            Icons.Default.Circle,
                            contentDescription = guideText(language, title),
                            modifier = Modifier.size(if (pagerState.currentPage == index) 12.dp else 7.dp),
                            tint = if (pagerState.currentPage == index) primary else Color(0xFFC1D2DD),
                        )
                    }
                }
            }
            // With five pages the button is disabled at index 4, which keeps every target within
            // 0..4.
            IconButton(
                onClick = { scope.launch { pagerState.scrollToPage(pagerState.currentPage + 1) } },
                enabled = pagerState.currentPage < pages.size - 1,
            ) {
                Icon(Icons.Default.ChevronRight, contentDescription = guideText(language, "guideNext"))
            }
        }
    }
}

/**
 * Every label, title and content string on screen passes through this lookup with the same
 * language value.
 */
internal fun guideText(language: String, key: String): String {
    return StringResources.getString(key, language)
}

@Composable
internal fun GuideNote(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFE5F3F3), RoundedCornerShape(12.dp))
            .padding(12.dp),
        color = Color(0xFF197B83),
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * Each line of text becomes one row, split at the first '|' into a 43 % left cell and a 57 % right
 * cell. Because limit is 2, "a|b|c" shows "a" on the left and "b|c" on the right, and a line
 * without '|' fills the left cell and leaves the right one empty. A divider follows every row, the
 * last one included.
 */
@Composable
internal fun GuideRows(label: String, text: String) {
    Text(label, color = Color(0xFF21739C), fontWeight = FontWeight.SemiBold)
    text.lines().forEach { line ->
        val parts = line.split('|', limit = 2)
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Text(parts[0], modifier = Modifier.weight(0.43f), style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Medium)
            Text(parts.getOrElse(1) { "" }, modifier = Modifier.weight(0.57f), style = MaterialTheme.typography.bodySmall)
        }
        HorizontalDivider(color = Color(0xFFEDF1F5))
    }
}

@Composable
internal fun GuideSocPlot(title: String, footer: String) {
    // Index i holds the voltage plotted at i * 25 percent charge, so the five values cover 0 to
    // 100 % in quarter steps.
    val points = listOf(11.89f, 12.06f, 12.24f, 12.45f, 12.65f)
    Text(title, style = MaterialTheme.typography.bodySmall)
    // The insets leave 30 dp on the left for the percent labels and 24 dp at the bottom for the
    // voltage labels.
    Canvas(modifier = Modifier.fillMaxWidth().height(180.dp)) {
        val left = 30.dp.toPx()
        val right = size.width - 12.dp.toPx()
        val top = 12.dp.toPx()
        val bottom = size.height - 24.dp.toPx()
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color(0xFF647B8A).toArgb()
            textSize = 10.dp.toPx()
        }
        // Voltage maps to the horizontal axis, state of charge (in 25 % steps) to the vertical one.
        fun xFor(value: Float) = left + ((value - 11.8f) / 0.95f) * (right - left)
        // i = 0 lands on the bottom edge and i = 4 on the top edge. Horizontally, 11.8 V sits at
        // the left edge and 12.75 V at the right, so 12.65 V falls about 0.89 of the way across.
        fun yFor(i: Int) = bottom - (i * 25) / 100f * (bottom - top)
        // One pass per step draws the grid line, its percent label, the segment from the previous
        // point and the dot. Segments begin at i = 1 because each one needs an earlier point.
        for (i in 0..4) {
            val value = i * 25
            val y = bottom - value / 100f * (bottom - top)
            drawLine(Color(0xFFE3EDF2), Offset(left, y), Offset(right, y))
            // The text goes through the native canvas with an android.graphics.Paint at x = 0, and
            // the extra 3 dp moves the baseline down so the label sits roughly centred on its grid
            // line.
            drawContext.canvas.nativeCanvas.drawText((i * 25).toString(), 0f, y + 3.dp.toPx(), paint)
            if (i > 0) {
                drawLine(
                    Color(0xFF188591),
                    Offset(xFor(points[i - 1]), yFor(i - 1)),
                    Offset(xFor(points[i]), yFor(i)),
                    strokeWidth = 2.dp.toPx(),
                )
            }
            drawCircle(Color(0xFF188591), 3.dp.toPx(), Offset(xFor(points[i]), yFor(i)))
        }
        // The alignment changes only after the loop, so the percent labels stay left-aligned and
        // only the voltage ticks are centred on their x.
        paint.textAlign = Paint.Align.CENTER
        // The ticks use the same mapping as xFor, so 12.7 V lands about 0.95 of the way across,
        // just inside the right inset.
        listOf(11.8f, 12.1f, 12.4f, 12.7f).forEach { v ->
            val x = left + ((v - 11.8f) / 0.95f) * (right - left)
            // Locale.US keeps a dot as the decimal separator whatever the device locale is.
            drawContext.canvas.nativeCanvas.drawText("%.1f".format(Locale.US, v), x, size.height - 5.dp.toPx(), paint)
        }
    }
    Text(footer, style = MaterialTheme.typography.bodySmall)
    // The table repeats the plotted points as text, for example "50%" above "12.24 V".
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        points.forEachIndexed { index, value ->
            Column {
                Text("${index * 25}%", style = MaterialTheme.typography.labelMedium)
                Text("%.2f V".format(Locale.US, value), style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
