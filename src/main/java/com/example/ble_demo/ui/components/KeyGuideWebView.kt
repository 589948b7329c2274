/*
 * Renders the key guide as a locally built HTML page and keeps its script animation in step with
 * the host view. The constructor fills a bundled template with localized texts and the language,
 * then loads it with network and file access blocked. After the page finishes loading, each change
 * in size, visibility, focus or guideActive sends the viewport height and the play state to the
 * page.
 */
package com.example.ble_demo.ui.components

import android.annotation.SuppressLint
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject
import kotlin.text.Charsets

@SuppressLint("SetJavaScriptEnabled")
internal class KeyGuideWebView(context: Context, language: String) : WebView(context) {
    /**
     * Set only in onPageFinished, so syncPlayback runs no script before the page has loaded.
     */
    private var loaded = false
    var guideActive = false

    init {
        settings.javaScriptEnabled = true
        settings.allowFileAccess = false
        settings.allowContentAccess = false
        settings.blockNetworkLoads = true
        setBackgroundColor(Color.TRANSPARENT)
        webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                loaded = true
                syncPlayback()
            }

            // Returning true cancels every navigation, so the page never leaves this content.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                return true
            }
        }

        val guideKeys = listOf(
            "kgPurpose", "kgBluetooth", "kgStartup", "kgDemo", "kgPause", "kgPlay", "kgSteps", "kgShared",
            "kgMore", "kgMoreBody", "kgPress", "kgSearch", "kgConnect", "kgWakeTitle", "kgSearchTitle",
            "kgConnectTitle", "kgWakeBody", "kgSearchBody", "kgConnectBody", "kgBluetoothTip", "kgBefore",
            "kgStart", "kgView", "kgRecordTitle", "kgStartTitle", "kgViewTitle", "kgRecordBody",
            "kgStartBody", "kgViewBody", "kgRecordTip", "kgWaiting", "kgNearby", "kgDevice",
            "kgConnected", "kgVoltage", "kgBatteryPage", "kgCurve", "kgVehicleButton", "kgRecording",
            "kgScenes"
        )
        val texts = JSONObject()
        // Every key's text for the language goes into one JSON object, which replaces
        // __GUIDE_TEXTS__ in the template.
        guideKeys.forEach { key -> texts.put(key, StringResources.getString(key, language)) }
        val templateHtml = context.assets.open("key-guide.html")
            .bufferedReader(Charsets.UTF_8)
            .use { it.readText() }
        // Escape '<' so the embedded JSON cannot close the surrounding script tag
        val html = templateHtml
            .replace(
                "__GUIDE_TEXTS__",
                texts.toString().replace("<", "\\u003c")
            )
            .replace("__GUIDE_LANG__", JSONObject.quote(language))
        loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }

    fun syncPlayback() {
        if (!loaded) return
        // Playing needs all three conditions, so losing window focus sends setGuideActive(false,
        // …).
        val active = guideActive && windowVisibility == View.VISIBLE && hasWindowFocus()
        // Height is converted from pixels to dp, e.g. 600 px at density 2.0 gives 300. The second
        // argument is true when system animations are disabled.
        evaluateJavascript(
            "window.setGuideViewport(${height / resources.displayMetrics.density}); " +
                "window.setGuideActive($active, ${!ValueAnimator.areAnimatorsEnabled()})",
            null
        )
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        syncPlayback()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        syncPlayback()
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        syncPlayback()
    }
}
