package com.dorlarex.inknotes

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Drives the app's screens the way a person does: taps on what is shown, pen strokes on the page. */
object Screen {
    val app get() = RuntimeEnvironment.getApplication()

    fun idle(ms: Long = 0) {
        if (ms > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        else shadowOf(Looper.getMainLooper()).idle()
    }

    /** Lets the main looper run ([stepMs] of its time at each turn) until [what] holds or [timeoutMs] passes. */
    fun waitFor(timeoutMs: Long = 30_000, stepMs: Long = 0, what: () -> Boolean): Boolean {
        val until = System.currentTimeMillis() + timeoutMs
        while (!what() && System.currentTimeMillis() < until) { Thread.sleep(20); idle(stepMs) }
        return what()
    }

    fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): T =
        (if (intent == null) Robolectric.buildActivity(cls) else Robolectric.buildActivity(cls, intent))
            .setup().get().also { idle() }

    /** The activity the last one started, brought up as the system would. */
    fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        require(intent?.component?.className == cls.name) { "started ${intent?.component}" }
        return start(cls, intent)
    }

    fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    fun texts(root: View): List<String> =
        views(root).filter { it.isShown }.mapNotNull { (it as? TextView)?.text?.toString() }.filter { it.isNotBlank() }

    /** The activity's front-most card, or its window. */
    fun top(a: Activity): View =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && ownedBy(it.context, a) }?.window?.decorView
            ?: a.window.decorView

    private fun ownedBy(c: android.content.Context, a: Activity): Boolean =
        c === a || (c is android.content.ContextWrapper && c.baseContext != null && ownedBy(c.baseContext, a))

    /** Taps the control labelled or described [label] on the front-most card or screen. */
    fun tap(a: Activity, label: String) {
        val v = views(top(a)).lastOrNull {
            it.isShown && ((it as? TextView)?.text?.toString() == label || it.contentDescription == label)
        } ?: error("no \"$label\" in ${texts(top(a))}")
        // A label inside a row taps the row.
        var target: View = v
        while (!target.hasOnClickListeners() && target.parent is View) target = target.parent as View
        target.performClick()
        idle()
    }

    /** A stroke of the stylus through [points] (view coordinates of [v]). */
    fun stroke(v: View, vararg points: Pair<Float, Float>, tool: Int = MotionEvent.TOOL_TYPE_STYLUS) {
        val down = SystemClock.uptimeMillis()
        points.forEachIndexed { i, (x, y) ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; points.size - 1 -> MotionEvent.ACTION_UP
                else -> MotionEvent.ACTION_MOVE }
            val props = arrayOf(MotionEvent.PointerProperties().apply { id = 0; toolType = tool })
            val coords = arrayOf(MotionEvent.PointerCoords().apply { this.x = x; this.y = y; pressure = 0.6f })
            val e = MotionEvent.obtain(down, down + i * 10L, action, 1, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
            v.dispatchTouchEvent(e)
            e.recycle()
        }
        idle()
    }
}
