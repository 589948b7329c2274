/*
 * Helpers for a settings screen that turn a configured system voltage and a measured voltage into
 * either a display label or an effective SystemVoltage, using the same 18 V and 30 V thresholds.
 * SettingsLabelText measures its text at shrinking font sizes against the width it is given and
 * draws it at the first size that fits on one line. HelpTooltipIcon owns its own tooltip state and
 * coroutine scope and opens a persistent rich tooltip on click. ParameterLabelWithHelp places both
 * in a row, where the label's weight fixes the width it measures against.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RichTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ble_demo.model.BatteryConfig
import com.example.ble_demo.model.SystemVoltage
import com.example.ble_demo.ui.theme.BleDemoTheme

import kotlinx.coroutines.launch

/**
 * 获取实际电压文本
 */
fun getActualVoltageText(systemVoltage: SystemVoltage, actualVoltage: Float, language: String): String {
    // Fixed modes return their label as is; only AUTO looks at the measured voltage, e.g. 25.6f is
    // not below 18 but is below 30, so it yields "24V" plus the localized auto-recognized suffix,
    // while 30f or more yields the unsupported text.
    return when (systemVoltage) {
        SystemVoltage.V12 -> "12V"
        SystemVoltage.V24 -> "24V"
        SystemVoltage.AUTO -> {
            when {
                actualVoltage < 18f -> "12V (${StringResources.getString("autoRecognized", language)})"
                actualVoltage < 30f -> "24V (${StringResources.getString("autoRecognized", language)})"
                else -> StringResources.getString("unsupportedVoltage", language)
            }
        }
    }
}

/**
 * 确定实际生效的系统电压
 * AUTO 模式下优先使用设备上报的系统电压，否则按实际电压判断
 */
fun resolveEffectiveVoltage(
    configSystemVoltage: SystemVoltage,
    activeSystemVoltage: String,
    actualVoltage: Float
): SystemVoltage {
    // In AUTO the device-reported string wins over the measurement, and "24" is checked before
    // "12", so a string containing both resolves to V24. An empty string with 13.2f falls through
    // to the thresholds and gives V12. At 30f or more AUTO itself is returned, meaning no voltage
    // could be resolved.
    return when (configSystemVoltage) {
        SystemVoltage.V12 -> SystemVoltage.V12
        SystemVoltage.V24 -> SystemVoltage.V24
        SystemVoltage.AUTO -> {
            when {
                activeSystemVoltage.contains("24") -> SystemVoltage.V24
                activeSystemVoltage.contains("12") -> SystemVoltage.V12
                actualVoltage < 18f -> SystemVoltage.V12
                actualVoltage < 30f -> SystemVoltage.V24
                else -> SystemVoltage.AUTO
            }
        }
    }
}

/**
 * 智能适配文本大小的文本组件
 * 会根据可用空间自动调整字体大小，确保文本不会被截断
 */
@Composable
fun SettingsLabelText(
    text: String,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 14.sp,
    minFontSize: TextUnit = 11.sp,
    fontWeight: FontWeight = FontWeight.Normal,
    color: Color = Color(0xFF666666)
) {
    // Pre-convert TextUnits to Ints to avoid repeated unit conversions
    val maxSizeValue = fontSize.value.toInt()
    // toInt truncates fractional sizes, so 10.5.sp becomes 10 and the search steps in whole sp.
    val minSizeValue = minFontSize.value.toInt()

    val textMeasurer = rememberTextMeasurer()
    // Cache base TextStyle outside BoxWithConstraints to avoid repeated allocations
    val baseTextStyle = LocalTextStyle.current

    // BoxWithConstraints exposes the incoming maxWidth in pixels, which bounds the measurement
    // below.
    BoxWithConstraints(modifier = modifier) {
        // Use local constraints directly
        val maxWidth = constraints.maxWidth

        // 尝试不同的字体大小，直到文本适合可用空间；都不适合时使用最小字体
        var adaptedFontSizeValue = minSizeValue

        // Sizes are tried from largest to smallest in 1 sp steps and the first that fits wins;
        // with the defaults 14, 13, 12 and 11 are tried. If nothing fits, or if max is below min
        // and the range is empty, the minimum set above is kept.
        for (testFontSizeValue in maxSizeValue downTo minSizeValue) {
            // Measuring with one line and the available width makes hasVisualOverflow true exactly
            // when the text would not fit at this size.
            val result = textMeasurer.measure(
                text = text,
                style = baseTextStyle.merge(
                    TextStyle(
                        fontSize = testFontSizeValue.sp,
                        fontWeight = fontWeight
                    )
                ),
                maxLines = 1,
                constraints = Constraints(maxWidth = maxWidth)
            )
            // 如果文本没有溢出，使用这个字体大小
            if (!result.hasVisualOverflow) {
                adaptedFontSizeValue = testFontSizeValue
                break
            }
        }

        // Text picks up LocalTextStyle by default, the same base style the measurement merged, so
        // the drawn width matches what was measured.
        Text(
            text = text,
            fontSize = adaptedFontSizeValue.sp,
            fontWeight = fontWeight,
            color = color
        )
    }
}

/**
 * 帮助提示图标
 * 点击后显示 Tooltip
 */
@Composable
fun HelpTooltipIcon(
    helpText: String,
    language: String = "zh"
) {
    // 每个实例使用独立的 TooltipState 和 CoroutineScope
    val tooltipState = rememberTooltipState(
        isPersistent = true
    )
    // TooltipState.show is a suspend function, so the click handler needs a scope bound to this
    // composition to call it. Because the state is persistent, the tooltip does not time out on
    // its own.
    val tooltipScope = rememberCoroutineScope()

    // 创建 RichTooltip 位置提供者
    val positionProvider = TooltipDefaults.rememberRichTooltipPositionProvider()

    // 使用 TooltipBox 包装 Tooltip 和图标
    TooltipBox(
        positionProvider = positionProvider,
        tooltip = {
            // RichTooltip 样式的 Tooltip
            RichTooltip(
                colors = TooltipDefaults.richTooltipColors(
                    containerColor = Color(0xFF424242),
                    contentColor = Color.White
                )
            ) {
                HelpTooltipContent(helpText = helpText)
            }
        },
        state = tooltipState
    ) {
        // 帮助图标 - 使用 CoroutineScope 显示 Tooltip
        val contentDescription = StringResources.getString("helpContentDescription", language)
        // Only the 14 dp icon is clickable, and each click launches a new show call.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.HelpOutline,
            contentDescription = contentDescription,
            modifier = Modifier
                .size(14.dp)
                .clickable {
                    // 点击时立即显示 tooltip
                    tooltipScope.launch {
                        tooltipState.show()
                    }
                },
            tint = Color(0xFF999999)
        )
    }
}

/**
 * Tooltip body: the help text in the tooltip's small body style.
 */
@Composable
fun HelpTooltipContent(helpText: String) {
    Text(text = helpText, style = MaterialTheme.typography.bodySmall)
}

/**
 * A titled card holding the battery parameter rows for one config; commands are not sent from here.
 */
@Composable
fun BatterySettingsSection(
    title: String,
    config: BatteryConfig,
    onConfigChange: (BatteryConfig) -> Unit
) {
    SettingsCard(title = title) {
        BatteryParametersSection(
            batteryType = config.batteryType,
            batteryConfig = config,
            activeSystemVoltage = config.systemVoltage,
            onConfigChange = onConfigChange,
            onSendCommand = { },
            language = "zh"
        )
    }
}

/**
 * 带帮助提示图标的参数标签组件
 * 点击帮助图标后显示 Tooltip
 */
@Composable
fun ParameterLabelWithHelp(
    text: String,
    helpText: String,
    fontSize: TextUnit = 10.sp,
    language: String = "zh"
) {
    // The label takes weight 1f, so it is measured against the row width minus the icon and the 4
    // dp gap. Its minimum is min(fontSize, 10): at the default 10 sp there is no room to shrink,
    // while at 14 sp it can go down to 10.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 使用智能文本组件，自动适配大小，确保不被截断
        SettingsLabelText(
            text = text,
            fontSize = fontSize,
            minFontSize = minOf(fontSize.value, 10f).sp,
            color = LocalContentColor.current,
            modifier = Modifier.weight(1f)
        )
        // 使用独立的帮助图标组件
        HelpTooltipIcon(
            helpText = helpText,
            language = language
        )
    }
}

// ==================== Preview Composables ====================

@Preview(showBackground = true, showSystemUi = true)
@Composable
fun SettingsTabBatteryPreview() {
    MaterialTheme {
    }
}

@Preview(showBackground = true, showSystemUi = true)
@Composable
fun SettingsTabPreview() {
    MaterialTheme {
    }
}

@Preview(showBackground = true, showSystemUi = true, name = "SettingsTab Dark Mode")
@Composable
fun SettingsTabDarkPreview() {
    MaterialTheme {
    }
}

@Preview(showBackground = true, widthDp = 320, showSystemUi = false)
@Composable
fun BatterySettingsSectionPreview() {
    MaterialTheme {
        BleDemoTheme {
            // Renders the section at 320 dp wide with a default BatteryConfig and a no-op change
            // callback.
            BatterySettingsSection(
                title = "锂电池参数设置",
                config = BatteryConfig(),
                onConfigChange = { }
            )
        }
    }
}
