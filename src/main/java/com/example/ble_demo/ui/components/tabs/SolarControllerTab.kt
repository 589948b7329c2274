/*
 * Holds fixed text labels as composable lambdas whose RowScope receiver fits the content slot of
 * Material3 buttons, so callers can pass them in directly as button content. Each lambda draws a
 * single Text and keeps no state. Battery-type labels use 10 sp and clock-action labels use 12 sp,
 * so each group stays uniform in size.
 */
package com.example.ble_demo.ui.components.tabs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

// Button labels for the battery type selection
internal val sealedLeadAcidButtonContent: @Composable RowScope.() -> Unit = {
    Text("密封铅酸", fontSize = 10.sp)
}

internal val gelBatteryButtonContent: @Composable RowScope.() -> Unit = {
    Text("胶体电池", fontSize = 10.sp)
}

internal val lithiumBatteryButtonContent: @Composable RowScope.() -> Unit = {
    Text("锂电池", fontSize = 10.sp)
}

/**
 * Like the other labels, this is a top-level value, so every caller gets the same lambda instance.
 */
internal val floodedLeadAcidButtonContent: @Composable RowScope.() -> Unit = {
    Text("开口铅酸", fontSize = 10.sp)
}

// Button labels for the controller clock actions
internal val readTimeButtonContent: @Composable RowScope.() -> Unit = {
    Text("读取时间", fontSize = 12.sp)
}

internal val syncTimeButtonContent: @Composable RowScope.() -> Unit = {
    Text("同步时间", fontSize = 12.sp)
}

internal val setCurrentTimeButtonContent: @Composable RowScope.() -> Unit = {
    Text("设置当前时间", fontSize = 12.sp)
}

internal val timeStatusButtonContent: @Composable RowScope.() -> Unit = {
    Text("时间状态", fontSize = 12.sp)
}

/**
 * The 12 sp size matches the other clock-action labels.
 */
internal val testTimeSyncButtonContent: @Composable RowScope.() -> Unit = {
    Text("测试时间同步", fontSize = 12.sp)
}
