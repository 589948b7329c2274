package com.example.ble_demo.ui.components

import android.app.Application
import android.content.ComponentName
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class SettingsTabTest {
    val rule = createAndroidComposeRule<ComponentActivity>()

    // The manifest has no ComponentActivity (no ui-test-manifest): register it before the rule starts it.
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule { base, _ ->
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        base
    }.around(rule)

    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun settingsTabShowsTheGuideAndPagesThroughIt() {
        var language by mutableStateOf("en")
        rule.setContent { SettingsTab(language) }
        rule.onNodeWithText("Key").assertIsDisplayed()

        // Page 0 is the key guide: the asset filled with the 40 key-guide texts in English.
        val html = shadowOf(findWebView(rule.activity.window.decorView)).lastLoadDataWithBaseURL.data
        assertFalse(html.contains("__GUIDE_"))
        val texts = JSONObject(html.substringAfter("var TEXTS = ").substringBefore(";\n"))
        assertEquals(40, texts.length())
        assertEquals(StringResources.getString("kgPurpose", "en"), texts.getString("kgPurpose"))

        // A language change rebuilds the page with that language's texts.
        language = "vi"
        rule.waitForIdle()
        val viHtml = shadowOf(findWebView(rule.activity.window.decorView)).lastLoadDataWithBaseURL.data
        assertTrue(viHtml.contains("lang = \"vi\"") && viHtml.contains(StringResources.getString("kgPurpose", "vi")))
        language = "en"

        rule.onNodeWithContentDescription("Next page").performClick()
        rule.onNodeWithText("Solar light").assertIsDisplayed()
        rule.onNodeWithContentDescription("Other").performClick()
        rule.onNodeWithText(StringResources.getString("guideOtherBody", "en")).assertIsDisplayed()
        rule.onNodeWithContentDescription("Next page").assertIsNotEnabled()
    }
}
