/*
 * Builds the shared look of the battery settings fields and a card that presents one battery type.
 * A private style object holds a fixed palette and turns it into outlined text field colors, so
 * every field state draws from the same scheme. BatteryTypeInfoCard stacks an inner card filled by
 * BatteryTypeInfoCardContent above a title and a description. Both texts are resolved for the
 * given language: the title through getBatteryDisplayName, the description through a key that
 * BatteryConfigPresets picks for the type and StringResources then looks up.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.model.BatteryType
import com.example.ble_demo.utils.BatteryConfigPresets

/**
 * БЛОК СХЕМЫ: Переиспользуемые основные компоненты, диалоги и стили для полей настроек аккумулятора.
 */

// Стили текстовых полей настроек аккумулятора.
private object BatterySettingsFieldStyle {
    /**
     * Fixed palette constants read by outlinedFieldColors, so changing one here recolors every
     * state that uses it.
     */
    val CardBackground = Color(0xFFF8FBFC)
    val CardBorder = Color(0xFFE2EAED)
    val LabelColor = Color(0xFF1A2733)
    val ValueColor = Color(0xFF37474F)
    val HelperColor = Color(0xFF6E7E86)
    val ErrorColor = Color(0xFFD32F2F)
    val FocusedBorder = Color(0xFF0B7285)
    val FocusedContainer = Color(0xFFE3F1F5)
    val FocusedLabel = Color(0xFF0B7285)

    /**
     * Composable because OutlinedTextFieldDefaults.colors must run inside composition. In the
     * error state only the border, cursor, label and supporting text switch to ErrorColor, while
     * the typed value keeps ValueColor and stays readable. The container is white in every state.
     * Icons use LabelColor when focused and HelperColor otherwise.
     */
    @Composable
    fun outlinedFieldColors() = OutlinedTextFieldDefaults.colors(
        focusedTextColor = ValueColor,
        unfocusedTextColor = ValueColor,
        disabledTextColor = HelperColor,
        errorTextColor = ValueColor,
        focusedContainerColor = Color.White,
        unfocusedContainerColor = Color.White,
        disabledContainerColor = Color.White,
        errorContainerColor = Color.White,
        focusedBorderColor = FocusedBorder,
        unfocusedBorderColor = CardBorder,
        disabledBorderColor = CardBorder,
        errorBorderColor = ErrorColor,
        cursorColor = FocusedBorder,
        errorCursorColor = ErrorColor,
        focusedLabelColor = FocusedLabel,
        unfocusedLabelColor = LabelColor,
        disabledLabelColor = HelperColor,
        errorLabelColor = ErrorColor,
        focusedPrefixColor = ValueColor,
        unfocusedPrefixColor = ValueColor,
        focusedSuffixColor = ValueColor,
        unfocusedSuffixColor = ValueColor,
        focusedTrailingIconColor = LabelColor,
        unfocusedTrailingIconColor = HelperColor,
        focusedLeadingIconColor = LabelColor,
        unfocusedLeadingIconColor = HelperColor,
        focusedSupportingTextColor = HelperColor,
        unfocusedSupportingTextColor = HelperColor,
        errorSupportingTextColor = ErrorColor
    )
}

@Composable
private fun BatteryTypeInfoCard(
    batteryType: BatteryType,
    language: String
) {
    // One local background for both cards, so the inner card blends into the outer one instead of
    // showing a second tint.
    val cardBackground = Color(0xFFF7F7F5)
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = cardBackground),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        // 12dp of padding inside the outer card, with 10dp between the inner card and the text
        // column below it.
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Elevation 0 here leaves the outer card's 1dp shadow as the only one, so the nested
            // card reads as a flat section.
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = cardBackground),
                elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
            ) {
                BatteryTypeInfoCardContent(
                    batteryType = batteryType,
                    language = language
                )
            }
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = getBatteryDisplayName(batteryType, language),
                    color = Color(0xFF333333),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // The description is resolved in two steps. BatteryConfigPresets picks a resource
                // key for the type, and StringResources turns that key into text for the language.
                Text(
                    text = StringResources.getString(
                        BatteryConfigPresets.getBatteryTypeRecognitionDescriptionKey(batteryType),
                        language
                    ),
                    color = Color(0xFF666666),
                    fontSize = 12.sp
                )
            }
        }
    }
}
