package com.sysara.app.webview

import android.content.Context
import android.webkit.JavascriptInterface

/** The page's `AndroidBridge`: it calls [onSplashFinished] when its splash ends. */
class WebViewBridge(context: Context, private val splashFinished: () -> Unit) {
    @JavascriptInterface
    fun onSplashFinished() = splashFinished()
}
