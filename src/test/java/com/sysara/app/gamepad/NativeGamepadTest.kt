/*
 * Tests NativeGamepad on its own, with a callback that records each key event as "key down" or
 * "key up", against small JSON layouts written for each test. Each test loads its buttons through
 * load(), which also makes the overlay visible. It then feeds raw pointer events and compares the
 * recorded list; a touch that returns false was not taken.
 */
package com.sysara.app.gamepad

import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_POINTER_DOWN
import android.view.MotionEvent.ACTION_POINTER_UP
import android.view.MotionEvent.ACTION_UP
import com.sysara.app.tap
import com.sysara.app.touch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Layouts of its own on a 2160x972 dp screen at density 1, so dp are pixels. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w2160dp-h972dp-mdpi")
class NativeGamepadTest {
    private val sent = mutableListOf<String>()
    private val gamepad = NativeGamepad(RuntimeEnvironment.getApplication()) { key, down -> sent += "$key ${if (down) "down" else "up"}" }

    private fun load(vararg buttons: String) {
        gamepad.load(JSONObject("""{"buttons": [${buttons.joinToString()}]}"""))
        gamepad.setOverlayVisible(true)
    }

    @Test
    fun slidingOffReleasesAndPressesNothingElse() {
        load(
            """{"key": "c", "keys": ["ctrl", "c"], "css": {"left": "0dp", "top": "0dp", "width": "100dp"}}""",
            """{"key": "x", "css": {"left": "100dp", "top": "0dp"}}"""
        )
        // The finger goes down on c's 100-wide area and slides onto x: c's keys release in reverse
        // order, x is never pressed, and lifting sends nothing more.
        touch(gamepad, ACTION_DOWN, 50f, 50f)
        touch(gamepad, ACTION_MOVE, 150f, 50f)
        touch(gamepad, ACTION_UP, 150f, 50f)
        assertEquals(listOf("ctrl down", "c down", "c up", "ctrl up"), sent)
    }

    @Test
    fun toggleHidesAndShowsTheOtherControls() {
        load(
            """{"toggleControls": true, "css": {"left": "0dp", "top": "0dp"}}""",
            """{"key": "x", "css": {"left": "200dp", "top": "0dp"}}"""
        )
        // Finger 0 holds x while finger 1 taps the toggle, which hides x; x's release still
        // arrives, and a new touch on hidden x is not taken until a second toggle tap shows it
        // again.
        touch(gamepad, ACTION_DOWN, 250f, 50f)
        touch(gamepad, ACTION_POINTER_DOWN, 50f, 50f, id = 1, other = 250f to 50f)
        touch(gamepad, ACTION_POINTER_UP, 50f, 50f, id = 1, other = 250f to 50f)
        touch(gamepad, ACTION_UP, 250f, 50f)
        assertEquals(listOf("x down", "x up"), sent)
        assertFalse(touch(gamepad, ACTION_DOWN, 250f, 50f))
        assertEquals(2, sent.size)
        tap(gamepad, 50f, 50f)
        tap(gamepad, 250f, 50f)
        assertEquals(listOf("x down", "x up", "x down", "x up"), sent)
    }

    @Test
    fun forceExportKeepsAKeylessButtonWithItsKeys() {
        load(
            """{"forceExport": true, "keys": ["q", "e"], "css": {"left": "0dp", "top": "0dp"}}""",
            """{"keys": ["z"], "css": {"left": "200dp", "top": "0dp"}}"""
        )
        // A button with no key is kept only with forceExport: the first sends its keys, while the
        // second is dropped and its spot takes no touch.
        tap(gamepad, 50f, 50f)
        assertFalse(touch(gamepad, ACTION_DOWN, 250f, 50f))
        assertEquals(listOf("q down", "e down", "e up", "q up"), sent)
    }

    @Test
    fun cssLayoutPlacesButtonsByItsUnitsAndAnchors() {
        // For p, left 10% of 2160 is 216 and top 10vmin is 10% of the shorter side 972, which is
        // 97.2. For r, the right edge is 2160 - 20 = 2140, and subtracting the 10% width of 216
        // gives 1924; the bottom edge is 972 less 5%, which is 923.4. For each button, one tap
        // lands inside and two land just outside.
        load(
            """{"key": "p", "css": {"left": "10%", "top": "10vmin", "width": "100px", "height": "50dp"}}""",
            """{"key": "r", "css": {"right": "20dp", "bottom": "5%", "width": "10%"}}"""
        )
        // p spans 216..316 x 97.2..147.2; r spans 1924..2140 x 835.4..923.4.
        for ((x, y) in listOf(220f to 100f, 320f to 100f, 220f to 150f, 1930f to 840f, 1920f to 840f, 1930f to 925f)) tap(gamepad, x, y)
        assertEquals(listOf("p down", "p up", "r down", "r up"), sent)
    }

    @Test
    fun dpadHoldsTheDirectionsUnderTheFinger() {
        load(
            """{"control": "dpad", "keys": {"up": "ArrowUp"}, "css": {"left": "0px", "top": "0px", "width": "200px", "height": "200px"}}""",
            """{"kind": "dpad", "keys": ["i", "j", "k", "l"], "css": {"left": "300px", "top": "0px", "width": "200px", "height": "200px"}}"""
        )
        // The center of a 200-square pad presses nothing; the top-left corner presses up and left
        // together, and moving right releases both before pressing d. The first pad's key object
        // maps up to ArrowUp, while left and right fall back to a and d; the second pad's list
        // gives j for left and k for down.
        touch(gamepad, ACTION_DOWN, 110f, 90f)
        assertEquals(emptyList<String>(), sent)
        touch(gamepad, ACTION_MOVE, 20f, 20f)
        touch(gamepad, ACTION_MOVE, 180f, 100f)
        touch(gamepad, ACTION_UP, 180f, 100f)
        assertEquals(listOf("ArrowUp down", "a down", "ArrowUp up", "a up", "d down", "d up"), sent)
        sent.clear()
        touch(gamepad, ACTION_DOWN, 320f, 100f)
        touch(gamepad, ACTION_MOVE, 400f, 180f)
        touch(gamepad, ACTION_UP, 400f, 180f)
        assertEquals(listOf("j down", "j up", "k down", "k up"), sent)
    }
}
