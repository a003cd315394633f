package com.sysara.app

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.sysara.app.gamepad.NativeGamepad
import com.sysara.app.storage.GameFileServer
import com.sysara.app.webview.GameWebView
import com.sysara.app.webview.WebViewBridge
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import org.json.JSONObject

class GameActivity : AppCompatActivity() {
    companion object { private const val TAG = "SysaRa" }

    private lateinit var gameWebView: GameWebView
    private var lastDomRefocusAt = 0L
    private var server: GameFileServer? = null
    private var configuredLocalPort: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        gameWebView = GameWebView(this)
        // Every gamepad key press and release is forwarded to dispatchKey.
        val gamepad = NativeGamepad(this) { key, down -> dispatchKey(key, down) }
        // JavaScript interface methods are called off the UI thread, so the splash callback hops
        // to it before showing the overlay.
        gameWebView.addJavascriptInterface(
            WebViewBridge(this) { runOnUiThread { Log.i(TAG, "Splash finished callback received"); gamepad.setOverlayVisible(true) } },
            "AndroidBridge"
        )
        root.addView(gameWebView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // A missing or unparsable game.json gives null, which leaves no configured port, no
        // gamepad config and no save button.
        readGameConfig()?.let { cfg ->
            configuredLocalPort = cfg.optJSONObject("game")
                ?.optInt("localPort", 0)
                ?.takeIf { it in 1024..65535 }
            // localPort outside 1024..65535, for example 80, or absent (read as 0), becomes null,
            // so the package-derived port is used.
            gamepad.load(cfg)
            // The save button is requested only when game.saveEnabled is true; a missing game
            // object counts as false.
            gamepad.maybeAddSaveButton(cfg.optJSONObject("game")?.optBoolean("saveEnabled", false) ?: false) {
                requestGameSave()
            }
        }
        // Added after the WebView so the gamepad draws above it.
        root.addView(gamepad, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        setContentView(root)
        hideSystemUI()
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                AlertDialog.Builder(this@GameActivity)
                    .setTitle(getString(R.string.exit_title))
                    .setMessage(getString(R.string.exit_message))
                    .setPositiveButton(getString(R.string.exit_save_quit)) { _, _ -> flushSaveAndFinish() }
                    .setNegativeButton(getString(R.string.exit_quit)) { _, _ -> finish() }
                    .setNeutralButton(getString(R.string.exit_cancel), null)
                    .show()
            }
        })
        // configuredLocalPort must already be set, since the thread reads it; asset copying is
        // file IO, so it stays off the main thread.
        Thread { prepareAndStartServer() }.start()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    /**
     * The WebView is refocused first so the page receives the key; the key text is escaped into a
     * JS string literal.
     */
    private fun dispatchKey(key: String, down: Boolean) {
        ensureGameFocus()
        gameWebView.evaluateJavascript("window.SysaRaKey(${jsStr(key)}, $down);", null)
    }

    /**
     * Refocus is throttled to once per 300 ms while the WebView still has focus: last at 1000, now
     * 1200 returns early; now 1400 runs. Lost Android focus always runs.
     */
    private fun ensureGameFocus() {
        val now = SystemClock.uptimeMillis()
        val androidFocusLost = !gameWebView.hasFocus()
        if (!androidFocusLost && now - lastDomRefocusAt < 300) return
        if (androidFocusLost) {
            gameWebView.isFocusableInTouchMode = true
            gameWebView.requestFocus(View.FOCUS_DOWN)
        }
        lastDomRefocusAt = now
        // The && guard turns this into a no-op when the page has not defined the function.
        gameWebView.evaluateJavascript("window.SysaRaRefocus && window.SysaRaRefocus();", null)
    }

    private fun requestGameSave() {
        gameWebView.evaluateJavascript("window.SysaRaSave();", null)
    }

    /**
     * evaluateJavascript is asynchronous, so finishing waits 450 ms to give the save script time
     * to run.
     */
    private fun flushSaveAndFinish() {
        requestGameSave()
        gameWebView.postDelayed({ finish() }, 450)
    }

    /**
     * Backslashes are escaped first so the ones added for quotes are not doubled: a"b becomes
     * "a\"b".
     */
    private fun jsStr(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\""

    private fun readGameConfig(): JSONObject? = try {
        InputStreamReader(assets.open("game.json"), Charsets.UTF_8).buffered().use { reader -> JSONObject(reader.readText()) }
    } catch (e: Exception) {
        Log.e(TAG, "Read game.json failed: ${e.message}"); null
    }

    private fun prepareAndStartServer() {
        // Assets are copied again on each start, writing over existing files.
        val webRoot = File(filesDir, "webroot"); webRoot.mkdirs(); copyAssets("", webRoot)
        val localPort = configuredLocalPort ?: GameFileServer.portForPackage(packageName)
        server = GameFileServer(webRoot, localPort)
        try {
            // onDestroy stops under the same lock, so a game left before this point never starts it.
            synchronized(this) { if (isDestroyed) return; server?.start() }
            val port = server?.listeningPort ?: 0
            // A mismatch, including a missing server reported as 0, is handled as a failed start
            // and the page is never loaded.
            if (port != localPort) throw IOException("HTTP server did not report a listening port")
            Log.i(TAG, "HTTP server ready on port $port")
            runOnUiThread { gameWebView.loadUrl("http://127.0.0.1:$port/index.html") }
        } catch (e: IOException) {
            Log.e(TAG, "Server start failed", e)
        }
    }

    /**
     * A path listing children is a directory and recursed into; otherwise it is opened as a file.
     * From the root "", "js" then "js/main.js" lands in webroot/js/main.js.
     */
    private fun copyAssets(assetPath: String, target: File) {
        try {
            val children = assets.list(assetPath)
            if (children != null && children.isNotEmpty()) {
                target.mkdirs()
                children.forEach { copyAssets(if (assetPath.isEmpty()) it else "$assetPath/$it", File(target, it)) }
                return
            }
            try {
                assets.open(assetPath).use { inp -> target.parentFile?.mkdirs(); FileOutputStream(target).use { inp.copyTo(it) } }
            } catch (e: IOException) {
                // Not an openable file: treat it as an empty directory
                target.mkdirs()
            }
        } catch (e: IOException) {
            Log.e(TAG, "Copy asset failed: $assetPath", e)
        }
    }

    @Suppress("DEPRECATION")
    private fun hideSystemUI() {
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Sticky immersive mode hides status and navigation bars and lets them reappear only
        // briefly after a swipe.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }

    /**
     * The bars can come back while paused, so they are hidden again, and the page is unmuted.
     */
    override fun onResume() { super.onResume(); hideSystemUI(); gameWebView.onResume(); ensureGameFocus(); setGameAudioMuted(false) }
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Posting defers the refocus until the current window focus change has been handled.
        if (hasFocus) gameWebView.post { ensureGameFocus() }
    }
    /**
     * Mute and save scripts are queued before the WebView is paused.
     */
    override fun onPause() { setGameAudioMuted(true); requestGameSave(); super.onPause(); gameWebView.onPause() }
    private fun setGameAudioMuted(muted: Boolean) {
        gameWebView.evaluateJavascript("window.SysaRaSetAudioMuted && window.SysaRaSetAudioMuted($muted);", null)
    }
    /**
     * If the start thread has not started the server yet, it sees isDestroyed and never starts it.
     */
    override fun onDestroy() { synchronized(this) { server?.stop() }; gameWebView.destroy(); super.onDestroy() }
}
