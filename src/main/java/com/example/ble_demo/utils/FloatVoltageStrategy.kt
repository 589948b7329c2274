package com.example.ble_demo.utils

/**
 * 浮充电压策略：用于选择推荐浮充电压档位（见 FloatVoltagePresets）。
 */
enum class FloatVoltageStrategy {
    /** 最低浮充电压档 */
    LONGEVITY,

    /** 中间浮充电压档 */
    BALANCED,

    /** 最高浮充电压档 */
    HIGH_RESERVE
}
