/*
 * Opens the settings tab and checks the product guide it renders. The guide's first page is HTML
 * loaded into a WebView. guideHtml finds that view and reads back the markup Robolectric recorded.
 * The test then inspects the embedded TEXTS table, follows a language switch through the settings
 * dialog and pages through the guide.
 */
package com.example.ble_demo.ui.components

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.ble_demo.SolarAppTestBase
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The settings tab of the product app: the product guide. */
class SettingsTabTest : SolarAppTestBase() {
    private fun guideHtml(): String {
        // A depth-first walk of the view tree that returns the first WebView it meets.
        fun find(view: View): WebView? = when (view) {
            is WebView -> view
            is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        // lastLoadDataWithBaseURL holds the data of the most recent loadDataWithBaseURL call, so
        // each rebuild replaces it.
        return shadowOf(find(rule.activity.window.decorView)).lastLoadDataWithBaseURL.data
    }

    @Test
    fun settingsTabShowsTheGuideAndPagesThroughIt() {
        openTab("settings")
        rule.onNodeWithText("Key").assertIsDisplayed()

        // Page 0 is the key guide: the asset filled with the 40 key-guide texts in English.
        val html = guideHtml()
        assertFalse(html.contains("__GUIDE_"))
        // TEXTS is a JSON object literal that ends at the first semicolon-newline after it.
        val texts = JSONObject(html.substringAfter("var TEXTS = ").substringBefore(";\n"))
        assertEquals(40, texts.length())
        assertEquals(en("kgPurpose"), texts.getString("kgPurpose"))

        // A language change in the settings dialog rebuilds the page with that language's texts.
        rule.onNodeWithContentDescription("System settings").performClick()
        rule.onNodeWithText("Tiếng Việt").performClick()
        rule.onNodeWithText(StringResources.getString("close", "vi")).performClick()
        val viHtml = guideHtml()
        assertTrue(viHtml.contains("lang = \"vi\"") && viHtml.contains(StringResources.getString("kgPurpose", "vi")))
        // The content description is now in Vietnamese, so English is restored through the
        // Vietnamese label.
        rule.onNodeWithContentDescription(StringResources.getString("systemSettings", "vi")).performClick()
        rule.onNodeWithText("English").performClick()
        rule.onNodeWithText(en("close")).performClick()

        rule.onNodeWithContentDescription("Next page").performClick()
        rule.onNodeWithText("Solar light").assertIsDisplayed()
        rule.onNodeWithContentDescription("Other").performClick()
        rule.onNodeWithText(en("guideOtherBody")).assertIsDisplayed()
        // Other is the last page, so Next page is disabled.
        rule.onNodeWithContentDescription("Next page").assertIsNotEnabled()
    }
}
