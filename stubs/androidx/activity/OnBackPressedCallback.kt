// Stand-in for androidx.activity's OnBackPressedCallback, which no registry here serves.
package androidx.activity

abstract class OnBackPressedCallback(var isEnabled: Boolean) {
    abstract fun handleOnBackPressed()
}
