/*
 * The product app's bottom navigation: the five tabs home, battery, data, settings and info. The
 * tab key is both the route the app switches on and the StringResources key of its label.
 */
package com.example.ble_demo.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.BatteryFull
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.sp

private val solarTabs: List<Pair<String, ImageVector>> = listOf(
    "home" to Icons.Default.Home,
    "battery" to Icons.Default.BatteryFull,
    "data" to Icons.Default.BarChart,
    "settings" to Icons.Default.Tune,
    "info" to Icons.Default.Info
)

@Composable
fun SolarBottomNavigation(
    currentTab: String,
    currentLanguage: String,
    onTabSelected: (String) -> Unit
) {
    NavigationBar(containerColor = Color.White) {
        solarTabs.forEach { (tab, icon) ->
            val label = StringResources.getString(tab, currentLanguage)
            NavigationBarItem(
                selected = currentTab == tab,
                onClick = { onTabSelected(tab) },
                icon = { Icon(imageVector = icon, contentDescription = null) },
                label = { Text(text = label, fontSize = 12.sp) }
            )
        }
    }
}
