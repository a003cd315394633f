package com.sysara.app.webview

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient

/** The game's WebView: scripts and localStorage on, audio without a gesture, links kept inside. */
@SuppressLint("SetJavaScriptEnabled")
class GameWebView(context: Context) : WebView(context) {
    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.mediaPlaybackRequiresUserGesture = false
        webViewClient = WebViewClient()
    }
}
