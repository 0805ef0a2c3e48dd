/*
 * Builds Android Path geometry for each Design.Icon in a 24x24 unit space, sized to be drawn with
 * a stroke width of STROKE_UNITS. strokePath gives the outline strokes and fillPath gives the
 * solid shapes. MORE has only a fill and LASSO has both, so a caller must draw both paths to get
 * the whole lasso. Every other icon has only a stroke. Each call allocates a new Path, so callers
 * can transform or mutate the result without affecting later calls.
 */
package com.dorlarex.inknotes.ui

import android.graphics.Path
import android.graphics.RectF
import kotlin.math.cos
import kotlin.math.sin

/**
 * Vector rendering for the stroke and filled icon kinds.
 *
 * Paths are emitted in a 24x24 logical coordinate space.
 */
object DesignIconPaths {
    /** Stroke width in the 24-unit icon space. */
    const val STROKE_UNITS = 1.7f

    /** Outline strokes. Null for filled icons. */
    fun strokePath(icon: Design.Icon): Path? {
        val p = Path()
        // Each branch appends to p, and every moveTo starts a separate subpath, so one Path can
        // hold several disconnected strokes.
        when (icon) {
            Design.Icon.PEN -> {
                // Barrel diagonal, nib triangle, cap band.
                p.moveTo(4f, 20f); p.lineTo(5f, 15f); p.lineTo(16f, 4f)
                // The two quadTo calls round the pen's back corners, using the sharp corner points
                // (17,3) and (21,7) as control points.
                p.quadTo(17f, 3f, 18f, 4f); p.lineTo(20f, 6f)
                // close returns to the tip at (4,20), drawing the barrel's lower edge; the line
                // below is the cap band, perpendicular to the barrel.
                p.quadTo(21f, 7f, 20f, 8f); p.lineTo(9f, 19f); p.close()
                p.moveTo(14f, 6f); p.lineTo(18f, 10f)
            }
            Design.Icon.MARKER -> {
                p.moveTo(5f, 14f); p.lineTo(14f, 5f); p.lineTo(20f, 11f); p.lineTo(11f, 20f); p.close()
                // The tip hangs from the body's corner at (5,14) and rejoins it at (11,20), so the
                // tip and the body share an edge.
                p.moveTo(5f, 14f); p.lineTo(3f, 19f); p.lineTo(7f, 21f); p.lineTo(11f, 20f)
            }
            Design.Icon.ERASER -> {
                p.moveTo(4f, 14f); p.lineTo(13f, 5f); p.lineTo(20f, 12f); p.lineTo(12f, 20f); p.lineTo(10f, 20f); p.close()
                p.moveTo(8f, 10f); p.lineTo(16f, 18f); p.moveTo(12f, 20f); p.lineTo(21f, 20f)
            }
            Design.Icon.LASSO -> {
                // The rope's tail hanging below the loop; the loop itself is drawn by fillPath.
                p.moveTo(7.6f, 15f)
                // The tail starts at (7.6,15), in the gap fillPath leaves between its first dot
                // (5.11,13.45) and its last dot (10.44,15.41).
                p.cubicTo(6.2f, 17f, 7.0f, 19.8f, 9.8f, 20f)
                p.cubicTo(11.6f, 20.1f, 12.6f, 21.0f, 12.4f, 22.2f)
            }
            Design.Icon.TEXT -> {
                // A T: top bar with serifs, stem and foot.
                p.moveTo(5f, 7f); p.lineTo(5f, 5f); p.lineTo(19f, 5f); p.lineTo(19f, 7f)
                p.moveTo(12f, 5f); p.lineTo(12f, 20f); p.moveTo(8f, 20f); p.lineTo(16f, 20f)
            }
            Design.Icon.UNDO -> {
                // Arrow head plus single stroke trailing off.
                p.moveTo(8f, 5f); p.lineTo(4f, 9f); p.lineTo(8f, 13f)
                p.moveTo(4f, 9f); p.lineTo(14f, 9f)
                // The cubic's control points at x=21 bend the shaft back into a U-turn that ends
                // at (14,19), directly below where the shaft left the arrowhead.
                p.cubicTo(21f, 9f, 21f, 19f, 14f, 19f)
                p.lineTo(11f, 19f)
            }
            Design.Icon.REDO -> {
                // This is UNDO mirrored across x=12: each x becomes 24-x, for example 4 becomes 20
                // and 21 becomes 3.
                p.moveTo(16f, 5f); p.lineTo(20f, 9f); p.lineTo(16f, 13f)
                p.moveTo(20f, 9f); p.lineTo(10f, 9f)
                p.cubicTo(3f, 9f, 3f, 19f, 10f, 19f)
                p.lineTo(13f, 19f)
            }
            Design.Icon.COPY -> {
                p.addRoundRect(RectF(8f, 4f, 20f, 16f), 2f, 2f, Path.Direction.CW)
                // Only the back sheet's visible L-shaped edge is drawn, with a rounded corner at
                // (4,20), so it appears to sit behind the rounded square.
                p.moveTo(16f, 20f); p.lineTo(6f, 20f); p.quadTo(4f, 20f, 4f, 18f); p.lineTo(4f, 8f)
            }
            Design.Icon.MOVE -> {
                // Four-way cross with arrowheads.
                p.moveTo(12f, 3f); p.lineTo(12f, 21f); p.moveTo(3f, 12f); p.lineTo(21f, 12f)
                p.moveTo(9f, 6f); p.lineTo(12f, 3f); p.lineTo(15f, 6f)
                p.moveTo(9f, 18f); p.lineTo(12f, 21f); p.lineTo(15f, 18f)
                p.moveTo(6f, 9f); p.lineTo(3f, 12f); p.lineTo(6f, 15f)
                p.moveTo(18f, 9f); p.lineTo(21f, 12f); p.lineTo(18f, 15f)
            }
            Design.Icon.MOVE_DOWN -> {
                // Layered flats: top slab plus two descending.
                p.moveTo(12f, 3.5f); p.lineTo(20.5f, 8f); p.lineTo(12f, 12.5f); p.lineTo(3.5f, 8f); p.close()
                // These two open chevrons repeat the slab's lower edges 4 and 8 units further
                // down.
                p.moveTo(3.5f, 12f); p.lineTo(12f, 16.5f); p.lineTo(20.5f, 12f)
                p.moveTo(3.5f, 16f); p.lineTo(12f, 20.5f); p.lineTo(20.5f, 16f)
            }
            Design.Icon.DELETE -> {
                p.moveTo(4f, 7f); p.lineTo(20f, 7f)
                p.moveTo(9f, 7f); p.lineTo(9f, 3f); p.lineTo(15f, 3f); p.lineTo(15f, 7f)
                p.moveTo(6f, 7f); p.lineTo(7f, 21f); p.lineTo(17f, 21f); p.lineTo(18f, 7f)
                p.moveTo(12f, 11f); p.lineTo(12f, 17f)
            }
            Design.Icon.PIN -> {
                p.moveTo(6f, 3f); p.lineTo(18f, 3f); p.lineTo(18f, 21f); p.lineTo(12f, 17f); p.lineTo(6f, 21f); p.close()
            }
            Design.Icon.CHECK -> {
                p.moveTo(4f, 12f); p.lineTo(9f, 17f); p.lineTo(20f, 6f)
            }
            Design.Icon.SEARCH -> {
                p.addCircle(10f, 10f, 5.5f, Path.Direction.CW)
                // The handle starts at (14,14), about 5.66 units from the centre, so it just
                // clears the 5.5-unit ring.
                p.moveTo(14f, 14f); p.lineTo(20f, 20f)
            }
            Design.Icon.ADD -> {
                p.moveTo(12f, 5f); p.lineTo(12f, 19f); p.moveTo(5f, 12f); p.lineTo(19f, 12f)
            }
            Design.Icon.PAGES -> {
                // Two offset sheets, the rear one poking out on the right and top.
                p.addRoundRect(RectF(4f, 7f, 16f, 21f), 1.5f, 1.5f, Path.Direction.CW)
                // The rear sheet is drawn only where it sticks out above and to the right of the
                // front sheet, so no hidden edge is drawn through the front sheet.
                p.moveTo(8f, 3f); p.lineTo(20f, 3f); p.lineTo(20f, 17f)
                p.moveTo(8f, 12f); p.lineTo(12f, 12f)
                p.moveTo(8f, 16f); p.lineTo(12f, 16f)
            }
            Design.Icon.SETTINGS -> {
                // Gear outline: 12 segments alternating between radius 8.8 and 6.8, with a hub circle at r=3.
                val pts = ArrayList<Pair<Float, Float>>(24)
                // Segment i covers the 30° arc from i·30° to (i+1)·30°, measured from straight up,
                // at one radius. The even segments at 8.8 form six teeth and the odd segments at
                // 6.8 form six valleys. Adjacent segments put two points on the same angle, which
                // makes the radial flank of each tooth.
                for (i in 0 until 12) {
                    val rad = if (i % 2 == 0) 8.8 else 6.8
                    for (j in 0 until 2) {
                        // Example: i=0, j=0 gives a=-π/2, the point (12, 3.2); j=1 gives a=-π/3,
                        // the point (16.4, 4.38).
                        val a = ((i + j) * Math.PI / 6.0) - Math.PI / 2.0
                        pts.add(Pair((12.0 + rad * cos(a)).toFloat(), (12.0 + rad * sin(a)).toFloat()))
                    }
                }
                // The contour starts midway between the last point (12, 5.2) and the first point
                // (12, 3.2), that is at (12, 4.2), which is where the final quadTo ends.
                p.moveTo((pts.last().first + pts[0].first) / 2f, (pts.last().second + pts[0].second) / 2f)
                for ((idx, pt) in pts.withIndex()) {
                    val nxt = pts[(idx + 1) % pts.size]
                    // Each corner point becomes a control point and each midpoint becomes an
                    // endpoint, so every corner of the gear is rounded and the path never passes
                    // through a raw corner.
                    p.quadTo(pt.first, pt.second, (pt.first + nxt.first) / 2f, (pt.second + nxt.second) / 2f)
                }
                p.close()
                // The hub is a separate contour. With stroking, it shows as a ring inside the
                // gear.
                p.addCircle(12f, 12f, 3f, Path.Direction.CW)
            }
            Design.Icon.CLOSE -> {
                p.moveTo(6f, 6f); p.lineTo(18f, 18f); p.moveTo(18f, 6f); p.lineTo(6f, 18f)
            }
            Design.Icon.SAVE -> {
                // Disk body, label and shutter.
                p.moveTo(5.5f, 3.5f); p.lineTo(16f, 3.5f); p.lineTo(20.5f, 8f); p.lineTo(20.5f, 18.5f)
                // The quadTo corners all have a radius of 2. The top-right corner is cut
                // diagonally from (16,3.5) to (20.5,8) instead of being rounded.
                p.quadTo(20.5f, 20.5f, 18.5f, 20.5f); p.lineTo(5.5f, 20.5f)
                p.quadTo(3.5f, 20.5f, 3.5f, 18.5f); p.lineTo(3.5f, 5.5f)
                p.quadTo(3.5f, 3.5f, 5.5f, 3.5f); p.close()
                // The label rises from the bottom edge and has rounded top corners; the next
                // moveTo draws the shutter hanging from the top edge.
                p.moveTo(7.5f, 20.5f); p.lineTo(7.5f, 14.5f); p.quadTo(7.5f, 13.5f, 8.5f, 13.5f); p.lineTo(15.5f, 13.5f)
                p.quadTo(16.5f, 13.5f, 16.5f, 14.5f); p.lineTo(16.5f, 20.5f)
                p.moveTo(7.5f, 3.5f); p.lineTo(7.5f, 7.5f); p.lineTo(14f, 7.5f)
            }
            // moveTo returns Unit; also only chains the two lineTo calls onto it, and the branch
            // value is discarded because this when is used as a statement.
            Design.Icon.CHEVRON_RIGHT -> p.moveTo(9f, 6f).also { p.lineTo(15f, 12f); p.lineTo(9f, 18f) }
            Design.Icon.CHEVRON_DOWN -> p.moveTo(6f, 9f).also { p.lineTo(12f, 15f); p.lineTo(18f, 9f) }
            Design.Icon.FOLDER -> {
                // The tab runs from (9,5) and steps down to the body's top edge at (12,8); all
                // other corners are rounded with a radius of 2.
                p.moveTo(3f, 7f); p.quadTo(3f, 5f, 5f, 5f); p.lineTo(9f, 5f); p.lineTo(12f, 8f); p.lineTo(19f, 8f)
                p.quadTo(21f, 8f, 21f, 10f); p.lineTo(21f, 18f); p.quadTo(21f, 20f, 19f, 20f); p.lineTo(5f, 20f)
                p.quadTo(3f, 20f, 3f, 18f); p.close()
            }
            Design.Icon.PDF -> {
                p.moveTo(5f, 3f); p.lineTo(15f, 3f); p.lineTo(19f, 7f); p.lineTo(19f, 21f); p.lineTo(5f, 21f); p.close()
                // This draws the folded corner. The letter inside has a stem from (9,17) up to
                // (9,11) and a cubic bowl that returns to the stem at y=15.
                p.moveTo(15f, 3f); p.lineTo(15f, 7f); p.lineTo(19f, 7f)
                p.moveTo(9f, 17f); p.lineTo(9f, 11f); p.lineTo(12f, 11f)
                p.cubicTo(16f, 11f, 16f, 15f, 12f, 15f); p.lineTo(9f, 15f)
            }
            Design.Icon.NOTE -> {
                // Notebook: cover, spine rule, three binding tabs and two text lines.
                p.addRoundRect(RectF(5f, 3f, 21f, 21f), 1.5f, 1.5f, Path.Direction.CW)
                p.moveTo(9f, 3f); p.lineTo(9f, 21f)
                // The binding tabs stick out to the left of the cover, from x=2 to x=5, at y=7, 12
                // and 17.
                p.moveTo(2f, 7f); p.lineTo(5f, 7f); p.moveTo(2f, 12f); p.lineTo(5f, 12f); p.moveTo(2f, 17f); p.lineTo(5f, 17f)
                p.moveTo(13f, 9f); p.lineTo(17f, 9f); p.moveTo(13f, 14f); p.lineTo(17f, 14f)
            }
            Design.Icon.SHARE -> {
                // Arrow rising out of an open tray.
                p.moveTo(12f, 14f); p.lineTo(12f, 4f)
                p.moveTo(8f, 8f); p.lineTo(12f, 4f); p.lineTo(16f, 8f)
                p.moveTo(5f, 12f); p.lineTo(5f, 20f); p.lineTo(19f, 20f); p.lineTo(19f, 12f)
            }
            Design.Icon.ZOOM -> {
                // A magnifier with a plus.
                p.addCircle(10f, 10f, 5.5f, Path.Direction.CW)
                p.moveTo(14f, 14f); p.lineTo(20f, 20f)
                // The plus is centred on the lens centre at (10,10), with arms reaching 2 units
                // each way.
                p.moveTo(8f, 10f); p.lineTo(12f, 10f)
                p.moveTo(10f, 8f); p.lineTo(10f, 12f)
            }
            Design.Icon.ARROW_UP -> {
                p.moveTo(12f, 20f); p.lineTo(12f, 4f); p.moveTo(6f, 10f); p.lineTo(12f, 4f); p.lineTo(18f, 10f)
            }
            Design.Icon.ARROW_DOWN -> {
                p.moveTo(12f, 4f); p.lineTo(12f, 20f); p.moveTo(6f, 14f); p.lineTo(12f, 20f); p.lineTo(18f, 14f)
            }
            Design.Icon.BACK -> {
                p.moveTo(14.5f, 5f); p.lineTo(7.5f, 12f); p.lineTo(14.5f, 19f)
            }
            Design.Icon.SORT -> {
                p.moveTo(7f, 19f); p.lineTo(7f, 5f); p.moveTo(4f, 8f); p.lineTo(7f, 5f); p.lineTo(10f, 8f)
                // The three bars shrink from 7 to 5 to 3 units.
                p.moveTo(14f, 6f); p.lineTo(21f, 6f); p.moveTo(14f, 12f); p.lineTo(19f, 12f); p.moveTo(14f, 18f); p.lineTo(17f, 18f)
            }
            Design.Icon.BOLT -> {
                p.moveTo(13.5f, 3f); p.lineTo(6f, 13f); p.lineTo(11f, 13f); p.lineTo(10.5f, 21f); p.lineTo(18f, 11f); p.lineTo(13f, 11f); p.close()
            }
            // Returning here leaves the function before return p, so the Path allocated above is
            // dropped.
            Design.Icon.MORE -> return null // filled
        }
        return p
    }

    /** Fill shapes. Null for stroke icons. */
    fun fillPath(icon: Design.Icon): Path? = when (icon) {
        // There are three dots of radius 1.4, spaced 7 units apart down the centre line.
        Design.Icon.MORE -> Path().apply {
            addCircle(12f, 5f, 1.4f, Path.Direction.CW)
            addCircle(12f, 12f, 1.4f, Path.Direction.CW)
            addCircle(12f, 19f, 1.4f, Path.Direction.CW)
        }
        // The dots run around the loop starting near its lower left. A gap is left between the
        // first and last dots, where strokePath's tail begins.
        Design.Icon.LASSO -> Path().apply { // 10 dots around the loop
            addCircle(5.11f, 13.45f, 1.15f, Path.Direction.CW)
            addCircle(3.0f, 9.58f, 1.15f, Path.Direction.CW)
            addCircle(5.38f, 5.86f, 1.15f, Path.Direction.CW)
            addCircle(9.59f, 4.21f, 1.15f, Path.Direction.CW)
            addCircle(14.15f, 4.17f, 1.15f, Path.Direction.CW)
            addCircle(18.42f, 5.72f, 1.15f, Path.Direction.CW)
            addCircle(20.98f, 9.33f, 1.15f, Path.Direction.CW)
            addCircle(19.09f, 13.29f, 1.15f, Path.Direction.CW)
            addCircle(14.97f, 15.18f, 1.15f, Path.Direction.CW)
            addCircle(10.44f, 15.41f, 1.15f, Path.Direction.CW)
        }
        else -> null
    }
}
