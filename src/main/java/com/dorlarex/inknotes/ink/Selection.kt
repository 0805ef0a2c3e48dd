package com.dorlarex.inknotes.ink

import android.graphics.Matrix
import android.graphics.Path
import android.graphics.RectF
import kotlin.math.abs
import kotlin.math.hypot

/**
 * A lasso selection: either freehand points being collected, or a closed polygon with a set of the
 * stroke and text-box ids inside it. Hit-testing is done by even-odd ray casting against the lasso polygon.
 */
class Selection {
    /** The lasso path as collected. */
    private val lassoX = ArrayList<Float>()
    private val lassoY = ArrayList<Float>()

    /** Ids of the strokes and text boxes captured when the lasso closed; [textCount] of them are text boxes. */
    var ids: Set<Long> = emptySet()
        private set
    var textCount: Int = 0
        private set
    /** Bounds of the selection, for the marquee and grips. */
    val bounds = RectF()

    // Drag-transform state.
    private var grip = Grip.NONE
    private var startX = 0f
    private var startY = 0f
    private val startBounds = RectF()
    val pending = Matrix()
    var dragging = false
        private set

    val isEmpty: Boolean get() = ids.isEmpty()

    fun beginLasso(x: Float, y: Float) {
        lassoX.clear(); lassoY.clear()
        lassoX.add(x); lassoY.add(y)
    }

    fun extendLasso(x: Float, y: Float) {
        val last = lassoX.size - 1
        if (last >= 0) {
            val dx = x - lassoX[last]; val dy = y - lassoY[last]
            if (dx * dx + dy * dy < 4f) return // ignore sub-2px jitter
        }
        lassoX.add(x); lassoY.add(y)
    }

    /**
     * Close the lasso and capture the ids of every stroke with at least [INSIDE_FRACTION] of its
     * points inside it and every text box whose centre it contains. Returns how many were captured;
     * degenerate loops clear to empty.
     */
    fun endLasso(strokes: Collection<Stroke>, texts: Collection<TextBox> = emptyList()): Int {
        // Fewer than three points enclose no area; this also drops any earlier selection.
        if (lassoX.size < 3) { clear(); return 0 }
        val lb = lassoBounds()
        val out = HashSet<Long>()
        val ink = RectF()
        // Strokes: bounds prefilter, then count the points inside the loop.
        for (s in strokes) {
            // lb holds every lasso point, so a stroke whose bounds miss it cannot have points
            // inside.
            if (!RectF.intersects(s.bounds, lb)) continue
            // A stroke of 10 points needs 6 inside to be captured.
            var inside = 0
            for (i in 0 until s.pointCount) if (contains(s.x(i), s.y(i))) inside++
            if (inside >= s.pointCount * INSIDE_FRACTION) {
                // The first captured shape seeds ink and later ones are unioned, so bounds covers
                // the captured ink rather than the lasso.
                out.add(s.id)
                val sb = s.inkedBounds()
                if (ink.isEmpty) ink.set(sb) else ink.union(sb)
            }
        }
        // Text boxes: judged by their centre.
        textCount = 0
        for (t in texts) {
            val tb = t.bounds()
            if (!RectF.intersects(tb, lb) || !contains(tb.centerX(), tb.centerY())) continue
            out.add(t.id); textCount++
            if (ink.isEmpty) ink.set(tb) else ink.union(tb)
        }
        ids = out
        bounds.set(ink)
        // A new capture starts with no transform.
        pending.reset()
        return out.size
    }

    /** Even-odd point-in-polygon test against the collected lasso. */
    private fun contains(px: Float, py: Float): Boolean {
        var inside = false
        val n = lassoX.size
        for (i in 0 until n) {
            // j wraps to 0 so the closing edge from last to first point is tested too.
            val j = if (i + 1 == n) 0 else i + 1
            val xi = lassoX[i]; val yi = lassoY[i]
            val xj = lassoX[j]; val yj = lassoY[j]
            // The division only runs when yi and yj lie on opposite sides of py, so yj - yi is
            // never zero there.
            if (((yi > py) != (yj > py)) &&
                (xi + (py - yi) / (yj - yi) * (xj - xi) > px)
            ) inside = !inside
        }
        return inside
    }

    /** The lasso as a closed path written into [out], optionally mapped through [transform]. */
    fun lassoPath(transform: Matrix?, out: Path): Path {
        out.rewind()
        if (lassoX.size >= 2) {
            out.moveTo(lassoX[0], lassoY[0])
            for (i in 1 until lassoX.size) out.lineTo(lassoX[i], lassoY[i])
            out.close()
            if (transform != null) out.transform(transform)
        }
        return out
    }

    fun hasLasso(): Boolean = lassoX.size >= 2

    /** Bounds of the lasso polygon alone. */
    fun lassoBounds(): RectF {
        val b = RectF()
        for (i in lassoX.indices) {
            if (i == 0) b.set(lassoX[0], lassoY[0], lassoX[0], lassoY[0])
            else b.union(lassoX[i], lassoY[i])
        }
        return b
    }

    /** Bounds of the last few lasso points, or null when there are none. */
    fun lassoTailBounds(): RectF? {
        val n = lassoX.size
        if (n == 0) return null
        // The last three points, or all of them when there are fewer.
        var i = maxOf(0, n - 3)
        val b = RectF(lassoX[i], lassoY[i], lassoX[i], lassoY[i])
        while (i < n) {
            b.union(lassoX[i], lassoY[i])
            i++
        }
        return b
    }

    /** Drop the lasso points but keep the selection. */
    fun clearLasso() {
        lassoX.clear(); lassoY.clear()
    }

    /** Drop the selection entirely. */
    fun clear() {
        clearLasso()
        ids = emptySet(); textCount = 0
        bounds.setEmpty()
        pending.reset()
        dragging = false
    }

    // --- Transform: move + corner-scale -----------------------------------

    enum class Grip { NONE, MOVE, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }

    /** Hit-test the corners first (they overlap the body), then the interior for MOVE. */
    fun gripAt(x: Float, y: Float, reach: Float): Grip {
        if (isEmpty) return Grip.NONE
        val b = displayBounds()
        // Clamp the reach so corners can't swallow a tiny selection entirely.
        val r = minOf(reach, b.width() / 3f, b.height() / 3f).coerceAtLeast(1f)
        fun near(cx: Float, cy: Float) = abs(x - cx) <= r && abs(y - cy) <= r
        // Corner squares overlap the body, so they are tested before MOVE; where corners overlap,
        // the earlier one wins.
        return when {
            near(b.left, b.top) -> Grip.TOP_LEFT
            near(b.right, b.top) -> Grip.TOP_RIGHT
            near(b.left, b.bottom) -> Grip.BOTTOM_LEFT
            near(b.right, b.bottom) -> Grip.BOTTOM_RIGHT
            b.contains(x, y) -> Grip.MOVE
            else -> Grip.NONE
        }
    }

    /** [bounds] under any in-flight [pending] transform, for drawing the marquee. */
    fun displayBounds(): RectF = RectF(bounds).also { pending.mapRect(it) }

    fun beginDrag(g: Grip, x: Float, y: Float) {
        // The drag starts from what is shown, including any pending transform still in place.
        grip = g; startX = x; startY = y; startBounds.set(displayBounds())
        dragging = g != Grip.NONE
    }

    /** Preview the in-flight move/scale as [pending]. */
    fun dragTo(x: Float, y: Float) {
        if (!dragging) return
        // Offsets are measured from the drag start, so pending is replaced on each call, not
        // accumulated.
        val dx = x - startX; val dy = y - startY
        val m = Matrix()
        if (grip == Grip.MOVE) {
            m.setTranslate(dx, dy)
            pending.set(m)
            return
        }
        // Scale about the opposite corner, by the ratio of the dragged corner's distance to it.
        val (ax, ay) = when (grip) {
            Grip.TOP_LEFT -> startBounds.right to startBounds.bottom
            Grip.TOP_RIGHT -> startBounds.left to startBounds.bottom
            Grip.BOTTOM_LEFT -> startBounds.right to startBounds.top
            else -> startBounds.left to startBounds.top
        }
        // Below 1px on either side no scale is computed and pending keeps its previous value.
        if (startBounds.width() < 1f || startBounds.height() < 1f) return
        val (gx, gy) = when (grip) {
            Grip.TOP_LEFT -> startBounds.left to startBounds.top
            Grip.TOP_RIGHT -> startBounds.right to startBounds.top
            Grip.BOTTOM_LEFT -> startBounds.left to startBounds.bottom
            else -> startBounds.right to startBounds.bottom
        }
        val d0 = hypot((gx - ax).toDouble(), (gy - ay).toDouble()).toFloat()
        val d1 = hypot((gx + dx - ax).toDouble(), (gy + dy - ay).toDouble()).toFloat()
        if (d0 < 1f) return
        // E.g. dragging BOTTOM_RIGHT of a 100×100 box by (50, 50): d0 ≈ 141.4, d1 ≈ 212.1, s =
        // 1.5.
        val s = (d1 / d0).coerceIn(MIN_SCALE, MAX_SCALE)
        m.setScale(s, s, ax, ay)
        pending.set(m)
    }

    /**
     * bounds is untouched, so the selection returns to its pre-drag place.
     */
    fun cancelDrag() { dragging = false; grip = Grip.NONE; pending.reset() }

    /** Finish the drag and return the matrix to apply, or null when nothing changed. */
    fun endDrag(): Matrix? {
        dragging = false; grip = Grip.NONE
        if (pending.isIdentity) return null
        // A copy is returned because pending is reset below.
        val m = Matrix(pending)
        // bounds moves to the committed position so later grips and the marquee match the returned
        // matrix.
        pending.mapRect(bounds)
        pending.reset()
        return m
    }

    companion object {
        /** A stroke must have this fraction of its points inside the lasso to count as selected. */
        private const val INSIDE_FRACTION = 0.6f
        private const val MIN_SCALE = 0.1f
        private const val MAX_SCALE = 10f
    }
}
