// Stand-in for androidx.appcompat's AppCompatActivity, which no registry here serves: a platform
// Activity whose Back goes through an OnBackPressedDispatcher.
package androidx.appcompat.app

import android.app.Activity
import androidx.activity.OnBackPressedDispatcher

open class AppCompatActivity : Activity() {
    @Suppress("DEPRECATION")
    val onBackPressedDispatcher = OnBackPressedDispatcher { super.onBackPressed() }

    @Deprecated("Back goes through onBackPressedDispatcher")
    override fun onBackPressed() = onBackPressedDispatcher.onBackPressed()
}
