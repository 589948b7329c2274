/*
 * Renders the battery parameter settings section from a BatteryConfig: a header with a "custom"
 * toggle, a charging-parameters card and an advanced-parameters card. The composable keeps no copy
 * of the config. Every edit leaves through onConfigChange as a new BatteryConfig, built either
 * with BatteryConfigPresets.applyChargeTarget or with copy and clamped values, so the display
 * changes only when the caller passes the updated config back in. The only local state is the
 * custom-edit flag, which resets when the battery type or system voltage changes, and a
 * bring-into-view requester fired by a positive focus token. readOnly swaps every editor for a
 * plain display row and disables the toggle and the float strategy selector.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.model.BatteryConfig
import com.example.ble_demo.model.BatteryType
import com.example.ble_demo.model.SystemVoltage
import com.example.ble_demo.utils.BatteryConfigPresets
import kotlin.math.abs
import kotlinx.coroutines.delay

/**
 * Draws the whole section from its arguments on each recomposition.
 * batteryChargeTargetFocusRequestToken asks for the charge target row to be scrolled into view:
 * each new positive value triggers one scroll, and 0, the default, never scrolls. Because the
 * effect is keyed on the token's value, sending the same number twice does nothing, so a caller
 * must change the value to ask again.
 */
@Composable
fun BatteryParametersSection(
    batteryType: BatteryType,
    batteryConfig: BatteryConfig,
    activeSystemVoltage: SystemVoltage,
    onConfigChange: (BatteryConfig) -> Unit,
    onSendCommand: (String) -> Unit,
    batteryChargeTargetFocusRequestToken: Int = 0,
    language: String,
    readOnly: Boolean = false
) {
    // Two sizes shared by the toggle button: its minimum height and its horizontal content
    // padding.
    val batteryConfigRowContainerHeight = 32.dp
    val batteryConfigRowHorizontalPadding = 10.dp

    // Whether the user has switched the charge target into edit mode. It survives recomposition
    // through remember but is not part of the config, and the effect keyed on battery type and
    // system voltage clears it.
    var customByAdvancedEdit by remember { mutableStateOf(false) }
    val bringParametersIntoViewRequester = remember { BringIntoViewRequester() }
    // This result alone decides whether the three equalization rows in the advanced card are
    // drawn.
    val showEqualizationParameters = supportsEqualization(batteryType)
    // Can be null. When it is, the restore-preset callback below does nothing.
    val presetChargeTargetVoltage = BatteryConfigPresets.presetChargeTarget(batteryConfig, activeSystemVoltage)
    val minimumChargeTargetVoltage = BatteryConfigPresets.minimumChargeTarget(batteryConfig)

    // Treats the fast and full charge voltages as consistent when they differ by at most 0.005,
    // which absorbs float rounding. For example, 14.400 and 14.404 differ by 0.004, so the check
    // passes, while 14.40 and 14.41 differ by 0.01, so it fails.
    val hasValidChargeTarget = abs(batteryConfig.fastChargeVoltage - batteryConfig.fullChargeVoltage) <= 0.005f
    // True when the charge target differs from the preset, as judged by BatteryConfigPresets, or
    // when the fast and full voltages disagree. Either case marks the parameters as custom even
    // when the toggle is off.
    val hasAdvancedChargeTargetChanges =
        BatteryConfigPresets.hasAdjustedChargeTarget(batteryConfig, activeSystemVoltage) || !hasValidChargeTarget
    // Drives only the toggle's look. The editable flag given to the charge target row is
    // customByAdvancedEdit alone, so the button can look active while editing is off, for example
    // when a saved config already holds an adjusted target.
    val isCustomBatteryParams =
        customByAdvancedEdit || hasAdvancedChargeTargetChanges

    // When custom, the button is filled blue with white content. Otherwise it is white with dark
    // blue content. The border colour never changes, only its width, 2 dp when custom and 1 dp
    // otherwise.
    val customButtonContainerColor =
        if (isCustomBatteryParams) Color(0xFF1E88E5) else Color.White
    val customButtonContentColor =
        if (isCustomBatteryParams) Color.White else Color(0xFF1565C0)
    val customButtonBorderColor = Color(0xFF1565C0)

    // Runs on first composition and again whenever the battery type or the config's system voltage
    // changes, leaving edit mode so a newly chosen preset is not shown as editable. It is keyed on
    // batteryConfig.systemVoltage, not on activeSystemVoltage.
    LaunchedEffect(batteryType, batteryConfig.systemVoltage) {
        customByAdvancedEdit = false
    }

    // The effect restarts each time the token changes. A token of 0 or below is ignored. A change
    // that arrives during the 150 ms wait cancels the pending scroll and starts a new wait, so
    // only the latest request scrolls.
    LaunchedEffect(batteryChargeTargetFocusRequestToken) {
        if (batteryChargeTargetFocusRequestToken > 0) {
            delay(150)
            // Asks the scrollable parents to reveal the Box that holds the charge target row.
            bringParametersIntoViewRequester.bringIntoView()
        }
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // The label takes all the width left after the toggle, through weight(1f), so the toggle
        // keeps its natural size at the right edge.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            SettingsLabelText(
                text = StringResources.getString("batteryParamConfig", language),
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 8.dp),
                fontSize = 16.sp,
                secondaryFontSize = 12.sp,
                primaryFontWeight = FontWeight.SemiBold,
                secondaryColor = Color(0xFF333333)
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A click only flips the local edit flag and never changes the config. When
                // readOnly, the button is disabled, and its disabled colours match the non-custom
                // look.
                OutlinedButton(
                    onClick = { customByAdvancedEdit = !customByAdvancedEdit },
                    modifier = Modifier.heightIn(min = batteryConfigRowContainerHeight),
                    enabled = !readOnly,
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = customButtonContainerColor,
                        contentColor = customButtonContentColor,
                        disabledContainerColor = Color.White,
                        disabledContentColor = Color(0xFF1565C0)
                    ),
                    border = BorderStroke(
                        if (isCustomBatteryParams) 2.dp else 1.dp,
                        customButtonBorderColor
                    ),
                    contentPadding = PaddingValues(
                        horizontal = batteryConfigRowHorizontalPadding,
                        vertical = 4.dp
                    )
                ) {
                    // The check icon and its spacer are composed only in the custom state, so the
                    // button grows slightly wider when custom.
                    if (isCustomBatteryParams) {
                        Icon(
                            imageVector = Icons.Default.CheckCircle,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp)
                        )
                        Spacer(Modifier.width(4.dp))
                    }
                    Text(
                        text = StringResources.getString("custom", language),
                        fontSize = 12.sp,
                        fontWeight = if (isCustomBatteryParams) {
                            FontWeight.SemiBold
                        } else {
                            FontWeight.Normal
                        }
                    )
                }
            }
        }
        Column {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(
                            containerColor = Color(0xFFF8F9FA)
                        ),
                        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
                    ) {
                        Column(
                            modifier = Modifier.padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            Text(
                                text = StringResources.getString("chargingParams", language),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold,
                                color = Color(0xFF2196F3)
                            )
                            BatteryParameterRow(
                                label = StringResources.getString("nominalVoltageShort", language),
                                value = formatVoltageDisplay(batteryConfig.nominalVoltage),
                                hint = StringResources.getString("helpNominalVoltage", language),
                                language = language
                            )
                            // The requester sits on this Box rather than on one of the rows, so
                            // the scroll target exists in both read-only and editable modes.
                            Box(modifier = Modifier.bringIntoViewRequester(bringParametersIntoViewRequester)) {
                                if (readOnly) {
                                    BatteryParameterRow(
                                        label = StringResources.getString("paramFastVoltage", language),
                                        value = formatVoltageDisplay(batteryConfig.fastChargeVoltage),
                                        hint = StringResources.getString("helpFastVoltage", language),
                                        language = language
                                    )
                                } else {
                                    // The row can be edited only after the user toggles custom
                                    // mode. The editor input is shown whenever the config already
                                    // differs from the preset, and the fast/full consistency flag
                                    // is passed along with it.
                                    ChargeTargetVoltageRow(
                                        config = batteryConfig,
                                        chargeTargetVoltage = presetChargeTargetVoltage,
                                        minimumChargeTargetVoltage = minimumChargeTargetVoltage,
                                        editable = customByAdvancedEdit,
                                        showEditorInput = hasAdvancedChargeTargetChanges,
                                        targetValuesConsistent = hasValidChargeTarget,
                                        onConfigChange = remember(onConfigChange, batteryConfig) {
                                            { nextChargeTargetVoltage: Float ->
                                                onConfigChange(
                                                    BatteryConfigPresets.applyChargeTarget(
                                                        config = batteryConfig,
                                                        chargeTargetVoltage = nextChargeTargetVoltage
                                                    )
                                                )
                                            }
                                        },
                                        onRestorePresetClick = remember(presetChargeTargetVoltage, onConfigChange, batteryConfig) {
                                            {
                                                // A null preset turns the restore click into a
                                                // no-op. Otherwise the preset target is written back
                                                // through applyChargeTarget.
                                                presetChargeTargetVoltage?.let { preset ->
                                                    onConfigChange(
                                                        BatteryConfigPresets.applyChargeTarget(
                                                            config = batteryConfig,
                                                            chargeTargetVoltage = preset
                                                        )
                                                    )
                                                }
                                            }
                                        },
                                        language = language
                                    )
                                }
                            }
                            HorizontalDivider(
                                modifier = Modifier.padding(vertical = 4.dp),
                                thickness = 1.dp,
                                color = Color(0xFFE0E0E0)
                            )
                            // Receives onConfigChange unchanged. In readOnly mode it stays visible
                            // but disabled.
                            FloatVoltageStrategySelector(
                                config = batteryConfig,
                                onConfigChange = onConfigChange,
                                language = language,
                                enabled = !readOnly
                            )
                            BatteryParameterRow(
                                label = StringResources.getString("paramFloatVoltage", language),
                                value = formatVoltageDisplay(batteryConfig.floatChargeVoltage),
                                hint = StringResources.getString("helpFloatVoltage", language),
                                language = language
                            )
                            HorizontalDivider(
                                modifier = Modifier.padding(vertical = 4.dp),
                                thickness = 1.dp,
                                color = Color(0xFFE0E0E0)
                            )
                            // The absorption duration is shown as a raw number followed by the
                            // localized word for minutes.
                            BatteryParameterRow(
                                label = StringResources.getString("paramAbsorptionTime", language),
                                value = "${batteryConfig.absorptionDuration} ${StringResources.getString("minutes", language)}",
                                hint = StringResources.getString("helpAbsorptionTime", language),
                                language = language
                            )
                            BatteryParameterRow(
                                label = StringResources.getString("paramFastReturn", language),
                                value = formatVoltageDisplay(batteryConfig.fastReturnVoltage),
                                hint = StringResources.getString("helpFastReturn", language),
                                language = language
                            )
                            BatteryParameterRow(
                                label = StringResources.getString("paramBulkStart", language),
                                value = formatVoltageDisplay(batteryConfig.bulkChargeStartVoltage),
                                hint = StringResources.getString("helpBulkStart", language),
                                language = language
                            )
                            BatteryParameterRow(
                                label = StringResources.getString("paramOverVoltage", language),
                                value = formatVoltageDisplay(batteryConfig.overVoltageProtection),
                                hint = StringResources.getString("helpOverVoltage", language),
                                language = language
                            )
                            // In read-only mode both currents appear as text with two decimals.
                            // Otherwise each gets an inline editor.
                            if (readOnly) {
                                // String.format follows the default locale, so 1.5 may appear as
                                // "1.50 A" or "1,50 A".
                                BatteryParameterRow(
                                    label = StringResources.getString("prechargeCurrentLimit", language),
                                    value = String.format("%.2f A", batteryConfig.prechargeCurrentLimit),
                                    hint = StringResources.getString("prechargeCurrentLimitHint", language),
                                    language = language
                                )
                                BatteryParameterRow(
                                    label = StringResources.getString("maxChargeCurrent", language),
                                    value = if (batteryConfig.maxChargeCurrent == 0f) {
                                        when(language) {
                                            "en" -> "No Limit"
                                            "vi" -> "Không giới hạn"
                                            else -> "不限制"
                                        }
                                    } else {
                                        String.format("%.2f A", batteryConfig.maxChargeCurrent)
                                    },
                                    hint = StringResources.getString("maxChargeCurrentHint", language),
                                    language = language
                                )
                            } else {
                                // The range 0.3 to 5.0 is passed to the editor and applied again
                                // in the callback, so an out-of-range entry is still pulled into
                                // range. For example, 7.2 becomes 5.0 and 0.1 becomes 0.3.
                                InlineEditableCurrentRow(
                                    label = StringResources.getString("prechargeCurrentLimit", language),
                                    hint = StringResources.getString("prechargeCurrentLimitHint", language),
                                    value = batteryConfig.prechargeCurrentLimit,
                                    onValueChange = remember(onConfigChange, batteryConfig) {
                                        { nextValue: Float ->
                                            onConfigChange(
                                                batteryConfig.copy(
                                                    prechargeCurrentLimit = nextValue.coerceIn(0.3f, 5.0f)
                                                )
                                            )
                                        }
                                    },
                                    min = 0.3f,
                                    max = 5.0f,
                                    language = language
                                )
                                // The callback clamps to 0 to 60, so 0 is kept as the no-limit
                                // value and 75 is stored as 60. The no-limit text is passed in as
                                // the unit argument.
                                InlineEditableCurrentRow(
                                    label = StringResources.getString("maxChargeCurrent", language),
                                    hint = StringResources.getString("maxChargeCurrentHint", language),
                                    value = batteryConfig.maxChargeCurrent,
                                    onValueChange = remember(onConfigChange, batteryConfig) {
                                        { nextValue: Float ->
                                            onConfigChange(
                                                batteryConfig.copy(maxChargeCurrent = nextValue.coerceIn(0.0f, 60.0f))
                                            )
                                        }
                                    },
                                    editable = true,
                                    unit = when(language) {
                                        "en" -> "No Limit"
                                        "vi" -> "Không giới hạn"
                                        else -> "不限制"
                                    },
                                    min = 0.3f,
                                    max = 60.0f,
                                    language = language
                                )
                            }
                        }
                    }

                    // A second card, on a purple background, for the advanced parameters.
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(
                            containerColor = Color(0xFFF3E5F5)
                        ),
                        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
                    ) {
                        Column(
                            modifier = Modifier.padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            Text(
                                text = StringResources.getString("advancedParams", language),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold,
                                color = Color(0xFF9C27B0)
                            )
                            // Drawn only for battery types that support equalization. Each of the
                            // three rows shows the localized "disabled" text when its value is 0
                            // or negative, and otherwise shows the number with its unit.
                            if (showEqualizationParameters) {
                                BatteryParameterRow(
                                    label = StringResources.getString("paramEqualVoltage", language),
                                    value = if (batteryConfig.equalizationVoltage > 0f) {
                                        formatVoltageDisplay(batteryConfig.equalizationVoltage)
                                    } else {
                                        StringResources.getString("disabled", language)
                                    },
                                    hint = StringResources.getString("helpEqualVoltage", language),
                                    language = language
                                )
                                BatteryParameterRow(
                                    label = StringResources.getString("paramEqualDuration", language),
                                    value = if (batteryConfig.equalizationDuration > 0) {
                                        "${batteryConfig.equalizationDuration} ${StringResources.getString("minutes", language)}"
                                    } else {
                                        StringResources.getString("disabled", language)
                                    },
                                    hint = StringResources.getString("helpEqualDuration", language),
                                    language = language
                                )
                                // The equalization period is given in hours. For example, 720 is
                                // shown as "720" followed by the localized word for hours.
                                BatteryParameterRow(
                                    label = StringResources.getString("paramEqualPeriod", language),
                                    value = if (batteryConfig.equalizationPeriod > 0) {
                                        "${batteryConfig.equalizationPeriod} ${StringResources.getString("hours", language)}"
                                    } else {
                                        StringResources.getString("disabled", language)
                                    },
                                    hint = StringResources.getString("helpEqualPeriod", language),
                                    language = language
                                )
                            }
                            // Always shows "disabled" with an unavailable hint, whatever the
                            // config holds.
                            BatteryParameterRow(
                                label = StringResources.getString("temperatureCompensation", language),
                                value = StringResources.getString("disabled", language),
                                hint = StringResources.getString("temperatureCompensationUnavailableHint", language),
                                language = language
                            )
                        }
                    }
            }
        }
    }
}

/**
 * Fills the numbered placeholders "%1$s", "%2$s" and so on in a localized string with the given
 * values, in order. For example, the template "Set %1$s to %2$s" with values "fast" and "14.4"
 * gives "Set fast to 14.4".
 */
private fun localizedTemplate(key: String, language: String, vararg values: String): String {
    var result = StringResources.getString(key, language)
    // Each pass is a plain text replacement of every occurrence of one placeholder, not a format
    // call. Placeholders with no matching value stay in the result, and extra values are ignored.
    // Because the passes run in order, a value that itself contains a later placeholder such as
    // "%2$s" is rewritten by the following pass.
    values.forEachIndexed { index, value ->
        result = result.replace("%${index + 1}\$s", value)
    }
    return result
}
