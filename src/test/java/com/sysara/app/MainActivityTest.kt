/*
 * Checks the menu activity under Robolectric: the labels of its two buttons, that Start launches
 * GameActivity, that Help opens a dialog with the help strings, and that Back leaves without
 * asking.
 */
package com.sysara.app

import android.app.AlertDialog
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun menuShowsStartAndHelp() {
        assertEquals(activity.getString(R.string.start), activity.findViewById<Button>(R.id.btnStart).text)
        assertEquals(activity.getString(R.string.help), activity.findViewById<Button>(R.id.btnHelp).text)
    }

    @Test
    fun everyStartTapStartsAGameActivity() {
        // Each of two taps in a row starts a GameActivity; nextStartedActivity removes the intent
        // it returns, so the second check sees only the second tap's intent.
        repeat(2) {
            activity.findViewById<Button>(R.id.btnStart).performClick()
            assertEquals(GameActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        }
    }

    @Test
    fun helpShowsTheHelpDialog() {
        activity.findViewById<Button>(R.id.btnHelp).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.help_title), shadowOf(dialog).title)
        assertEquals(activity.getString(R.string.help_content), shadowOf(dialog).message)
        assertEquals(activity.getString(R.string.help_ok), dialog.getButton(AlertDialog.BUTTON_POSITIVE).text)
    }

    @Test
    @Suppress("DEPRECATION")
    fun backLeavesTheMenuAtOnce() {
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        // No alert dialog appears, unlike the game's Back, which asks first.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
    }
}
