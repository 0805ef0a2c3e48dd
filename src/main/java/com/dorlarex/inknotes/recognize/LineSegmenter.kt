package com.dorlarex.inknotes.recognize

import android.graphics.RectF
import com.dorlarex.inknotes.ink.Stroke
import kotlin.math.abs

/**
 * Splits page strokes into text lines.
 *
 * A stroke belongs to the body band if its height is at least a fixed fraction of the page's
 * median stroke height — small marks such as dots and accents don't. Body strokes are grouped into
 * lines, taken in order of vertical center: a stroke joins the first line whose vertical center is
 * within a gap proportional to the median stroke height, or whose band it overlaps by a sizeable
 * share of the shorter height; otherwise it starts a new line. The remaining small strokes are
 * attached to the line whose band is nearest in y, if it lies within reach; otherwise they form a
 * line of their own.
 *
 * Each resulting line carries every stroke attached to it in left-to-right order. Word grouping
 * is left to the recognizer inside [Line.strokes].
 */
object LineSegmenter {
    class Line(val strokes: List<Stroke>, val bounds: RectF)

    /** A stroke is body-band material if it is at least this fraction of the page's
     *  median stroke height. */
    private const val BODY_FRACTION = 0.45f
    /** Small strokes attach to the nearest line if their vertical distance from its band is at
     *  most this × the median stroke height. */
    private const val ATTACH_REACH = 1.0f

    /**
     * [strokes] are in page coordinates, top of the page = y 0. Returns the detected lines in
     * reading order (top to bottom); each line's strokes are left-to-right.
     */
    fun segment(strokes: Collection<Stroke>): List<Line> {
        // Strokes with no points are dropped before any measuring.
        val items = strokes.filter { it.pointCount > 0 }.map { it to it.bounds }
        if (items.isEmpty()) return emptyList()
        // Near-flat strokes (0.5 or less) are left out of the median. The upper middle is used, so
        // [10, 20, 30, 40] gives 30. If every stroke is flat, 24 is used.
        val mid = items.map { it.second.height() }.filter { it > 0.5f }.sorted()
            .let { if (it.isEmpty()) 24f else it[it.size / 2] }
        // With a median of 30 the gap is 18; it never drops below 8.
        val mergeGap = maxOf(0.6f * mid, 8f)

        // Body and rest split the items exactly, so every stroke lands in one of them.
        val body = items.filter { it.second.height() >= BODY_FRACTION * mid }
        val rest = items.filter { it.second.height() < BODY_FRACTION * mid }
        // If the page has no body strokes at all, segment everything.
        val basis = if (body.isEmpty()) items else body

        // Phase 1: group the body strokes into lines by center proximity or band overlap.
        val boxes = ArrayList<RectF>()
        val runs = ArrayList<ArrayList<Pair<Stroke, RectF>>>()
        // Strokes are taken top-down. The first matching line wins, so earlier lines take
        // precedence.
        for (item in basis.sortedBy { it.second.centerY() }) {
            val r = item.second
            // First line this stroke should join.
            val joinIdx = boxes.indexOfFirst { b ->
                val overlap = (minOf(r.bottom, b.bottom) - maxOf(r.top, b.top))
                // Heights 20 and 40 overlapping by 8 still join, since 8 ≥ 0.35 × 20.
                abs(r.centerY() - b.centerY()) <= mergeGap ||
                    (overlap > 0f && overlap >= minOf(r.height(), b.height()) * 0.35f)
            }
            if (joinIdx >= 0) {
                runs[joinIdx] += item
                // The band grows in place, so later strokes are tested against the widened line.
                boxes[joinIdx].union(r)
            } else {
                runs += arrayListOf(item)
                boxes += RectF(r)
            }
        }
        // Phase 2: attach each remaining stroke to the line whose band is nearest in y, if within
        // reach; otherwise it starts a line of its own.
        if (basis !== items) {
            for (item in rest) {
                val r = item.second
                var nearest = -1
                var nearestDist = Float.MAX_VALUE
                for (i in 0 until boxes.size) {
                    val b = boxes[i]
                    // The distance is 0 inside the band, otherwise it is measured to the nearer
                    // edge. Strict < keeps the earlier line on ties.
                    val d = if (r.centerY() in b.top..b.bottom) {
                        0f
                    } else if (r.centerY() < b.top) {
                        b.top - r.centerY()
                    } else {
                        r.centerY() - b.bottom
                    }
                    if (d < nearestDist) {
                        nearest = i
                        nearestDist = d
                    }
                }
                if (nearest >= 0 && nearestDist <= ATTACH_REACH * mid) {
                    runs[nearest] += item
                    boxes[nearest].union(r)
                } else {
                    // Its new band is added, so later small strokes can attach to it.
                    runs += arrayListOf(item)
                    boxes += RectF(r)
                }
            }
        }
        return runs.map { run ->
            val sorted = run.sortedBy { it.second.left }
            val bounds = RectF(sorted.first().second)
            sorted.forEach { bounds.union(it.second) }
            Line(sorted.map { it.first }, bounds)
        }.sortedBy { it.bounds.top }
    }

    /**
     * Whether a gap between two consecutive lines is large enough to denote a new
     * paragraph.
     */
    fun isParagraphBreak(previous: Line, next: Line, typicalGap: Float): Boolean =
        next.bounds.top - previous.bounds.bottom > typicalGap * 1.6f

    /** Median inter-line gap to calibrate [isParagraphBreak] per page (0 if indeterminate). */
    fun typicalGap(lines: List<Line>): Float {
        if (lines.size < 2) return 0f
        // Overlapping lines give non-positive gaps, which are dropped.
        val gaps = (1 until lines.size).map { lines[it].bounds.top - lines[it - 1].bounds.bottom }
            .filter { it > 0 }.sorted()
        // This takes the lower middle. If no gap remains, the result is 0.
        return gaps.getOrElse((gaps.size - 1) / 2) { 0f }
    }
}
