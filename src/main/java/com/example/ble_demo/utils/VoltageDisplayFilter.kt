/*
 * Smooths the battery and solar voltages separately for display. Each channel keeps its last shown
 * value and a flag that says whether it has been set. When a raw value is invalid, non-positive,
 * the first sample, or far from the shown value, it is passed through unchanged; otherwise it is
 * blended with the shown value. Changing isEnabled clears both channels.
 */
package com.example.ble_demo.utils

import kotlin.math.abs

/**
 * 实时电压显示用：弱一阶低通 + 跳变跟随。
 */
class VoltageDisplayFilter(
    private val alpha: Float = DEFAULT_ALPHA,
    private val jumpThresholdV: Float = DEFAULT_JUMP_THRESHOLD_V
) {
    /** 是否启用滤波；关闭时 [update] 返回输入原样，便于用户对照真实值。 */
    var isEnabled: Boolean = true
        set(value) {
            if (field == value) return
            field = value
            // The reset means the first sample after a toggle is taken as-is and is not blended
            // with a stale value.
            reset()
        }

    /** 展示用的电池电压与太阳能板电压。 */
    data class Voltages(
        val battery: Float = 0f,
        val solar: Float = 0f
    )

    private var batteryShow = 0f
    private var solarShow = 0f
    private var batteryInitialized = false
    private var solarInitialized = false

    fun reset() {
        batteryInitialized = false
        solarInitialized = false
        batteryShow = 0f
        solarShow = 0f
    }

    /**
     * 启用时返回一阶平滑后的展示值；跳变过大或无效数据时跟随原始输入。
     * 禁用时直接返回 [rawBattery]/[rawSolar]。
     */
    fun update(rawBattery: Float, rawSolar: Float): Voltages {
        // When the filter is disabled, it still stores the raw values and marks both channels as
        // initialized.
        if (!isEnabled) {
            batteryShow = rawBattery
            solarShow = rawSolar
            batteryInitialized = true
            solarInitialized = true
            return Voltages(batteryShow, solarShow)
        }
        batteryShow = filterChannel(rawBattery, batteryShow, batteryInitialized).also {
            batteryInitialized = true
        }
        solarShow = filterChannel(rawSolar, solarShow, solarInitialized).also {
            solarInitialized = true
        }
        return Voltages(battery = batteryShow, solar = solarShow)
    }

    private fun filterChannel(raw: Float, current: Float, initialized: Boolean): Float {
        val invalidRaw = raw.isInfinite() || raw.isNaN()
        val invalidCur = current.isInfinite() || current.isNaN()
        // A raw value of 0 is shown at once. The next sample then also passes through, because the
        // current value is not greater than 0.
        if (invalidRaw || invalidCur || !initialized || raw <= 0f || current <= 0f) {
            return raw
        }
        // For example, with a current value of 12.0 and a raw value of 13.2, the difference is
        // 1.2, which is at least 1.0, so 13.2 is shown.
        if (abs(raw - current) >= jumpThresholdV) {
            return raw
        }
        // For example, with alpha 0.25, a raw value of 12.4 and a current value of 12.0, the
        // result is 3.1 + 9.0 = 12.1.
        return alpha * raw + (1f - alpha) * current
    }

    companion object {
        /** 较大 alpha = 更跟手；较小 alpha = 更平滑但延迟增大。 */
        const val DEFAULT_ALPHA = 0.25f
        /** 新值与当前显示值相差达到该值（V）时直接跟随新值，减轻跳变时的拖尾感。 */
        const val DEFAULT_JUMP_THRESHOLD_V = 1.0f
    }
}
