// Stand-in for androidx.activity's OnBackPressedDispatcher, which no registry here serves.
package androidx.activity

import android.app.Activity

/** Back runs the enabled callback that was added last, or [fallback] when none is enabled. */
class OnBackPressedDispatcher(private val fallback: Runnable) {
    private val callbacks = mutableListOf<OnBackPressedCallback>()

    fun addCallback(owner: Activity, callback: OnBackPressedCallback) {
        callbacks.add(callback)
    }

    fun onBackPressed() {
        callbacks.lastOrNull { it.isEnabled }?.handleOnBackPressed() ?: fallback.run()
    }
}
