/*
 * Renders the charging-parameter card for one BatteryConfig as a Compose column, in a read-only
 * form or an editable form chosen by readOnly. Every input arrives through the constructor, and
 * the UI comes from the ColumnScope.invoke operator, so a caller builds an instance and invokes it
 * inside a column. Edits never change batteryConfig in place. Each editable control builds a new
 * BatteryConfig, through BatteryConfigPresets.applyChargeTarget or copy, and passes it to
 * onConfigChange, so the caller owns the state and must recompose with the new config before the
 * change shows. The charge-target block is the bring-into-view target of chargeTargetRequester, so
 * the caller can scroll it onscreen.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.model.BatteryConfig
import com.example.ble_demo.utils.BatteryConfigPresets

/**
 * 充电参数卡片内容。
 * 只读模式下：充电目标以文字显示，预充终电流与最大充电电流仅可查看。
 */
@OptIn(ExperimentalFoundationApi::class)
internal class BatteryParametersColumnContent(
    private val language: String,
    private val batteryConfig: BatteryConfig,
    private val chargeTargetRequester: BringIntoViewRequester,
    private val onConfigChange: (BatteryConfig) -> Unit,
    private val readOnly: Boolean,
    private val presetTarget: Float?,
    private val minimumTarget: Float,
    private val targetAdjusted: Boolean,
    private val targetValuesConsistent: Boolean,
    private val targetEditUnlocked: MutableState<Boolean>
) {
    /**
     * Composes one padded Column of rows inside whatever column it is invoked from. It does not
     * use the outer scope's modifiers, so the outer column only decides where the card sits. The
     * row order is fixed: title, nominal voltage, charge target, float strategy and float voltage,
     * then absorption time, fast return, bulk start, over-voltage and the two current rows.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // The 12dp padding frames the card content, and spacedBy puts a 4dp gap between rows. The
        // dividers add their own 4dp vertical padding on top of that gap.
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // The title text is looked up by key for the current language, while the color and
            // size are fixed here and do not follow the theme.
            Text(
                text = StringResources.getString("chargingParams", language),
                color = Color(0xFF2196F3), // 蓝色标题
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
            
            // 标称电压
            BatteryParameterRow(
                label = StringResources.getString("nominalVoltageShort", language),
                value = formatVoltageDisplay(batteryConfig.nominalVoltage),
                hint = StringResources.getString("helpNominalVoltage", language),
                language = language
            )

            // ============================================
            // 充电目标电压
            // 只读模式：以文字显示（不可编辑）；可交互模式：可调整。
            // ============================================
            Box(
                modifier = Modifier.bringIntoViewRequester(chargeTargetRequester),
                contentAlignment = Alignment.TopStart
            ) {
                // In read-only mode only fastChargeVoltage is shown. ChargeTargetVoltageRow is
                // never composed, so presetTarget, minimumTarget, targetAdjusted,
                // targetValuesConsistent and targetEditUnlocked have no effect in this mode.
                if (readOnly) {
                    // Uses the same formatVoltageDisplay as the other voltage rows, so the
                    // read-only target matches their formatting.
                    BatteryParameterRow(
                        label = StringResources.getString("paramFastVoltage", language),
                        value = formatVoltageDisplay(batteryConfig.fastChargeVoltage),
                        hint = StringResources.getString("helpFastVoltage", language),
                        language = language
                    )
                } else {
                    // The lambda is keyed on batteryConfig, so it is rebuilt whenever the config
                    // changes and always applies the new target to the current config rather than
                    // an older captured one. Between unrelated recompositions the same instance is
                    // reused, so the row is not handed a new callback each time.
                    val onChargeTargetChangeStable = remember(onConfigChange, batteryConfig) {
                        { target: Float ->
                            onConfigChange(BatteryConfigPresets.applyChargeTarget(batteryConfig, target))
                        }
                    }
                    // Also keyed on presetTarget, so restoring uses the latest preset. When
                    // presetTarget is null, calling the lambda does nothing and onConfigChange is
                    // not called.
                    val onPresetChargeTargetStable = remember(presetTarget, onConfigChange, batteryConfig) {
                        { if (presetTarget != null) onConfigChange(BatteryConfigPresets.applyChargeTarget(batteryConfig, presetTarget)) }
                    }
                    // targetEditUnlocked.value is read here, during composition, so flipping that
                    // MutableState recomposes this row with the new isAuto. Both callbacks come
                    // from the remembered lambdas above.
                    ChargeTargetVoltageRow(
                        config = batteryConfig,
                        presetTarget = presetTarget,
                        minimumTarget = minimumTarget,
                        isAuto = targetEditUnlocked.value,
                        isAdjusted = targetAdjusted,
                        showFullOnly = targetValuesConsistent,
                        onTargetChange = onChargeTargetChangeStable,
                        onRestorePreset = onPresetChargeTargetStable,
                        language = language
                    )
                }
            }

            // Separates the charge-target block from the float-voltage block; a second divider
            // below separates the float rows from the informational rows.
            HorizontalDivider(
                modifier = Modifier.padding(vertical = 4.dp),
                thickness = 1.dp,
                color = Color(0xFFE0E0E0)
            )

            // 浮充策略：仅可交互模式可改
            FloatVoltageStrategySelector(
                config = batteryConfig,
                onConfigChange = onConfigChange,
                languageCode = language,
                enabled = !readOnly
            )
            
            // 浮充电压
            BatteryParameterRow(
                label = StringResources.getString("paramFloatVoltage", language),
                value = formatVoltageDisplay(batteryConfig.floatChargeVoltage),
                hint = StringResources.getString("helpFloatVoltage", language),
                language = language
            )

            // 分隔线
            HorizontalDivider(
                modifier = Modifier.padding(vertical = 4.dp),
                thickness = 1.dp,
                color = Color(0xFFE0E0E0)
            )
            
            // 吸收/再涓以下是“信息展示”
            BatteryParameterRow(
                label = StringResources.getString("paramAbsorptionTime", language),
                value = "${batteryConfig.absorptionDuration} ${StringResources.getString("minutes", language)}",
                hint = StringResources.getString("helpAbsorptionTime", language),
                language = language
            )
            
            // 再涓电压
            BatteryParameterRow(
                label = StringResources.getString("paramFastReturn", language),
                value = formatVoltageDisplay(batteryConfig.fastReturnVoltage),
                hint = StringResources.getString("helpFastReturn", language),
                language = language
            )
            
            // 启动充电电压
            BatteryParameterRow(
                label = StringResources.getString("paramBulkStart", language),
                value = formatVoltageDisplay(batteryConfig.bulkChargeStartVoltage),
                hint = StringResources.getString("helpBulkStart", language),
                language = language
            )
            
            // 过压保护
            BatteryParameterRow(
                label = StringResources.getString("paramOverVoltage", language),
                value = formatVoltageDisplay(batteryConfig.overVoltageProtection),
                hint = StringResources.getString("helpOverVoltage", language),
                language = language
            )
            
            // 只读模式下，预充终电流和最大充电电流改为文字显示
            if (readOnly) {
                // "%.2f A" always shows two decimals, so 0.5 is shown as "0.50 A". String.format
                // uses the default locale, so the decimal separator follows the device's locale
                // settings.
                BatteryParameterRow(
                    label = StringResources.getString("prechargeCurrentLimit", language),
                    value = "%.2f A".format(batteryConfig.prechargeCurrentLimit),
                    hint = StringResources.getString("prechargeCurrentLimitHint", language),
                    language = language
                )
                // Exactly 0f is shown as the no-limit text; any other value is formatted with two
                // decimals, for example 12.5 becomes "12.50 A".
                val maxChargeCurrentDisplay =
                    if (batteryConfig.maxChargeCurrent == 0f) {
                        // Only "en" and "vi" get their own wording; any other language code falls
                        // back to the Chinese text. These strings are written inline here rather
                        // than looked up in StringResources.
                        when (language) {
                            "en" -> "No Limit"
                            "vi" -> "Không giới hạn"
                            else -> "不限制"
                        }
                    } else {
                        "%.2f A".format(batteryConfig.maxChargeCurrent)
                    }
                // Shows the text chosen above, so the value column reads either the no-limit
                // wording or an amperage.
                BatteryParameterRow(
                    label = StringResources.getString("maxChargeCurrent", language),
                    value = maxChargeCurrentDisplay,
                    hint = StringResources.getString("maxChargeCurrentHint", language),
                    language = language
                )
            } else {
                // 可交互模式：预充电流与最大充电电流可编辑
                val onPrechargeChangeStable = remember(onConfigChange, batteryConfig) {
                    { newValue: Float ->
                        onConfigChange(batteryConfig.copy(prechargeCurrentLimit = newValue.coerceIn(0.3f, 5.0f)))
                    }
                }
                // The precharge limit is bounded to 0.3–5.0 A both by the row's min/max and by the
                // clamp in its callback, so 6.0 becomes 5.0. enabled is false, so keystrokes commit
                // nothing and the value is committed when the field loses focus.
                InlineEditableCurrentRow(
                    label = StringResources.getString("prechargeCurrentLimit", language),
                    tooltip = StringResources.getString("prechargeCurrentLimitHint", language),
                    value = batteryConfig.prechargeCurrentLimit,
                    onValueChange = onPrechargeChangeStable,
                    enabled = false,
                    unit = "A",
                    minLimit = 0.3f,
                    maxLimit = 5.0f,
                    language = language
                )
                // The clamp lets 0 through because 0 means "no limit" here, as in the read-only
                // branch and the unit text below. Other values are capped at 60, so 75 becomes 60.
                val onMaxChargeChangeStable = remember(onConfigChange, batteryConfig) {
                    { newValue: Float ->
                        onConfigChange(batteryConfig.copy(maxChargeCurrent = newValue.coerceIn(0f, 60.0f)))
                    }
                }
                // With enabled set, each accepted keystroke commits, and the no-limit text is shown
                // as the unit when the value is 0; the row lets 0 through, as the clamp does.
                InlineEditableCurrentRow(
                    label = StringResources.getString("maxChargeCurrent", language),
                    tooltip = StringResources.getString("maxChargeCurrentHint", language),
                    value = batteryConfig.maxChargeCurrent,
                    onValueChange = onMaxChargeChangeStable,
                    enabled = true,
                    unit = if (batteryConfig.maxChargeCurrent == 0f) {
                        // Same language mapping as the read-only branch, so both modes show
                        // identical no-limit wording. Here it replaces the unit "A" whenever the
                        // stored value is exactly 0f.
                        when (language) {
                            "en" -> "No Limit"
                            "vi" -> "Không giới hạn"
                            else -> "不限制"
                        }
                    } else {
                        "A"
                    },
                    minLimit = 0f,
                    maxLimit = 60f,
                    language = language
                )
            }
        }
    }
}
