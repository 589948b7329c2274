/*
 * Holds fixed text labels as composable lambdas whose RowScope receiver fits the content slot of
 * Material3 buttons, so callers can pass them in directly as button content. Each lambda draws a
 * single Text and keeps no state. Battery-type labels use 10 sp and clock-action labels use 12 sp,
 * so each group stays uniform in size.
 */
package com.example.ble_demo.ui.components.tabs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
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

/**
 * 控制器命令标签页：电池类型与时钟操作按钮，每个按钮把 BluetoothManager.sendCommand 认得的命令名交给
 * onSendCommand；未连接时按钮不可用。
 */
@Composable
fun SolarControllerTab(
    isConnected: Boolean,
    onSendCommand: (String) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("电池类型", style = MaterialTheme.typography.titleSmall)
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Button(onClick = { onSendCommand("设置密封铅酸电池") }, enabled = isConnected, content = sealedLeadAcidButtonContent)
            Button(onClick = { onSendCommand("设置胶体电池") }, enabled = isConnected, content = gelBatteryButtonContent)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Button(onClick = { onSendCommand("设置锂电池") }, enabled = isConnected, content = lithiumBatteryButtonContent)
            Button(onClick = { onSendCommand("设置开口铅酸电池") }, enabled = isConnected, content = floodedLeadAcidButtonContent)
        }
        Text("时间", style = MaterialTheme.typography.titleSmall)
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            OutlinedButton(onClick = { onSendCommand("读取设备时间") }, enabled = isConnected, content = readTimeButtonContent)
            OutlinedButton(onClick = { onSendCommand("同步手机时间") }, enabled = isConnected, content = syncTimeButtonContent)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            OutlinedButton(onClick = { onSendCommand("SYNC_PHONE_TIME") }, enabled = isConnected, content = setCurrentTimeButtonContent)
            OutlinedButton(onClick = { onSendCommand("\$TIME_CAL,STATUS") }, enabled = isConnected, content = timeStatusButtonContent)
        }
        OutlinedButton(onClick = { onSendCommand("测试时间同步") }, enabled = isConnected, content = testTimeSyncButtonContent)
    }
}
