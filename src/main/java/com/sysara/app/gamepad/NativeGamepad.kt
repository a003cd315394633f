/*
 * Draws a touch gamepad overlay on a transparent SurfaceView and turns touches into key down/up
 * calls on the dispatcher lambda. load parses a JSON layout into Spec entries, which are drawn and
 * hit-tested, and Dpad regions for directional pads, keeping positions in dp and sizes in pixels.
 * onTouchEvent ties each pointer id to a pressed Spec or to a Dpad, and setPressed and updateDpad
 * send the keys and record timestamps in pressed and releasedAt. The loop Runnable redraws on the
 * main looper only while a surface exists and something is held or still animating. overlayVisible
 * and controlsVisible gate both input and drawing.
 */
package com.sysara.app.gamepad

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.sqrt

/**
 * 原生虚拟手柄:在自身的 SurfaceView 上用 Canvas 绘制按钮,触摸命中后直接通过 dispatcher
 * 发送按键的按下/抬起。
 *
 * 布局来源兼容 v1 与 v2:
 * - v1:buttons[].css 里 left/top/right/bottom/width/height 按百分比/vmin/dp/px 换算
 * - v2:按 2160x972 设计尺寸和归一化比例换算,有贴图时高度按贴图宽高比计算
 */
class NativeGamepad(
    context: Context,
    private val dispatcher: (key: String, down: Boolean) -> Unit
) : SurfaceView(context), SurfaceHolder.Callback {

    companion object {
        private const val TAG = "SysaRa"
    }

    /**
     * One control that is drawn and hit-tested. x/y are stored in dp and converted with dp()
     * wherever they are used, while w/h are already pixels, so contains and drawButton add w/h
     * straight to dp(x)/dp(y). id is the key into pressed, releasedAt and dpadVisualKeys, so specs
     * with the same id share press and animation state.
     */
    private data class Spec(
        val id: String,
        val key: String,          // 按键名,无贴图时也作为默认标签
        val pressKeys: List<String>,
        val label: String?,
        val normal: Bitmap?,
        val pressed: Bitmap?,
        val alphaMask: Bitmap? = null,
        val x: Float, val y: Float, val w: Int, val h: Int,   // x/y 为 dp,w/h 为 px
        val isSave: Boolean,
        val isDpadVisual: Boolean = false,
        val visible: Boolean = true,
        val isToggleControl: Boolean = false,
        val opacity: Float = 1f
    )

    /**
     * Touch region of a directional pad, in the same units as Spec (x/y in dp, w/h in px). keys
     * holds up, left, down, right in that order, and dpadKeysAt and drawDpadButton read them by
     * position. visualId names the Spec whose image shows this pad.
     */
    private data class Dpad(
        val x: Float,
        val y: Float,
        val w: Int,
        val h: Int,
        val keys: List<String>,
        val visualId: String
    )

    private val density = context.resources.displayMetrics.density
    private val screenWdp = context.resources.displayMetrics.widthPixels / density
    private val screenHdp = context.resources.displayMetrics.heightPixels / density
    private val vminDp = minOf(screenWdp, screenHdp)
    /**
     * Largest scale that fits the 2160x972 design canvas on screen without distortion. For
     * example, on a 900x400 dp screen 900/2160 is 0.4167 and 400/972 is 0.4115, so the scale is
     * 0.4115.
     */
    private val designScaleDp = minOf(screenWdp / 2160f, screenHdp / 972f)
    /**
     * Centres the scaled design canvas. With the 900x400 dp example the canvas is 2160*0.4115 =
     * 888.9 dp wide, so X offset is (900-888.9)/2 = 5.6 dp and Y offset is 0.
     */
    private val designOffsetXDp = (screenWdp - designScaleDp * 2160f) / 2f
    private val designOffsetYDp = (screenHdp - designScaleDp * 972f) / 2f

    private val specs = mutableListOf<Spec>()
    private val dpads = mutableListOf<Dpad>()
    /**
     * Spec or visual id mapped to the uptime of its press. While it is non-empty, loop keeps
     * reposting itself and drawFrame draws those controls shrunk.
     */
    private val pressed = mutableMapOf<String, Long>()
    /**
     * Spec or visual id mapped to the uptime of its release, which drives the 120 ms rebound in
     * drawFrame.
     */
    private val releasedAt = mutableMapOf<String, Long>()
    /**
     * Visual id mapped to the union of keys held by all d-pad pointers; drawDpadButton tilts the
     * image toward these.
     */
    private val dpadVisualKeys = mutableMapOf<String, Set<String>>()
    /**
     * Pointer id mapped to the button that pointer pressed; an entry exists only while the button
     * is held.
     */
    private val pointerSpec = mutableMapOf<Int, Spec>()
    /**
     * Pointer id mapped to the d-pad keys that pointer currently holds down, which updateDpad
     * diffs against on each move.
     */
    private val dpadPointerKeys = mutableMapOf<Int, Set<String>>()
    /**
     * Pointer id mapped to the d-pad it went down on. MOVE keeps routing the pointer to that pad
     * even after it leaves the region, because dpadKeysAt clamps the position to the pad's edges.
     */
    private val dpadPointerOwners = mutableMapOf<Int, Dpad>()
    private var controlsVisible = true

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val handler = Handler(Looper.getMainLooper())
    private var hasSurface = false
    private var overlayVisible = false
    /**
     * Draws one frame, then reposts itself while a button is held or a release is within its 120
     * ms rebound. Otherwise it stops until requestFrame posts it again.
     */
    private val loop = object : Runnable {
        override fun run() {
            if (!hasSurface) return
            val anyAnim = drawFrame()
            if (anyAnim || pressed.isNotEmpty()) handler.post(this)
        }
    }

    /**
     * No-op until maybeAddSaveButton supplies a saver.
     */
    private var saveAction: (() -> Unit) = {}

    init {
        holder.addCallback(this)
        // A translucent format, together with the CLEAR in drawFrame, lets whatever lies under the
        // surface show through the areas between buttons.
        holder.setFormat(PixelFormat.TRANSLUCENT)
        isFocusable = false
        isFocusableInTouchMode = false
        // Z-order on top places this surface above the window, so the buttons are drawn over other
        // surfaces. Turning off focus keeps key focus with the other views.
        setZOrderMediaOverlay(true)
        setZOrderOnTop(true)
    }

    fun setOverlayVisible(visible: Boolean) {
        overlayVisible = visible
        // Hiding sends key-up for everything held, because onTouchEvent ignores touches while
        // hidden and would never see the matching lifts.
        if (!visible) {
            releaseAllControls()
        }
        // The redraw lets drawFrame clear the surface when the overlay is hidden.
        requestFrame()
    }

    /**
     * Appends to specs and dpads without clearing them, so each call adds to the current layout. A
     * version of 2 or more selects the normalized design-canvas layout; a missing version means 1.
     */
    fun load(json: JSONObject) {
        val buttons = json.optJSONArray("buttons") ?: JSONArray()
        val normalized = json.optInt("version", 1) >= 2
        for (index in 0 until buttons.length()) {
            val b = buttons.optJSONObject(index) ?: continue
            if (b.optString("control") == "dpad" || b.optString("kind") == "dpad") {
                addDpad(b, normalized)
                continue
            }
            val key = b.optString("key")
            val forceExport = b.optBoolean("forceExport", false)
            val isToggleControl = b.optBoolean("toggleControls", false)
            // Entries without a key are kept only when forceExport or toggleControls is set.
            if (key.isEmpty() && !forceExport && !isToggleControl) continue

            val pressKeys = mutableListOf<String>()
            b.optJSONArray("keys")?.let { arr ->
                for (i in 0 until arr.length()) {
                    arr.optString(i).takeIf { it.isNotEmpty() }?.let { pressKeys.add(it) }
                }
            }
            // If no keys array yields a non-empty name, the control presses just its own key.
            if (pressKeys.isEmpty()) pressKeys.add(key)

            val css = mutableMapOf<String, String>()
            b.optJSONObject("css")?.let { c ->
                val iterator = c.keys()
                while (iterator.hasNext()) { val k = iterator.next(); css[k] = c.optString(k) }
            }

            val normalBitmap = loadBitmap(b.optString("image"))
            val pressedBitmap = loadBitmap(b.optString("pressedImage"))

            val widthDp: Float
            val heightDp: Float
            val xDp: Float
            val yDp: Float
            // Example with scale 0.4115 and offset 5.6: width 0.1 gives 0.1*2160*0.4115 = 88.9 dp,
            // and x 0.5 gives 5.6+0.5*888.9 = 450.0 dp. A 200x100 image makes the height
            // 100*88.9/200 = 44.4 dp, and the height field is ignored.
            if (normalized) {
                widthDp = b.optDouble("width", 0.1).toFloat() * 2160f * designScaleDp
                val rawH = b.optDouble("height", 0.1).toFloat() * 972f * designScaleDp
                val imageW = normalBitmap?.width ?: 0
                val imageH = normalBitmap?.height ?: 0
                // 有贴图时按贴图宽高比计算高度
                heightDp = if (imageW > 0) imageH * widthDp / imageW else rawH
                xDp = designOffsetXDp + b.optDouble("x", 0.0).toFloat() * 2160f * designScaleDp
                yDp = designOffsetYDp + b.optDouble("y", 0.0).toFloat() * 972f * designScaleDp
            } else {
                // The v1 size defaults to 88 dp; percentages are of screen width for width and of
                // screen height for height.
                widthDp = measure(css["width"], screenWdp, 88f)
                heightDp = measure(css["height"], screenHdp, 88f)
                xDp = when {
                    css.containsKey("left") -> measure(css["left"], screenWdp, 0f)
                    // Right anchoring puts the right edge at the given distance from the screen
                    // edge. For example, right "5%" with width 88 dp on a 900 dp screen gives
                    // 900-45-88 = 767 dp. When both left and right are present, left wins.
                    css.containsKey("right") -> screenWdp - measure(css["right"], screenWdp, 0f) - widthDp
                    else -> 0f
                }
                yDp = when {
                    css.containsKey("top") -> measure(css["top"], screenHdp, 0f)
                    css.containsKey("bottom") -> screenHdp - measure(css["bottom"], screenHdp, 0f) - heightDp
                    else -> 0f
                }
            }
            // Unnamed buttons get distinct ids from their array index, so their press states stay
            // separate.
            val id = b.optString("id").ifEmpty { "button_$index" }
            val label = b.optString("label").takeIf { it.isNotEmpty() }
            specs.add(
                Spec(
                    id,
                    key,
                    pressKeys,
                    label,
                    normalBitmap,
                    pressedBitmap,
                    null,
                    xDp,
                    yDp,
                    dp(widthDp),
                    dp(heightDp),
                    false,
                    visible = b.optBoolean("visible", true),
                    isToggleControl = isToggleControl,
                    opacity = b.optDouble("opacity", 1.0).toFloat().coerceIn(0f, 1f)
                )
            )
            Log.i(
                TAG,
                "btn key=$key normalized=$normalized css=$css -> " +
                    "x=$xDp y=$yDp w=$widthDp h=$heightDp"
            )
        }
        Log.i(TAG, "load buttons=${specs.size}")
    }

    /**
     * Each d-pad becomes two entries: a Spec used only for drawing (hitTest skips it) and a Dpad
     * used for touch. The defaults are 0.25 of the design canvas or 132 dp. Both entries use the
     * fixed id "__dpad_visual", so every d-pad shares one press state, and drawDpadButton uses the
     * first Dpad with that id.
     */
    private fun addDpad(button: JSONObject, normalized: Boolean) {
        val css = mutableMapOf<String, String>()
        button.optJSONObject("css")?.let { c ->
            val iterator = c.keys()
            while (iterator.hasNext()) {
                val key = iterator.next()
                css[key] = c.optString(key)
            }
        }
        val normal = loadBitmap(button.optString("image"))
        val widthDp: Float
        val heightDp: Float
        val xDp: Float
        val yDp: Float
        if (normalized) {
            widthDp = button.optDouble("width", 0.25).toFloat() * 2160f * designScaleDp
            val rawH = button.optDouble("height", 0.25).toFloat() * 972f * designScaleDp
            val imageW = normal?.width ?: 0
            val imageH = normal?.height ?: 0
            heightDp = if (imageW > 0) imageH * widthDp / imageW else rawH
            xDp = designOffsetXDp + button.optDouble("x", 0.0).toFloat() * 2160f * designScaleDp
            yDp = designOffsetYDp + button.optDouble("y", 0.0).toFloat() * 972f * designScaleDp
        } else {
            widthDp = measure(css["width"], screenWdp, 132f)
            heightDp = measure(css["height"], screenHdp, 132f)
            xDp = when {
                css.containsKey("left") -> measure(css["left"], screenWdp, 0f)
                css.containsKey("right") -> screenWdp - measure(css["right"], screenWdp, 0f) - widthDp
                else -> 0f
            }
            yDp = when {
                css.containsKey("top") -> measure(css["top"], screenHdp, 0f)
                css.containsKey("bottom") -> screenHdp - measure(css["bottom"], screenHdp, 0f) - heightDp
                else -> 0f
            }
        }
        specs.add(
            Spec(
                "__dpad_visual",
                "__dpad_visual",
                emptyList(),
                null,
                normal,
                null,
                normal?.extractAlpha(),
                xDp,
                yDp,
                dp(widthDp),
                dp(heightDp),
                false,
                isDpadVisual = true,
                opacity = button.optDouble("opacity", 1.0).toFloat().coerceIn(0f, 1f)
            )
        )

        val keyMap = button.optJSONObject("keys")
        val keyArray = button.optJSONArray("keys")
        // keys may be an object with up/left/down/right or an array in that order. The object is
        // tried first, and each missing name falls back to w, a, s or d.
        fun keyName(index: Int, name: String, fallback: String) =
            keyMap?.optString(name, fallback) ?: keyArray?.optString(index, fallback) ?: fallback
        dpads.add(
            Dpad(
                xDp,
                yDp,
                dp(widthDp),
                dp(heightDp),
                listOf(
                    keyName(0, "up", "w"),
                    keyName(1, "left", "a"),
                    keyName(2, "down", "s"),
                    keyName(3, "right", "d")
                ),
                "__dpad_visual"
            )
        )
    }

    /**
     * enabled 时在右上角追加一个存档按钮,按下时调用 saver
     */
    fun maybeAddSaveButton(enabled: Boolean, saver: () -> Unit) {
        // Adds a 52x40 dp button at the top right with a 12 dp margin; on a 900 dp wide screen x
        // is 900-52-12 = 836 dp. isSave makes setPressed call the saver instead of dispatching
        // keys. Each call adds another button and replaces the saver.
        if (!enabled) return
        val w = 52f          // dp
        val h = 40f
        specs.add(
            Spec(
                id = "save",
                key = "SAVE",
                pressKeys = emptyList(),
                label = "存档",
                normal = null,
                pressed = null,
                x = screenWdp - w - 12f,
                y = 12f,
                w = dp(w),
                h = dp(h),
                isSave = true
            )
        )
        saveAction = saver
    }

    // --- SurfaceHolder.Callback ---
    override fun surfaceCreated(holder: SurfaceHolder) {
        // Surface drawing is possible only from here until surfaceDestroyed; requestFrame then
        // starts the loop.
        hasSurface = true
        requestFrame()
    }

    override fun surfaceChanged(holder: SurfaceHolder, f: Int, w: Int, h: Int) = requestFrame()

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        hasSurface = false
        // Removing the queued loop keeps it from trying to lock a canvas on a surface that no
        // longer exists.
        handler.removeCallbacks(loop)
    }

    private fun requestFrame() {
        // hasCallbacks keeps at most one loop queued, so extra requests don't add extra draws per
        // cycle.
        if (hasSurface && !handler.hasCallbacks(loop)) handler.post(loop)
    }

    // --- 触摸命中 ---
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Returning false leaves the event unconsumed while the overlay is hidden.
        if (!overlayVisible) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val idx = ev.actionIndex
                val pid = ev.getPointerId(idx)
                val x = ev.getX(idx)
                val y = ev.getY(idx)
                // A d-pad takes priority over any button under the same point.
                val dpad = findDpad(x, y)
                val hit = if (dpad == null) hitTest(x, y) else null
                // Declining ACTION_DOWN on an empty area means this view receives no further
                // events of that gesture.
                if (ev.actionMasked == MotionEvent.ACTION_DOWN && hit == null && dpad == null) return false
                if (dpad != null) {
                    dpadPointerOwners[pid] = dpad
                    updateDpad(pid, dpad, x, y)
                    return true
                }
                hit?.let { spec ->
                    if (spec.isToggleControl) {
                        controlsVisible = !controlsVisible
                        if (!controlsVisible) releaseAllControls()
                        requestFrame()
                        return true
                    }
                    if (!controlsVisible) {
                        if (ev.actionMasked == MotionEvent.ACTION_DOWN) return false
                        return true
                    }
                    // Both maps get the entry: pointerSpec drives the release, and anchored drives
                    // the slide-out check on MOVE.
                    anchored[pid] = spec
                    pointerSpec[pid] = spec
                    setPressed(spec, true)
                }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                // ACTION_UP 时用映射表里记录的 pointerId 反查目标 pointer 的索引
                val targetIdx = if (ev.actionMasked == MotionEvent.ACTION_POINTER_UP) ev.actionIndex
                    else run {
                        // ACTION_UP:取按压映射里的第一个 pointerId
                        val pid = pointerSpec.keys.firstOrNull() ?: dpadPointerKeys.keys.firstOrNull()
                        if (pid != null) ev.findPointerIndex(pid) else -1
                    }
                if (targetIdx >= 0) {
                    val pid = ev.getPointerId(targetIdx)
                    // A d-pad pointer releases every key it holds through releaseDpad.
                    if (dpadPointerKeys.containsKey(pid)) {
                        releaseDpad(pid)
                    } else {
                        pointerSpec.remove(pid)?.let { spec -> anchored.remove(pid); setPressed(spec, false) }
                    }
                }
                return true
            }
            // D-pad pointers are re-evaluated on every move, so sliding switches directions.
            // Buttons are only checked for leaving their area.
            MotionEvent.ACTION_MOVE -> {
                for (i in 0 until ev.pointerCount) {
                    val pid = ev.getPointerId(i)
                    // While controls are hidden, moves change nothing.
                    if (!controlsVisible) continue
                    if (dpadPointerOwners.containsKey(pid)) {
                        dpadPointerOwners[pid]?.let { updateDpad(pid, it, ev.getX(i), ev.getY(i)) }
                        continue
                    }
                    if (pointerSpec[pid] == null) continue
                    // 手指从按下时命中的 spec 滑出,取消对该组件的响应(不切换到新组件)
                    val anchor = anchored[pid]
                    // Once the finger slides out, its pointerSpec entry is gone, so it is ignored
                    // until it lifts and never presses the button it slides onto.
                    if (anchor != null && !contains(anchor, ev.getX(i), ev.getY(i))) {
                        pointerSpec.remove(pid)
                        anchored.remove(pid)
                        setPressed(anchor, false)
                    }
                }
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                // Releases everything and then falls through to return true.
                releaseAllControls()
            }
        }
        return true
    }

    // 命中时按下的组件 —— ACTION_MOVE 仅用来判断手指是否滑出这一个,不会动态切换目标
    private val anchored = mutableMapOf<Int, Spec>()

    /**
     * Sends key-up for every held button and every d-pad pointer. The keys are copied with toList
     * because releaseDpad removes entries from dpadPointerOwners while it runs.
     */
    private fun releaseAllControls() {
        pointerSpec.values.forEach { setPressed(it, false) }
        pointerSpec.clear()
        anchored.clear()
        dpadPointerOwners.keys.toList().forEach(::releaseDpad)
    }

    // 按绘制顺序从顶到底命中
    private fun hitTest(x: Float, y: Float): Spec? {
        // Reverse order, because drawFrame draws specs in list order and later specs appear on
        // top, so the topmost control wins.
        for (i in specs.indices.reversed()) {
            val s = specs[i]
            // Toggle buttons stay hittable while controls are hidden. Other specs are skipped when
            // controls are hidden, and the d-pad's visual always is: findDpad handles its touches.
            if (!s.isToggleControl && (!controlsVisible || s.isDpadVisual)) continue
            if (contains(s, x, y)) return s
        }
        return null
    }

    private fun findDpad(x: Float, y: Float): Dpad? {
        if (!controlsVisible) return null
        for (dpad in dpads) {
            val left = dp(dpad.x); val top = dp(dpad.y)
            // Edges are inclusive; the first matching d-pad in list order wins.
            if (x >= left && x <= left + dpad.w && y >= top && y <= top + dpad.h) return dpad
        }
        return null
    }

    /**
     * Maps the touch to -1..1 on each axis, with a dead zone of 0.18 around the centre, so
     * diagonals give two keys and the centre gives none. For example, with w=200 px and left=100,
     * x=290 gives nx = 190/200*2-1 = 0.9, which selects right.
     */
    private fun dpadKeysAt(dpad: Dpad, x: Float, y: Float): Set<String> {
        val left = dp(dpad.x).toFloat(); val top = dp(dpad.y).toFloat()
        val nx = ((x - left) / dpad.w * 2f - 1f).coerceIn(-1f, 1f)
        val ny = ((y - top) / dpad.h * 2f - 1f).coerceIn(-1f, 1f)
        val keys = linkedSetOf<String>()
        if (ny < -0.18f) keys += dpad.keys[0]
        if (nx < -0.18f) keys += dpad.keys[1]
        if (ny > 0.18f) keys += dpad.keys[2]
        if (nx > 0.18f) keys += dpad.keys[3]
        return keys
    }

    /**
     * Sends key-up for keys that were dropped before key-down for new ones, and doesn't resend
     * unchanged keys. Moving from up to up-right sends only a down for right.
     */
    private fun updateDpad(pid: Int, dpad: Dpad, x: Float, y: Float) {
        val old = dpadPointerKeys[pid].orEmpty()
        val next = dpadKeysAt(dpad, x, y)
        (old - next).forEach { dispatcher(it, false) }
        (next - old).forEach { dispatcher(it, true) }
        dpadPointerKeys[pid] = next.toMutableSet()
        updateDpadVisual(dpad)
        requestFrame()
    }

    private fun releaseDpad(pid: Int) {
        val dpad = dpadPointerOwners.remove(pid)
        // Key-up is sent for every key this pointer held.
        dpadPointerKeys.remove(pid)?.forEach { dispatcher(it, false) }
        if (dpad != null) updateDpadVisual(dpad)
        requestFrame()
    }

    private fun updateDpadVisual(dpad: Dpad) {
        // The union covers all d-pad pointers, not just this pad. The pressed or releasedAt entry
        // it sets keeps the loop running and picks the press or rebound state in drawFrame.
        val keys = dpadPointerKeys.values.flatten().toSet()
        dpadVisualKeys[dpad.visualId] = keys
        if (keys.isEmpty()) {
            pressed.remove(dpad.visualId)
            releasedAt[dpad.visualId] = SystemClock.uptimeMillis()
        } else {
            pressed[dpad.visualId] = SystemClock.uptimeMillis()
            releasedAt.remove(dpad.visualId)
        }
    }

    private fun contains(s: Spec, x: Float, y: Float): Boolean {
        val left = dp(s.x); val top = dp(s.y)
        // Inclusive bounds; s.x/s.y are converted to pixels while w/h are already pixels.
        return x >= left && x <= left + s.w && y >= top && y <= top + s.h
    }

    /**
     * On press it records the time and sends pressKeys in order, or calls saveAction for the save
     * button. On release it sends the keys in reverse order: keys [ctrl, c] give ctrl down, c
     * down, then c up, ctrl up. Releasing the save button calls nothing.
     */
    private fun setPressed(s: Spec, down: Boolean) {
        if (down) {
            pressed[s.id] = SystemClock.uptimeMillis()
            if (s.isSave) saveAction() else for (key in s.pressKeys) dispatcher(key, true)
        } else {
            pressed.remove(s.id)
            if (!s.isSave) for (key in s.pressKeys.asReversed()) dispatcher(key, false)
            releasedAt[s.id] = SystemClock.uptimeMillis()
        }
        requestFrame()
    }

    // --- 帧绘制:背景贴图 + 按压缩小 + 松手回弹 ---
    private fun drawFrame(): Boolean {
        // lockCanvas returns null when no surface is ready; returning false then stops the loop.
        val c = holder.lockCanvas() ?: return false
        var anyAnim = false
        try {
            // Each frame starts fully transparent, so buttons that moved or shrank leave no trace.
            c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            // The early return still goes through finally, which posts the cleared frame, and
            // returns false so the loop stops.
            if (!overlayVisible) return false
            val now = SystemClock.uptimeMillis()
            for (s in specs) {
                if (!controlsVisible && !s.isToggleControl) continue
                val isDown = pressed.containsKey(s.id)
                // A held button draws at 0.88 of its size. After release it grows back linearly
                // over 120 ms: at 60 ms t is 0.5, giving 1-0.5*0.12 = 0.94. A zero since means no
                // release was recorded.
                val frac = if (isDown) {
                    anyAnim = true
                    0.88f
                } else {
                    val since = releasedAt[s.id] ?: 0L
                    if (now - since < 120 && since > 0) {
                        anyAnim = true
                        val t = (now - since) / 120f     // 0 -> 1
                        1f - (1f - t) * 0.12f             // 从 0.88 恢复到 1
                    } else 1f
                }
                drawButton(c, s, isDown, frac)
            }
        } finally { holder.unlockCanvasAndPost(c) }
        return anyAnim
    }

    private fun drawButton(canvas: Canvas, s: Spec, isDown: Boolean, frac: Float) {
        // visible affects only drawing; hitTest does not check it.
        if (!s.visible) return
        val left = dp(s.x); val top = dp(s.y)
        val cx = left + s.w / 2f; val cy = top + s.h / 2f
        // The d-pad image never shrinks; it tilts in drawDpadButton instead.
        val dw = if (s.isDpadVisual) s.w / 2f else s.w * frac / 2f
        val dh = if (s.isDpadVisual) s.h / 2f else s.h * frac / 2f
        val dst = RectF(cx - dw, cy - dh, cx + dw, cy + dh)

        val bmp = if (isDown && s.pressed != null) s.pressed else s.normal
        // Opacity 0.5 gives an alpha of 127.
        val baseAlpha = (s.opacity.coerceIn(0f, 1f) * 255).toInt()
        if (bmp != null) {
            if (s.isDpadVisual) {
                drawDpadButton(canvas, s, bmp, isDown, dst)
                return
            }
            paint.alpha = baseAlpha
            canvas.drawBitmap(bmp, null, dst, paint)
            // paint is shared by all drawing, so alpha is reset after each use.
            paint.alpha = 255
        } else {
            // 无贴图回退:半透明椭圆加白色描边和文字标签
            paint.style = Paint.Style.FILL
            // Without an image the button is drawn as an oval: at opacity 1 its alpha is 230 while
            // held and 200 otherwise, and the fill is lighter when pressed.
            val alpha = if (isDown) (230 * s.opacity).toInt() else (200 * s.opacity).toInt()
            val base = if (isDown) 60 else 25
            val blue = if (isDown) 110 else 50
            paint.color = Color.argb(alpha, base, base, blue)
            canvas.drawOval(dst, paint)
            paint.style = Paint.Style.STROKE
            paint.color = Color.argb((170 * s.opacity).toInt(), 255, 255, 255)
            paint.strokeWidth = dp(2).toFloat()
            canvas.drawOval(dst, paint)
            paint.style = Paint.Style.FILL

            val text = s.label ?: s.key
            paint.color = Color.WHITE
            paint.textAlign = Paint.Align.CENTER
            paint.typeface = Typeface.DEFAULT_BOLD
            paint.textSize = dp(22).toFloat()
            // Moving the baseline down by a third of the text size puts the label near the
            // vertical centre.
            val baseline = cy + paint.textSize / 3f
            canvas.drawText(text, cx, baseline, paint)
        }
    }

    private fun drawDpadButton(
        canvas: Canvas,
        spec: Spec,
        bitmap: Bitmap,
        isDown: Boolean,
        normalRect: RectF
    ) {
        // Draws the image flat when nothing is held. Otherwise it builds a unit direction from the
        // held keys, with left and up taking precedence over right and down. Up plus right gives
        // (1,-1), of length 1.414, so the direction is (0.707,-0.707). The image is warped toward
        // that side and moved by 2.5 dp, while the shadow moves only 0.65 of that distance, so the
        // image sits slightly ahead of its shadow.
        val keys = dpadVisualKeys[spec.id].orEmpty()
        val dpad = dpads.firstOrNull { it.visualId == spec.id }
        val baseAlpha = (spec.opacity.coerceIn(0f, 1f) * 255).toInt()

        if (!isDown || dpad == null || keys.isEmpty()) {
            paint.alpha = baseAlpha
            canvas.drawBitmap(bitmap, null, normalRect, paint)
            paint.alpha = 255
            return
        }

        val dirX = when {
            keys.contains(dpad.keys[1]) -> -1f
            keys.contains(dpad.keys[3]) -> 1f
            else -> 0f
        }
        val dirY = when {
            keys.contains(dpad.keys[0]) -> -1f
            keys.contains(dpad.keys[2]) -> 1f
            else -> 0f
        }
        val length = sqrt(dirX * dirX + dirY * dirY).coerceAtLeast(1f)
        val ux = dirX / length
        val uy = dirY / length
        val corners = dpadPerspectiveQuad(normalRect, ux, uy)
        val lift = dp(2.5f).toFloat()
        val shadowDx = ux * lift
        val shadowDy = uy * lift

        spec.alphaMask?.let { mask ->
            paint.colorFilter = PorterDuffColorFilter(Color.rgb(10, 13, 18), PorterDuff.Mode.SRC_IN)
            paint.alpha = (165 * spec.opacity).toInt()
            drawBitmapQuad(canvas, mask, corners.map {
                floatArrayOf(it[0] + shadowDx * 0.65f, it[1] + shadowDy * 0.65f)
            }, paint)
            // The filter is cleared so the main image and later buttons draw untinted.
            paint.colorFilter = null
        }

        paint.alpha = baseAlpha
        drawBitmapQuad(canvas, bitmap, corners.map {
            floatArrayOf(it[0] + shadowDx, it[1] + shadowDy)
        }, paint)
        paint.alpha = 255
    }

    /**
     * Each corner gets a depth equal to its position (-1..1) dotted with the direction, times
     * depth, and is scaled by focal/(focal+depth). For a 200x200 rect, depth is 32 and focal is
     * 450. Pressing right scales the right corners by 450/482 = 0.934 and the left corners by
     * 450/418 = 1.077, so the image looks tilted toward the pressed side.
     */
    private fun dpadPerspectiveQuad(rect: RectF, ux: Float, uy: Float): List<FloatArray> {
        val depth = maxOf(rect.width(), rect.height()) * 0.16f
        val focal = maxOf(rect.width(), rect.height()) * 2.25f
        val cx = rect.centerX()
        val cy = rect.centerY()
        return listOf(
            floatArrayOf(rect.left, rect.top),
            floatArrayOf(rect.right, rect.top),
            floatArrayOf(rect.right, rect.bottom),
            floatArrayOf(rect.left, rect.bottom)
        ).map { point ->
            val relX = (point[0] - cx) / (rect.width() / 2f)
            val relY = (point[1] - cy) / (rect.height() / 2f)
            val projectedDepth = (relX * ux + relY * uy) * depth
            val scale = focal / (focal + projectedDepth)
            floatArrayOf(
                cx + (point[0] - cx) * scale,
                cy + (point[1] - cy) * scale
            )
        }
    }

    /**
     * setPolyToPoly with four point pairs gives a perspective matrix that maps the bitmap's
     * corners onto the quad. The corner order top-left, top-right, bottom-right, bottom-left must
     * match dpadPerspectiveQuad.
     */
    private fun drawBitmapQuad(canvas: Canvas, bitmap: Bitmap, quad: List<FloatArray>, paint: Paint) {
        val matrix = Matrix()
        val src = floatArrayOf(
            0f, 0f,
            bitmap.width.toFloat(), 0f,
            bitmap.width.toFloat(), bitmap.height.toFloat(),
            0f, bitmap.height.toFloat()
        )
        val dst = floatArrayOf(
            quad[0][0], quad[0][1],
            quad[1][0], quad[1][1],
            quad[2][0], quad[2][1],
            quad[3][0], quad[3][1]
        )
        matrix.setPolyToPoly(src, 0, dst, 0, 4)
        canvas.drawBitmap(bitmap, matrix, paint)
    }

    // --- 工具:把 CSS 单位换算成 dp ---
    private fun measure(v: String?, ref: Float, fallback: Float): Float {
        // vmin is relative to the smaller screen side and % to ref. dp, px and bare numbers are
        // all taken as dp without conversion. An unparsable number gives 0 for vmin or % and the
        // fallback for dp or px. For example, "10vmin" on a 900x400 dp screen gives 40 dp.
        if (v.isNullOrBlank() || v == "auto") return fallback
        val s = v.trim().lowercase()
        return when {
            s.endsWith("vmin") -> (s.dropLast(4).toFloatOrNull() ?: 0f) / 100f * vminDp
            s.endsWith("%") -> (s.dropLast(1).toFloatOrNull() ?: 0f) / 100f * ref
            s.endsWith("dp") -> s.dropLast(2).toFloatOrNull() ?: fallback
            s.endsWith("px") -> s.dropLast(2).toFloatOrNull() ?: fallback
            s.toFloatOrNull() != null -> s.toFloat()
            else -> fallback    // 其他写法,回退默认值
        }
    }

    private fun loadBitmap(path: String): Bitmap? {
        // Reads from app assets. A blank path or any exception gives null, and a button without an
        // image falls back to the drawn oval.
        if (path.isBlank()) return null
        return try {
            context.assets.open(path).use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) { null }
    }

    /**
     * Rounds to the nearest pixel: 2.5 dp at density 3 gives 7.5+0.5 = 8 px.
     */
    private fun dp(v: Number): Int = (v.toFloat() * density + 0.5f).toInt()
}
