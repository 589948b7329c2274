/*
 * Shows system settings in a modal alert dialog with localized title and close label, and passes
 * the language and three action callbacks to SystemSettingsDialogText for the body: the language
 * choice (zh/en/vi) and the rows that open the debug page (behind the password), the measurement
 * calibration page and the system info page.
 */
package com.example.ble_demo.ui.dialogs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.ble_demo.ui.components.StringResources

// 系统设置对话框
@Composable
fun SystemSettingsDialog(
    currentLanguage: String,
    onLanguageChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onShowDebugPage: () -> Unit = {},
    onShowMeasurementCalibrationPage: () -> Unit = {},
    onShowSystemInfoPage: () -> Unit = {}
) {
    // Outside taps, back presses and the close button all call onDismiss, so the caller must stop
    // composing this dialog to hide it.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                // Labels come from currentLanguage, so a language switch appears only once the
                // caller passes the new value back in.
                Text(StringResources.getString("close", currentLanguage))
            }
        },
        title = {
            Text(StringResources.getString("systemSettings", currentLanguage))
        },
        text = {
            SystemSettingsDialogText(
                currentLanguage = currentLanguage,
                onLanguageChange = onLanguageChange,
                onShowSystemInfoPage=onShowSystemInfoPage,
                onShowMeasurementCalibrationPage=onShowMeasurementCalibrationPage,
                onShowDebugPage=onShowDebugPage
            )
        }
    )
}

// Each language is named in its own language, so the choice reads the same whatever is shown now.
private val settingsLanguages = listOf("zh" to "中文", "en" to "English", "vi" to "Tiếng Việt")

@Composable
private fun SystemSettingsDialogText(
    currentLanguage: String,
    onLanguageChange: (String) -> Unit,
    onShowSystemInfoPage: () -> Unit,
    onShowMeasurementCalibrationPage: () -> Unit,
    onShowDebugPage: () -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            text = StringResources.getString("languageSetting", currentLanguage),
            fontWeight = FontWeight.SemiBold
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            settingsLanguages.forEach { (code, name) ->
                FilterChip(
                    selected = currentLanguage == code,
                    onClick = { onLanguageChange(code) },
                    label = { Text(name) }
                )
            }
        }
        HorizontalDivider()
        SystemSettingsRow(Icons.Default.BugReport, StringResources.getString("debugPage", currentLanguage), onShowDebugPage)
        SystemSettingsRow(Icons.Default.Straighten, StringResources.getString("measurementCalibration", currentLanguage), onShowMeasurementCalibrationPage)
        SystemSettingsRow(Icons.Default.Info, StringResources.getString("systemInfo", currentLanguage), onShowSystemInfoPage)
    }
}

@Composable
private fun SystemSettingsRow(icon: ImageVector, text: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Icon(imageVector = icon, contentDescription = null)
        Text(text = text, modifier = Modifier.weight(1f))
        Icon(imageVector = Icons.Default.ChevronRight, contentDescription = null)
    }
}
