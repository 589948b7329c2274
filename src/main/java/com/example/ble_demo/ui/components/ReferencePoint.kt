package com.example.ble_demo.ui.components

/**
 * 参考点定义
 */
data class ReferencePoint(val voltage: Float, val soc: Int)
