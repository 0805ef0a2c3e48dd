package com.dorlarex.inknotes.ink

import android.graphics.RectF
import kotlin.math.max

/**
 * One pen gesture. Points are packed flat [x, y, pressure, t], [STRIDE] floats each.
 */
class Stroke(
    val id: Long,
    val tool: Tool,
    val width: Float,
    private var pts: FloatArray,
    private var count: Int, // number of points
) {
    val pointCount: Int get() = count

    /**
     * Point i starts at i * STRIDE, so point 2's x is pts[8].
     */
    fun x(i: Int) = pts[i * STRIDE]
    fun y(i: Int) = pts[i * STRIDE + 1]
    fun pressure(i: Int) = pts[i * STRIDE + 2]
    fun timeMs(i: Int) = pts[i * STRIDE + 3]

    /** Cached [bounds]. */
    private var boundsCache: RectF? = null

    /** Bounds of the points, computed once and cached. */
    val bounds: RectF get() = boundsCache ?: computeBounds().also { boundsCache = it }

    /**
     * An empty stroke yields an empty rect at the origin; otherwise the first point seeds the min
     * and max.
     */
    private fun computeBounds(): RectF {
        if (count == 0) return RectF()
        var l = pts[0]; var t = pts[1]; var r = l; var b = t
        for (i in 1 until count) {
            val x = pts[i * STRIDE]; val y = pts[i * STRIDE + 1]
            if (x < l) l = x; if (x > r) r = x; if (y < t) t = y; if (y > b) b = y
        }
        return RectF(l, t, r, b)
    }

    /** Bounds of the drawn shape: [bounds] padded by the ink's reach. */
    fun inkedBounds(): RectF = RectF(bounds).apply {
        // A negative inset grows the rect. E.g. width 4 gives a pad of 4 × 1.8 / 2 + 1 = 4.6
        // unless the renderer's reach is larger.
        val pad = -inkReach()
        inset(pad, pad)
    }

    /** How far ink can extend past the points: half the max-pressure width or the renderer's reach, plus a pixel. */
    private fun inkReach(): Float =
        max(width * MAX_PRESSURE_GAIN / 2f, StrokeRenderer.reach(tool, width)) + 1f

    /** Whether the drawn shape (reach-padded bounds, see [inkedBounds]) touches [r]. */
    fun inkedIntersects(r: RectF): Boolean {
        // Same test as RectF.intersects on inkedBounds, without building the rect; strict < means
        // a shared edge alone does not count.
        val b = bounds
        val pad = inkReach()
        return b.left - pad < r.right && r.left < b.right + pad &&
            b.top - pad < r.bottom && r.top < b.bottom + pad
    }

    fun forEachPoint(action: (x: Float, y: Float, pressure: Float) -> Unit) {
        for (i in 0 until count) action(pts[i * STRIDE], pts[i * STRIDE + 1], pts[i * STRIDE + 2])
    }

    /**
     * Returns the backing array itself when it holds exactly count points, so the caller may share
     * it; otherwise a trimmed copy.
     */
    fun packed(): FloatArray = if (pts.size == count * STRIDE) pts else pts.copyOf(count * STRIDE)

    companion object {
        const val STRIDE = 4 // x, y, pressure, t

        /** Maximum pressure gain applied to [width]. */
        const val MAX_PRESSURE_GAIN = 1.8f

        // Trailing floats short of a whole point are ignored: 10 floats give 2 points.
        fun of(id: Long, tool: Tool, width: Float, packed: FloatArray) =
            Stroke(id, tool, width, packed, packed.size / STRIDE)
    }
}

/**
 * The when is exhaustive, so every new Tool needs a label here.
 */
fun Tool.label(): String = when (this) {
    Tool.PEN -> "Pen"
    Tool.FINELINER -> "Hard round"
    Tool.SOFT -> "Soft round"
    Tool.BRUSH -> "Brush"
    Tool.CALLIGRAPHY -> "Calligraphy"
    Tool.FOUNTAIN -> "Pressure size"
    Tool.OPACITY -> "Pressure opacity"
    Tool.INKING -> "Inking, thick and thin"
    Tool.CARTOONIST -> "Cartoonist ink"
    Tool.PENCIL -> "Pencil"
    Tool.CHARCOAL -> "Charcoal"
    Tool.PASTEL -> "Pastel"
    Tool.OILS -> "Oils"
    Tool.MARKER -> "Marker"
    // Highlighter has a label but is not listed in BRUSHES.
    Tool.HIGHLIGHTER -> "Highlighter"
}

/** Brush tools, in display order. */
val BRUSHES = listOf(
    Tool.PEN, Tool.FINELINER, Tool.SOFT, Tool.FOUNTAIN, Tool.OPACITY, Tool.BRUSH,
    Tool.INKING, Tool.CARTOONIST, Tool.CALLIGRAPHY,
    Tool.PENCIL, Tool.CHARCOAL, Tool.PASTEL, Tool.OILS, Tool.MARKER
)
