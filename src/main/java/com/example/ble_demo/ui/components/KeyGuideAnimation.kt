/*
 * Hosts a KeyGuideWebView in Compose. The key block rebuilds the view when language changes,
 * because the page text is fixed at construction. A change to guideActive only reaches the
 * existing view through update, which stores the flag and resyncs playback.
 */
package com.example.ble_demo.ui.components

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

@Composable
internal fun KeyGuideAnimation(
    language: String,
    guideActive: Boolean,
    modifier: Modifier = Modifier
) {
    // Recreate the web view whenever the language changes
    key(language) {
        val factory = remember(language) {
            { context: Context -> KeyGuideWebView(context, language) }
        }
        // Release stops any pending load and destroys the web view when it leaves the composition.
        val release = remember {
            { view: KeyGuideWebView ->
                view.stopLoading()
                view.destroy()
            }
        }
        val update = remember(guideActive) {
            { view: KeyGuideWebView ->
                view.guideActive = guideActive
                view.syncPlayback()
            }
        }

        AndroidView(
            factory = factory,
            modifier = modifier,
            onRelease = release,
            update = update
        )
    }
}
