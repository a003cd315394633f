/*
 * Runs the real GameActivity under Robolectric and checks it through what it leaves behind: the
 * URL its WebView loaded, HTTP answers from its local server, the scripts it hands to the WebView
 * (recorded by RecordingWebView) and whether it is finishing. Each test starts from a set-up game
 * whose page URL has been awaited. It then drives the game by touches on the NativeGamepad, calls
 * into the page's bridge, Back presses and lifecycle steps. Touch tests end the splash first,
 * since the gamepad does not take touches before then. Timed steps use the paused main looper, so
 * delayed work runs only when a test advances its clock.
 */
package com.sysara.app

import android.app.AlertDialog
import android.os.Looper
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import com.sysara.app.gamepad.NativeGamepad
import com.sysara.app.storage.GameFileServer
import com.sysara.app.webview.WebViewBridge
import java.io.File
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog

/** The shipped game.json on a 2160x972 dp screen at density 1: design units are pixels. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w2160dp-h972dp-mdpi", shadows = [RecordingWebView::class])
class GameActivityTest {
    /**
     * setup() takes the game through create, start and resume; JUnit builds a fresh instance for
     * each test, so each test gets its own game and server.
     */
    private val controller = Robolectric.buildActivity(GameActivity::class.java).setup()
    private val game = controller.get()
    /**
     * Blocks for up to ten seconds, idling the main looper, until the game's start thread has
     * given the WebView a URL.
     */
    private val url = loadedUrl(game)
    private val webView = gameWebView(game)
    /**
     * The gamepad is the WebView's sibling at index 1 in the same parent; these casts fail if that
     * view order changes.
     */
    private val gamepad = (webView.parent as ViewGroup).getChildAt(1) as NativeGamepad
    private val scripts = Shadow.extract<RecordingWebView>(webView).scripts
    private val main = shadowOf(Looper.getMainLooper())

    /**
     * Keeps only key and save scripts, so the mute and refocus calls from lifecycle steps do not
     * disturb the touch tests.
     */
    private fun sent() = scripts.filter { it.startsWith("window.SysaRaKey(") || it == SAVE }
    private fun key(key: String, down: Boolean) = "window.SysaRaKey(\"$key\", $down);"
    /**
     * Calls the object the game registered as AndroidBridge, as the page does when its splash
     * ends.
     */
    private fun splashEnds() = (shadowOf(webView).getJavascriptInterface("AndroidBridge") as WebViewBridge).onSplashFinished()

    /**
     * Every test's game uses the same port from portForPackage, and destroying closes it, as the
     * lifecycle test checks; games a test already destroyed are skipped.
     */
    @After
    fun destroy() {
        if (!game.isDestroyed) controller.pause().stop().destroy()
    }

    @Test
    fun bootsToItsOwnServerAndPage() {
        // The port comes from the package name alone, so this URL is the same on every launch.
        assertEquals("http://127.0.0.1:${GameFileServer.portForPackage("com.sysara.app")}/index.html", url)
        val connection = URL(url).openConnection() as HttpURLConnection
        // The server picks the content type from the file name, so index.html must come back as
        // HTML.
        assertTrue(connection.contentType.startsWith("text/html"))
        val page = connection.inputStream.reader().readText()
        // The page served is the copy under filesDir/webroot, and its text matches the bundled
        // asset.
        assertEquals(File(game.filesDir, "webroot/index.html").readText(), page)
        assertEquals(game.assets.open("index.html").reader().readText(), page)
        // The page defines what the app calls unguarded, and calls the bridge's own method.
        assertTrue(page.contains("window.SysaRaKey = function") && page.contains("window.SysaRaSave = function"))
        // Finds the bridge method by its annotation, so renaming it fails here until the page's
        // call is renamed too.
        val bridgeMethod = WebViewBridge::class.java.methods.single { it.isAnnotationPresent(JavascriptInterface::class.java) }
        assertTrue(page.contains("AndroidBridge.${bridgeMethod.name}()"))
        // A missing file gets a 404 answer from the server.
        assertEquals(404, (URL(url.replace("index.html", "missing.js")).openConnection() as HttpURLConnection).responseCode)
    }

    @Test
    fun gamepadTakesTouchesOnlyAfterTheSplash() {
        // Before the splash ends, the gamepad reports the touch as not handled.
        assertFalse(touch(gamepad, ACTION_DOWN, JUMP_X, JUMP_Y))
        splashEnds()
        assertTrue(touch(gamepad, ACTION_DOWN, JUMP_X, JUMP_Y))
    }

    @Test
    fun buttonsPressAndReleaseTheirKeys() {
        splashEnds()
        // Jump sends one key; dash holds Shift around k and releases in the reverse order of
        // pressing.
        tap(gamepad, JUMP_X, JUMP_Y)
        tap(gamepad, DASH_X, DASH_Y)
        assertEquals(
            listOf(key("j", true), key("j", false), key("Shift", true), key("k", true), key("k", false), key("Shift", false)),
            sent()
        )
    }

    @Test
    fun dpadHoldsTheKeysUnderTheFinger() {
        splashEnds()
        // Going down at the pad's left side presses a; sliding to its top releases a before
        // pressing w, and lifting releases w.
        touch(gamepad, ACTION_DOWN, DPAD_LEFT + 40, DPAD_TOP + 216)
        touch(gamepad, ACTION_MOVE, DPAD_LEFT + 216, DPAD_TOP + 40)
        touch(gamepad, ACTION_UP, DPAD_LEFT + 216, DPAD_TOP + 40)
        assertEquals(listOf(key("a", true), key("a", false), key("w", true), key("w", false)), sent())
    }

    @Test
    fun saveButtonAsksThePageToSaveOncePerPress() {
        splashEnds()
        // The button near the top right sends one save script for a whole tap, and no key events.
        tap(gamepad, 2122f, 32f)
        assertEquals(listOf(SAVE), sent())
    }

    @Test
    @Suppress("DEPRECATION")
    fun backAsksThenSavesAndQuits() {
        // Back opens the exit dialog; its neutral button only closes it and leaves the game
        // running.
        game.onBackPressed()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(game.getString(R.string.exit_title), shadowOf(dialog).title)
        assertEquals(game.getString(R.string.exit_message), shadowOf(dialog).message)
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        main.idle()
        assertFalse(game.isFinishing)

        game.onBackPressed()
        // The positive button sends the save script at once but defers finishing: idle() runs only
        // tasks already due, and advancing the clock 450 ms lets the delayed finish run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        main.idle()
        assertEquals(listOf(SAVE), sent())
        // The page gets time to save before the game finishes.
        assertFalse(game.isFinishing)
        main.idleFor(Duration.ofMillis(450))
        assertTrue(game.isFinishing)
    }

    @Test
    @Suppress("DEPRECATION")
    fun backThenQuitFinishes() {
        game.onBackPressed()
        // The negative button finishes at once and never asks the page to save.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        main.idle()
        assertTrue(game.isFinishing)
        assertFalse(scripts.contains(SAVE))
    }

    @Test
    fun pauseMutesAndSavesResumeUnmutesDestroyStopsTheServer() {
        // Drops the startup scripts so only those from pause are compared: mute first, then save.
        scripts.clear()
        controller.pause()
        assertEquals(listOf("window.SysaRaSetAudioMuted && window.SysaRaSetAudioMuted(true);", SAVE), scripts)
        scripts.clear()
        // The clock moves 300 ms between pause and resume; on resume the page is refocused before
        // audio is unmuted, and each call is guarded in case the page lacks the function.
        main.idleFor(Duration.ofMillis(300))
        controller.resume()
        assertEquals(
            listOf("window.SysaRaRefocus && window.SysaRaRefocus();", "window.SysaRaSetAudioMuted && window.SysaRaSetAudioMuted(false);"),
            scripts
        )
        controller.pause().stop().destroy()
        // After destroy, the server's port refuses connections.
        assertThrows(ConnectException::class.java) { Socket("127.0.0.1", URL(url).port) }
        // A game left before its start thread got to the server never starts it.
        Robolectric.buildActivity(GameActivity::class.java).create().destroy()
        // The start thread runs off the main looper, so the port is polled about once every 20 ms
        // for roughly a second to show that a late thread does not open it.
        repeat(50) { Thread.sleep(20); assertThrows(ConnectException::class.java) { Socket("127.0.0.1", URL(url).port) } }
    }

    @Test
    fun keysAreQuotedForTheScript() {
        // Loads a layout with one button at the top left whose key holds a quote, a backslash and
        // a newline; the script must carry each of them escaped inside its string literal.
        gamepad.load(JSONObject("""{"buttons": [{"key": "a\"b\\c\nd", "css": {"left": "0dp", "top": "0dp"}}]}"""))
        splashEnds()
        touch(gamepad, ACTION_DOWN, 10f, 10f)
        assertEquals("""window.SysaRaKey("a\"b\\c\nd", true);""", scripts.last())
    }

    private companion object {
        /**
         * Points in the shipped layout, in pixels at this density; the DPAD pair is the origin
         * that the dpad test offsets from.
         */
        const val SAVE = "window.SysaRaSave();"
        const val JUMP_X = 1922f
        const val JUMP_Y = 700f
        const val DASH_X = 1620f
        const val DASH_Y = 777f
        const val DPAD_LEFT = 86.4f
        const val DPAD_TOP = 437.4f
    }
}
