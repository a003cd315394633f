package com.sysara.app

import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Keeps every script the app asks the WebView to evaluate, in order. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    public override fun evaluateJavascript(script: String, callback: android.webkit.ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}

/** Dispatches a touch of pointer [id]; a second pointer, when given, stays down at [other]. */
fun touch(view: View, action: Int, x: Float, y: Float, id: Int = 0, other: Pair<Float, Float>? = null): Boolean {
    val ids = listOfNotNull(other?.let { 1 - id }, id)
    val points = listOfNotNull(other, x to y)
    val properties = ids.map { MotionEvent.PointerProperties().apply { this.id = it } }.toTypedArray()
    val coords = points.map { MotionEvent.PointerCoords().apply { this.x = it.first; this.y = it.second } }.toTypedArray()
    val masked = if (other == null) action else action or ((points.size - 1) shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
    return view.dispatchTouchEvent(MotionEvent.obtain(0, 0, masked, points.size, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
}

/** A tap: down then up at one point. */
fun tap(view: View, x: Float, y: Float) {
    touch(view, MotionEvent.ACTION_DOWN, x, y)
    touch(view, MotionEvent.ACTION_UP, x, y)
}
