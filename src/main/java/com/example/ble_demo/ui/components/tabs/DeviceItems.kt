/*
 * Rows of the debugger's scan tabs: the live-data card shown while connected, the placeholder for
 * an empty scan, the two section headers and the device row. A tap on a row is handed on as the
 * device; the other-devices header toggles the collapsed section.
 */
package com.example.ble_demo.ui.components.tabs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.ble.BleDevice
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.ble.FilteredDeviceList
import com.example.ble_demo.ui.components.StringResources
import com.example.ble_demo.ui.theme.solarPrimary
import java.util.Locale

/**
 * 已连接时的实时数据卡片；未收到的读数（NaN）显示为 "--"。调试器只用中文。
 */
@Composable
fun ConnectedSolarDataItem(solarData: BluetoothSolarData) {
    // Formats one reading. NaN marks a reading not yet received and becomes "--". Any other value
    // gets two decimals and a space before its unit, so 13.2f with "V" gives "13.20 V". Locale.US
    // keeps the decimal separator a dot whatever the phone's locale.
    fun reading(value: Float, unit: String) =
        if (value.isNaN()) "--" else String.format(Locale.US, "%.2f %s", value, unit)
    // The primaryContainer background sets this card apart from the device rows, which
    // FilteredDeviceItem draws in surfaceVariant or a light solarPrimary tint.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Each pair is a StringResources key and its formatted value, and the list order is
            // the row order. The labels are always looked up under "zh", so a new reading needs
            // its key defined for that language.
            listOf(
                "batteryVoltage" to reading(solarData.batteryVoltage, "V"),
                "solarVoltageLabel" to reading(solarData.solarVoltage, "V"),
                "chargeBranchCurrent" to reading(solarData.chargeCurrent, "A"),
                "chargeBranchPower" to reading(solarData.chargePower, "W")
            ).forEach { (key, value) ->
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    // SpaceBetween on the full-width row puts the label at the left edge and the
                    // value at the right.
                    Text(StringResources.getString(key, "zh"), fontSize = 14.sp)
                    Text(value, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                }
            }
        }
    }
}

/**
 * Draws exactly the same card as ConnectedSolarDataItem, so any change there shows under both
 * names.
 */
@Composable
fun FilteredConnectedSolarDataItem(solarData: BluetoothSolarData) = ConnectedSolarDataItem(solarData)

/**
 * 没有扫描到设备时的占位卡片
 */
@Composable
fun EmptyDevicesItem(language: String) {
    // Unlike the live-data card, this placeholder follows the language argument for both of its
    // lines.
    Card(modifier = Modifier.fillMaxWidth()) {
        // Both lines are centred horizontally: a medium-weight headline and a smaller gray hint
        // below it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(StringResources.getString("noDevicesFound", language), fontWeight = FontWeight.Medium)
            Text(StringResources.getString("clickSearchToScan", language), color = Color.Gray, fontSize = 14.sp)
        }
    }
}

/**
 * Draws the same placeholder as EmptyDevicesItem.
 */
@Composable
fun FilteredNoDevicesItem(language: String) = EmptyDevicesItem(language)

/**
 * 目标设备区域标题，带设备数
 */
@Composable
fun TargetDevicesHeader(language: String, filteredDevices: FilteredDeviceList) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.Star, contentDescription = null, modifier = Modifier.size(20.dp), tint = solarPrimary)
        Spacer(Modifier.width(8.dp))
        // weight(1f) gives the title all the width left after the icon and the count, which keeps
        // the count at the right edge.
        Text(
            text = StringResources.getString("targetDevices", language),
            modifier = Modifier.weight(1f),
            color = solarPrimary,
            fontWeight = FontWeight.Bold
        )
        // Shows the size of targetDevices followed by the localized units word. With three target
        // devices the text is "3" plus a space and that word.
        Text(
            text = "${filteredDevices.targetDevices.size} ${StringResources.getString("units", language)}",
            color = solarPrimary,
            fontSize = 12.sp
        )
    }
}

/**
 * 其他设备区域标题；整行可点击以展开或收起，箭头跟随 showOtherDevices
 */
@Composable
fun OtherDevicesHeader(onToggle: () -> Unit, language: String, filteredDevices: FilteredDeviceList) {
    // clickable comes before padding, so the tap area also covers the 8 dp of vertical padding.
    // The row only calls onToggle; the caller owns showOtherDevices and must flip it for the
    // section and the arrow to change.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onToggle)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Default.Devices, contentDescription = null, modifier = Modifier.size(20.dp), tint = Color.Gray)
        Spacer(Modifier.width(8.dp))
        Text(
            text = StringResources.getString("otherDevices", language),
            modifier = Modifier.weight(1f),
            fontWeight = FontWeight.Medium
        )
        // Counts otherDevices the same way as the target header, whether or not the section is
        // expanded.
        Text(
            text = "${filteredDevices.otherDevices.size} ${StringResources.getString("units", language)}",
            color = Color.Gray,
            fontSize = 12.sp
        )
        // The arrow only reads showOtherDevices. ExpandLess shows while the section is open and
        // ExpandMore while it is collapsed.
        Icon(
            imageVector = if (filteredDevices.showOtherDevices) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
            contentDescription = null,
            tint = Color.Gray
        )
    }
}

/**
 * 设备行：名称、地址和信号强度；目标设备用主色和星标
 */
@Composable
fun FilteredDeviceItem(
    device: BleDevice,
    isTarget: Boolean,
    onDeviceClick: (BleDevice) -> Unit,
    language: String
) {
    // The whole card is the tap target and hands this device to onDeviceClick. Target rows get
    // solarPrimary at 10% alpha, and all other rows get surfaceVariant.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onDeviceClick(device) },
        colors = CardDefaults.cardColors(
            containerColor = if (isTarget) solarPrimary.copy(alpha = 0.1f) else MaterialTheme.colorScheme.surfaceVariant
        )
    ) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // Only target rows get the star and its 12 dp gap, so names of other devices start at
            // the card's padding.
            if (isTarget) {
                Icon(Icons.Default.Star, contentDescription = null, modifier = Modifier.size(20.dp), tint = solarPrimary)
                Spacer(Modifier.width(12.dp))
            }
            // weight(1f) gives the name and address all the width left, which keeps the signal
            // strength at the right edge.
            Column(modifier = Modifier.weight(1f)) {
                // ifBlank shows the localized unknown text when the name is empty or only
                // whitespace.
                Text(
                    text = device.name.ifBlank { StringResources.getString("unknown", language) },
                    fontWeight = FontWeight.Medium,
                    color = if (isTarget) solarPrimary else Color.Unspecified
                )
                Text(device.address, fontSize = 12.sp, color = Color.Gray, fontFamily = FontFamily.Monospace)
            }
            // The RSSI value is shown as given with a dBm suffix, so -67 shows as "-67 dBm".
            Text("${device.rssi} dBm", fontSize = 12.sp, color = Color.Gray)
        }
    }
}

/**
 * The same row as FilteredDeviceItem with isTarget fixed to false: no star, no tint, and the
 * default text colour.
 */
@Composable
fun DeviceItem(device: BleDevice, onDeviceClick: (BleDevice) -> Unit, language: String) =
    FilteredDeviceItem(device = device, isTarget = false, onDeviceClick = onDeviceClick, language = language)
