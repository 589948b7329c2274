/*
 * Builds the label for the CalXy read button. While the shared loading flag is true, it shows a 20
 * dp spinner and an 8 dp gap before the "reading" text; otherwise it shows only the readCalXy10Btn
 * text.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ble_demo.ui.components.StringResources

@Composable
fun RowScope.CalXyButtonLabel(
    language: String,
    calXyLoading: MutableState<Boolean>
) {
    // 加载中时的进度指示器
    if (calXyLoading.value) {
        // Reading calXyLoading.value here makes this label recompose whenever the caller toggles
        // the flag. As a RowScope extension, its spinner, spacer and text sit in one row.
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            strokeWidth = 2.dp
        )
        Spacer(modifier = Modifier.width(8.dp))
    }
    Text(
        text = if (calXyLoading.value)
            StringResources.getString("reading", language)
        else
            StringResources.getString("readCalXy10Btn", language)
    )
}
