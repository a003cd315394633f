package com.sysara.app

import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import com.sysara.app.webview.GameWebView
import java.net.URL
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app the way its host does, with Robolectric as the host: the menu, a tap on Start,
 * then the game that the menu started. It asserts nothing and is not part of the test run:
 * `mvn test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val menu = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for (id in listOf(R.id.btnStart, R.id.btnHelp)) println("button: " + menu.findViewById<Button>(id).text)
        menu.findViewById<Button>(R.id.btnStart).performClick()
        val game = Robolectric.buildActivity(GameActivity::class.java, shadowOf(menu).nextStartedActivity).setup()
        val url = loadedUrl(game.get())
        println("loaded: $url")
        println("title: " + Regex("<title>(.*)</title>").find(URL(url).readText())?.groupValues?.get(1))
        game.pause().stop().destroy()
    }
}

fun gameWebView(game: GameActivity) = (game.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as GameWebView

/** Lets the game's start thread run until its WebView has been given the page's URL. */
fun loadedUrl(game: GameActivity): String {
    val deadline = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(gameWebView(game)).lastLoadedUrl?.let { return it }
        Thread.sleep(10)
    }
    error("the game did not load a page")
}
