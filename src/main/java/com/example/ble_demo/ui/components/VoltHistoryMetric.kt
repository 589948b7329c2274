package com.example.ble_demo.ui.components

import androidx.compose.ui.graphics.Color

import com.example.ble_demo.model.VoltHistoryPoint

import kotlin.math.roundToInt

/**
 * 一个折线图序列的静态绘制配置。
 *
 * 单位与颜色是数据展示属性，不是随主题或语言变化的文本；仅标题本身作为本地化 key 保留。
 */
internal enum class VoltHistoryMetric(
    val labelKey: String,
    val unit: String,
    /** 刻度与 Tooltip 使用的最大小数位数。 */
    val decimals: Int,
    val color: Color,
    val allowNegative: Boolean,
    /** 单组实测值的最小上下留白；均匀值域加到这个值以获得可读斜率。 */
    val minMargin: Float,
    /** 有限组数均匀时使用的最小值域，避免被 axisword 压成一条水平线。 */
    val minRange: Float
) {
    BatteryVoltage(
        labelKey = "volt48hMetricVoltage",
        unit = "V",
        decimals = 2,
        color = Color(0xFF4CAF50),
        allowNegative = false,
        minMargin = 0.20f,
        minRange = 0.10f
    ) {
        override fun valueOf(point: VoltHistoryPoint): Float = point.batteryVoltageV
    },
    MeanPower(
        labelKey = "historyMeanPower",
        unit = "W",
        decimals = 2,
        color = Color(0xFF2196F3),
        allowNegative = false,
        minMargin = 0.05f,
        minRange = 0.10f
    ) {
        override fun valueOf(point: VoltHistoryPoint): Float =
            point.meanPowerW ?: Float.NaN
    };

    /** 把原始样本读成图表坐标系数值；缺失由 NaN 保留，不能转成“0W”样本。 */
    abstract fun valueOf(point: VoltHistoryPoint): Float

    /**
     * Non-finite values, including NaN from a missing mean power, render as a dash. BatteryVoltage
     * formats 12.8f as "12.80V", with no space before the unit.
     */
    fun format(value: Float): String =
        if (value.isFinite()) {
            // String.format uses the default locale, so the decimal separator can be a comma.
            if (decimals == 0) "${value.roundToInt()}$unit" else "%.${decimals}f%s".format(value, unit)
        } else {
            "—"
        }

    /** The other metric: the toggle button flips between the two series. */
    fun toggle(): VoltHistoryMetric = if (this == BatteryVoltage) MeanPower else BatteryVoltage

    /** The selected sample's own value for this metric, e.g. "12.80V", or a dash when it has none. */
    fun rawValueText(point: VoltHistoryPoint): String = format(valueOf(point))
}
