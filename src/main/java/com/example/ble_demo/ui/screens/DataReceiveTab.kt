/*
 * Renders a two-tab panel for received data: one tab shows protocol text lines as chat-style
 * cards, the other hands off to RealtimeDataTab for solar readings. DataReceiveTab owns only the
 * selected tab index; every list, statistic, pause flag and clear action comes from the caller, so
 * this code never changes data itself and only reports clicks through the callbacks. The selected
 * index decides the status text, the buttons that appear and the content pane shown. On the
 * protocol tab, ProtocolDataView filters the lines, and each remaining line goes to
 * ProtocolDataCard, which splits it into tag, colours, timestamp and text.
 */
package com.example.ble_demo.ui.screens

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.BuildConfig
import com.example.ble_demo.data.RealtimeDataPoint
import com.example.ble_demo.data.RealtimeStatistics
import com.example.ble_demo.ui.components.RealtimeDataTab
import com.example.ble_demo.ui.components.StringResources
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// 数据接收标签页
@Composable
fun DataReceiveTab(
    receivedData: List<String>,
    asciiData: List<String>,
    realtimeDataPoints: List<RealtimeDataPoint>,
    realtimeStatistics: RealtimeStatistics,
    isProtocolRecordPaused: Boolean,
    onToggleProtocolRecordPause: () -> Unit,
    onClearData: () -> Unit,
    onClearRealtimeData: () -> Unit,
    language: String = "zh"
) {
    // The tab selection is held with remember rather than rememberSaveable, so it returns to 0
    // (protocol tab) whenever this composable leaves composition or the activity is recreated.
    var dataTabIndex by remember { mutableStateOf(0) }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 紧凑型顶部标签栏
        TabRow(
            selectedTabIndex = dataTabIndex,
            modifier = Modifier.height(40.dp)
        ) {
            // The label counts every entry in asciiData, including the ones ProtocolDataView
            // filters out, so the number can be larger than the number of cards shown.
            Tab(
                selected = dataTabIndex == 0,
                onClick = { dataTabIndex = 0 },
                text = { asciiTabLabel(language, asciiData) }
            )
            // The label count is the size of the point list passed in, not
            // realtimeStatistics.totalDataPoints, and the two are not required to match.
            Tab(
                selected = dataTabIndex == 1,
                onClick = { dataTabIndex = 1 },
                text = { realtimeTabLabel(language, realtimeDataPoints) }
            )
        }

        // 紧凑型状态信息栏
        Surface(
            modifier = Modifier.fillMaxWidth(),
            tonalElevation = 1.dp
        ) {
            // The left row takes weight(1f), so the buttons on the right keep their natural width
            // and the status text is cut with an ellipsis instead. The clear button always
            // appears, and its onClick is picked by tab: index 1 calls onClearRealtimeData, and
            // any other index calls onClearData.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // 左侧：状态指示
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // The protocol tab shows a 6dp dot, rounded into a circle, and a one-line
                    // label. Both turn orange while recording is paused and green while it runs,
                    // so the state can be read before the buttons.
                    if (dataTabIndex == 0) {
                        // 协议数据状态指示点和文字
                        Surface(
                            modifier = Modifier.size(6.dp),
                            shape = RoundedCornerShape(3.dp),
                            color = if (isProtocolRecordPaused) Color(0xFFE65100) else Color(0xFF4CAF50)
                        ) {
                        }

                        // This keeps a fixed gap between the dot and the label, so the text does
                        // not touch the indicator when it is cut short.
                        Spacer(modifier = Modifier.width(5.dp))

                        // The resource key is chosen from the pause flag. The green here is a
                        // darker shade than the dot's, which keeps the small 10sp text readable.
                        Text(
                            text = StringResources.getString(
                                if (isProtocolRecordPaused) "protocolRefreshPaused" else "protocolRefreshRunning",
                                language
                            ),
                            color = if (isProtocolRecordPaused) Color(0xFFE65100) else Color(0xFF558B2F),
                            fontSize = 10.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )

                    } else {
                        // 实时数据状态信息
                        Text(
                            text = buildString {
                                // The line is built as "<label>: <time>" and may get " | <avg
                                // label>: <value>W" added, all in one Text, so the whole line
                                // ellipsizes together.
                                append("${StringResources.getString("latestDataPoint", language)}: ")
                                append(
                                    if (realtimeDataPoints.isNotEmpty()) {
                                        // The last element is taken as the latest point, which
                                        // assumes the caller appends points in arrival order.
                                        realtimeDataPoints.last().timeString
                                    } else {
                                        // With an empty list, the localized "none" text appears
                                        // where the time would go.
                                        StringResources.getString("none", language)
                                    }
                                )
                                // The average is gated on the statistics count, not on the list.
                                // It is shown only when totalDataPoints is above zero, so an
                                // empty-statistics state does not print an average of 0.0W.
                                if (realtimeStatistics.totalDataPoints > 0) {
                                    append(" | ${StringResources.getString("avgSolarPower", language)}: ")
                                    // One decimal place in the default locale; for example, 12.34
                                    // is shown as "12.3W", and some locales use a comma as the
                                    // separator.
                                    append("${String.format("%.1f", realtimeStatistics.avgSolarPower)}W")
                                }
                            },
                            color = Color.Gray,
                            fontSize = 10.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                }

                // 右侧：操作按钮
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // 暂停/继续按钮（仅协议数据显示）
                    if (dataTabIndex == 0) {
                        // The pause button is composed only on the protocol tab. Its colours are
                        // the reverse of the status dot: green while paused (offering resume) and
                        // orange while running (offering pause).
                        FilledTonalButton(
                            onClick = onToggleProtocolRecordPause,
                            modifier = Modifier.height(30.dp),
                            shape = RoundedCornerShape(15.dp),
                            colors = ButtonDefaults.filledTonalButtonColors(
                                containerColor = if (isProtocolRecordPaused) Color(0xFFE8F5E9) else Color(
                                    0xFFFFF3E0
                                ),
                                contentColor = if (isProtocolRecordPaused) Color(0xFF2E7D32) else Color(
                                    0xFFE65100
                                )
                            ),
                            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
                        ) {
                            // Icon, spacer and text are placed straight into the button's RowScope
                            // content, so they line up horizontally.
                            pauseResumeButtonLabel(isProtocolRecordPaused, language)
                        }
                    }

                    // 添加测试数据按钮（仅调试模式显示）
                    if (BuildConfig.DEBUG && dataTabIndex == 1) {
                        // This button is composed only when BuildConfig.DEBUG is true and the
                        // realtime tab is selected, so release builds never show it.
                        FilledTonalButton(
                            onClick = {
                                Log.d("DataReceiveTab", "Adding test data to history")
                            },
                            modifier = Modifier.height(30.dp),
                            shape = RoundedCornerShape(15.dp),
                            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
                        ) {
                            // The label comes from the same StringResources lookup as the other
                            // buttons, so it follows the language parameter.
                            testDataButtonLabel(language)
                        }
                    }

                    // 清空按钮（所有标签页都显示）
                    FilledTonalButton(
                        onClick = if (dataTabIndex == 1) onClearRealtimeData else onClearData,
                        modifier = Modifier.height(30.dp),
                        shape = RoundedCornerShape(15.dp),
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                        colors = ButtonDefaults.filledTonalButtonColors(
                            containerColor = MaterialTheme.colorScheme.errorContainer,
                            contentColor = MaterialTheme.colorScheme.error
                        )
                    ) {
                        // The clear button uses the theme's error container and error colours, so
                        // it stays visually distinct from the tonal pause button in both light and
                        // dark schemes.
                        clearButtonLabel(language)
                    }
                }
            }
        }

        // 标签页内容
        when (dataTabIndex) {
            // Only the selected branch is composed. Moving to the other tab removes this view from
            // composition and rebuilds it on return.
            0 -> {
                // ASCII协议数据展示
                ProtocolDataView(
                    asciiData = asciiData,
                    language = language
                )
            }

            // The realtime tab gets onClearRealtimeData as its own clear callback, the same one
            // the header clear button uses on this tab.
            1 -> {
                // 太阳能实时数据
                RealtimeDataTab(
                    dataPoints = realtimeDataPoints,
                    statistics = realtimeStatistics,
                    onClearHistory = onClearRealtimeData,
                    language = language
                )
            }
        }
    }
}

// ASCII协议数据视图组件 - 聊天风格
@Composable
private fun ProtocolDataView(
    asciiData: List<String>,
    language: String = "zh"
) {
    // 保留收发消息，过滤掉调试信息
    val filteredDataList = asciiData.filter { data ->
        data.startsWith("← [") ||
                data.startsWith("→ [") ||
                (!data.contains("收到数据 [") &&    // 过滤调试信息
                        !data.contains("🚀") &&        // 过滤调试相关标识
                        !data.contains("📦") &&
                        !data.contains("✅") &&
                        !data.contains("收到原始数据") &&
                        !data.contains("解析ASCII") &&
                        !data.contains("发送数据") &&
                        !data.contains("数据发送"))
    }

    // This branch also runs when asciiData has entries but every one of them was removed by the
    // filter above.
    if (filteredDataList.isEmpty()) {
        // The empty view fills the remaining space, taking the place of the list.
        EmptyProtocolDataView(language)
    } else {
        // The list is reversed and then laid out bottom-up, so the last entry of asciiData sits at
        // the bottom. The view starts anchored there, as in a chat. Lines beginning with an arrow
        // and bracket are always kept, while other lines are dropped if they contain any of the
        // listed debug markers.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            reverseLayout = true, // 反转布局，与聊天软件保持一致
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // 将ASCII协议数据消息反转显示，实现聊天风格
            items(filteredDataList.reversed()) { data ->
                ProtocolDataCard(data, language)
            }
        }
    }
}

// 空协议数据视图组件
@Composable
private fun EmptyProtocolDataView(
    language: String = "zh"
) {
    // The padded, centred box keeps the placeholder in the middle of the area the list would use.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp),
        contentAlignment = Alignment.Center
    ) {
        // Icon, title and hint are stacked and centred horizontally.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // contentDescription is null because the text below already states that there is no
            // data.
            Icon(
                Icons.Default.Inbox,
                contentDescription = null,
                modifier = Modifier.size(64.dp),
                tint = Color.Gray
            )
            // The spacer separates the icon from the title.
            Spacer(modifier = Modifier.height(16.dp))
            // The title is shown at 18sp, larger than the hint below it.
            Text(
                text = StringResources.getString("noProtocolData", language),
                color = Color.Gray,
                fontSize = 18.sp
            )
            // The hint is centre-aligned, so it stays centred if the translated text wraps onto
            // more lines.
            Text(
                text = StringResources.getString("protocolDataWillShowHere", language),
                color = Color.Gray,
                fontSize = 14.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}

// 协议数据卡片组件 - 显示收发消息
@Composable
internal fun ProtocolDataCard(
    data: String,
    language: String = "zh"
) {
    // 解析消息类型、时间戳和内容
    val (dataType, messageColor, textColor, displayText, timestamp) = when {
        // Received lines are expected to look like "← [ts] text". The timestamp is what lies
        // between the first "[" and the next "]", and the text is whatever follows the last "] ".
        // For example, "← [42] AT+OK" gives timestamp "42" and text "AT+OK".
        data.startsWith("← [") -> {
            // 收到的消息
            val content = data.substringAfter("[").substringBefore("]")
            // If "] " does not appear, substringAfterLast returns the whole line, so the arrow and
            // bracket are shown as text.
            val text = data.substringAfterLast("] ")
            // The order here must match the destructuring order above: tag, background, text
            // colour, body, timestamp.
            Tuple5(
                StringResources.getString("receivedTag", language),
                Color(0xFFE8F5E8),        // 浅绿色背景
                Color(0xFF2E7D32),        // 深绿色文字
                text,
                content
            )
        }

        // Sent lines are parsed the same way as received ones and get only a different tag and
        // blue colours.
        data.startsWith("→ [") -> {
            // 发送的消息
            val content = data.substringAfter("[").substringBefore("]")
            // substringAfterLast is used, so for "→ [7] a] b" the body is "b", not "a] b".
            val text = data.substringAfterLast("] ")
            // The positional order is the same as for the received case.
            Tuple5(
                StringResources.getString("sentTag", language),
                Color(0xFFE3F2FD),        // 浅蓝色背景
                Color(0xFF1976D2),        // 深蓝色文字
                text,
                content
            )
        }

        else -> {
            // 系统消息
            val content = if (data.contains("[") && data.contains("]")) {
                // This keeps the text between the first "[" and the following "]", which is not
                // required to be numeric.
                data.substringAfter("[").substringBefore("]")
            } else {
                // Without brackets, the card uses the current time, which is read again on every
                // recomposition, so the shown time can change.
                System.currentTimeMillis().toString()
            }
            // The check is for "] " with its trailing space. A line such as "x [1]y" keeps its
            // full text.
            val text = if (data.contains("] ")) {
                // Everything after the last "] " becomes the body, as in the arrow cases.
                data.substringAfterLast("] ")
            } else {
                // Without a "] " separator, the whole line becomes the body.
                data
            }
            // System messages use grey colours and the localized "system message" tag.
            Tuple5(
                StringResources.getString("systemMessage", language),
                Color(0xFFF5F5F5),        // 浅灰色背景
                Color(0xFF757575),        // 灰色文字
                text,
                content
            )
        }
    }

    // The card background comes from the parsed message type, so the colour shows the message's
    // direction.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = messageColor)
    ) {
        // The column holds a header row over the message text, with 12dp inner padding.
        Column(
            modifier = Modifier.padding(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // 消息头部：类型标签、时间和字符数
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // The tag sits on the left of the header, opposite the time and length.
                Text(
                    text = dataType,
                    color = Color.Gray,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium
                )

                // 时间和字符数
                val messageInfo = try {
                    // A timestamp that is not a whole number falls back to the current time, so it
                    // does not fail. For example, "42" is read as 42 ms after the epoch.
                    val time = timestamp.toLongOrNull() ?: System.currentTimeMillis()
                    // A new formatter is built on each composition, with millisecond precision in
                    // the default locale.
                    val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault())
                    // The character count is the length of the parsed body, not of the whole raw
                    // line.
                    val timeStr = timeFormat.format(Date(time))
                    "$timeStr | ${displayText.length}${StringResources.getString("charCountSuffix", language)}"
                } catch (e: Exception) {
                    "$timestamp | ${displayText.length}${
                        StringResources.getString(
                            "charCountSuffix",
                            language
                        )
                    }"
                }

                // The time and length are shown on the right of the header.
                Text(
                    text = messageInfo,
                    color = Color.Gray,
                    fontSize = 12.sp
                )
            }

            // A small gap separates the header from the message text.
            Spacer(modifier = Modifier.height(4.dp))

            // 消息文本内容
            Text(
                text = displayText,
                color = textColor,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace,
                lineHeight = 15.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 8 // 限制最大显示行数
            )
        }
    }
}

// 五元组：ProtocolDataCard 按位置解构为类型标签、背景色、文字色、正文和时间戳
private data class Tuple5<A, B, C, D, E>(
    val first: A,
    val second: B,
    val third: C,
    val fourth: D,
    val fifth: E
)

// 协议数据标签：名称和条数
@Composable
private fun asciiTabLabel(language: String, asciiData: List<String>) {
    /**
     * The label shows the localized name and the list size in brackets, for example "(12)".
     */
    Text("${StringResources.getString("protocolDataTab", language)} (${asciiData.size})", fontSize = 12.sp)
}

// 实时数据标签：名称和数据点数
@Composable
private fun realtimeTabLabel(language: String, realtimeDataPoints: List<RealtimeDataPoint>) {
    // The count here is the number of points in the list passed to DataReceiveTab.
    Text("${StringResources.getString("realtimeDataTab", language)} (${realtimeDataPoints.size})", fontSize = 12.sp)
}

// 暂停/继续按钮内容：暂停中显示"继续"，运行中显示"暂停"
@Composable
private fun pauseResumeButtonLabel(isProtocolRecordPaused: Boolean, language: String) {
    // The icon shows the action a click will take: play while paused, pause while running.
    Icon(
        imageVector = if (isProtocolRecordPaused) Icons.Default.PlayArrow else Icons.Default.Pause,
        contentDescription = null,
        modifier = Modifier.size(14.dp)
    )
    // This is the fixed gap between the icon and the text in the button.
    Spacer(modifier = Modifier.width(4.dp))
    // The text key follows the same flag as the icon, so the two never disagree.
    Text(StringResources.getString(if (isProtocolRecordPaused) "resume" else "pause", language), fontSize = 11.sp)
}

// 测试数据按钮内容
@Composable
private fun testDataButtonLabel(language: String) {
    // This shows the localized label only.
    Text(StringResources.getString("testData", language), fontSize = 11.sp)
}

// 清空按钮内容
@Composable
private fun clearButtonLabel(language: String) {
    // The icon has no content description because the text beside it names the action.
    Icon(Icons.Default.Delete, contentDescription = null, modifier = Modifier.size(14.dp))
    // The gap matches the one in the pause button.
    Spacer(modifier = Modifier.width(4.dp))
    // The localized clear label is used on both tabs.
    Text(StringResources.getString("clear", language), fontSize = 11.sp)
}
