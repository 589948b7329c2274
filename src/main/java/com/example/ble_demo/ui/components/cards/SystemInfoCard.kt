/*
 * Builds the system-information card from the device's reported info and its capability profile,
 * shown as InfoRows inside a SettingsCard. All values are computed first and then laid out in a
 * fixed order. The board model replaces several rows with localized board text, and a failed
 * detection makes the capability rows show the localized unknown text.
 */
package com.example.ble_demo.ui.components.cards

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.ble_demo.ProjectVersions
import com.example.ble_demo.model.DeviceInfo
import com.example.ble_demo.ui.components.SettingsCard
import com.example.ble_demo.ui.components.StringResources
import com.example.ble_demo.ui.components.atoms.InfoRow
import com.example.ble_demo.utils.ProductCapabilities

/**
 * 系统信息卡片分子组件
 */
@Composable
fun SystemInfoCard(
    deviceInfo: DeviceInfo,
    productCapabilities: ProductCapabilities,
    language: String
) {
    // This is the shared fallback for the capability rows and for an empty voltage list.
    val unknownText = StringResources.getString("unknownState", language)
    // This is an exact, case-sensitive match. When it is true it wins over the detection check in
    // every capability row below.
    val isAdcBoard = productCapabilities.model == "BSM12-1B"
    // Both sides must look detected: the device must report a model other than the placeholder,
    // and the profile must not be the UNKNOWN one.
    val hasDetectedDeviceInfo = deviceInfo.productModel != "未知" &&
        productCapabilities.model != "UNKNOWN"
    // The decimal part is dropped for whole values, so 30.0 gives "30A" while 12.5 gives "12.5A".
    val maxCurrentText = if (productCapabilities.maxCurrentA % 1f == 0f) {
        "${productCapabilities.maxCurrentA.toInt()}A"
    } else {
        "${productCapabilities.maxCurrentA}A"
    }
    // Sorting by a fixed rank puts AUTO last whatever the input order, so [AUTO, V24, V12] becomes
    // "12V / 24V / AUTO". An empty list joins to an empty string and falls back to the unknown
    // text.
    val supportedSystemVoltageText = productCapabilities.supportedVoltages
        .sortedBy { voltage ->
            when (voltage) {
                // This when has no else, so a new SystemVoltage constant must be added both here
                // and in the label mapping below.
                com.example.ble_demo.model.SystemVoltage.V12 -> 1
                com.example.ble_demo.model.SystemVoltage.V24 -> 2
                com.example.ble_demo.model.SystemVoltage.AUTO -> 5
            }
        }
        .joinToString(" / ") { voltage ->
            when (voltage) {
                com.example.ble_demo.model.SystemVoltage.V12 -> "12V"
                com.example.ble_demo.model.SystemVoltage.V24 -> "24V"
                com.example.ble_demo.model.SystemVoltage.AUTO -> "AUTO"
            }
        }
        .ifBlank { unknownText }

    val displayProductModel = deviceInfo.productModel
    // Each capability value checks the board case first, then detection, and only then reads the
    // capability profile.
    val controllerTypeValue = when {
        isAdcBoard -> StringResources.getString("boardChargeController", language)
        !hasDetectedDeviceInfo -> unknownText
        else -> if (productCapabilities.isMppt) "MPPT" else "PWM"
    }
    val maxChargeCurrentValue = when {
        isAdcBoard -> StringResources.getString("simpleCurrentTarget", language)
        !hasDetectedDeviceInfo -> unknownText
        else -> maxCurrentText
    }
    val supportedVoltageValue = when {
        isAdcBoard -> StringResources.getString("boardSystemVoltage", language)
        !hasDetectedDeviceInfo -> unknownText
        else -> supportedSystemVoltageText
    }
    // Yes/no is localized by key from isMppt, while the controller type row shows the literal text
    // MPPT or PWM.
    val mpptSupportValue = when {
        isAdcBoard -> StringResources.getString("boardMpptMode", language)
        !hasDetectedDeviceInfo -> unknownText
        else -> StringResources.getString(if (productCapabilities.isMppt) "yes" else "no", language)
    }

    SettingsCard(
        title = StringResources.getString("systemInfo", language),
        icon = Icons.Default.Info,
        iconColor = Color(0xFF666666)
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Board devices show a localized board name instead of the reported productName.
            InfoRow(
                label = StringResources.getString("productName", language),
                value = if (isAdcBoard) StringResources.getString("boardProductName", language) else deviceInfo.productName
            )

            InfoRow(
                label = StringResources.getString("productModel", language),
                value = displayProductModel
            )

            InfoRow(
                label = StringResources.getString("productId", language),
                value = deviceInfo.productId
            )

            InfoRow(
                label = StringResources.getString("manufacturer", language),
                value = deviceInfo.manufacturer
            )

            // This value is a fixed string, not read from deviceInfo.
            InfoRow(
                label = StringResources.getString("appVersion", language),
                value = "${ProjectVersions.APP_VERSION_NAME} (${ProjectVersions.APP_VERSION_CODE})"
            )

            // The pending placeholder reported by the device is replaced with localized text, and
            // any other value is shown as reported.
            InfoRow(
                label = StringResources.getString("hardwareVersion", language),
                value = if (deviceInfo.hardwareVersion == "待定") StringResources.getString("boardHardwarePending", language) else deviceInfo.hardwareVersion
            )

            InfoRow(
                label = StringResources.getString("firmwareVersion", language),
                value = deviceInfo.softwareVersion
            )

            // The label is a literal, not localized. The INTERNAL_ADC marker maps to localized
            // text.
            InfoRow(
                label = "ADC",
                value = if (deviceInfo.adcChipVersion == "INTERNAL_ADC") StringResources.getString("boardInternalAdc", language) else deviceInfo.adcChipVersion
            )

            InfoRow(
                label = StringResources.getString("protocolVersion", language),
                value = deviceInfo.protocolVersion
            )

            InfoRow(
                label = StringResources.getString("controllerType", language),
                value = controllerTypeValue
            )

            // The label key switches with isAdcBoard so the label matches the board-specific value
            // computed above.
            InfoRow(
                label = StringResources.getString(
                    if (isAdcBoard) "simpleCurrentLabel" else "maxChargeCurrent",
                    language
                ),
                value = maxChargeCurrentValue
            )

            InfoRow(
                label = StringResources.getString("supportedSystemVoltage", language),
                value = supportedVoltageValue
            )

            InfoRow(
                label = StringResources.getString("mpptSupport", language),
                value = mpptSupportValue
            )

            // The design note is plain text, not an InfoRow, and it is added only for the board
            // model.
            if (isAdcBoard) {
                Text(
                    text = StringResources.getString("boardDesignNote", language),
                    style = MaterialTheme.typography.bodySmall,
                    color = Color.Gray
                )
            }

            // The Bluetooth row is left out when the name is empty, so the number of rows can
            // vary.
            if (deviceInfo.bluetoothName.isNotEmpty()) {
                InfoRow(
                    label = StringResources.getString("bluetoothName", language),
                    value = deviceInfo.bluetoothName
                )
            }
        }
    }
}
