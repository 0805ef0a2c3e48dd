package com.dorlarex.inknotes.ink

/**
 * Accumulates one stroke's points while drawing.
 * Points are stored as [x, y, pressure, tMillis] in a float array, with tMillis relative to [begin].
 */
class StrokeBuilder {
    var tool: Tool = Tool.PEN; private set
    var width: Float = 3f; private set
    /**
     * Flat point buffer holding Stroke.STRIDE floats per point; begin reuses it without shrinking,
     * and entries past count are stale.
     */
    private var pts = FloatArray(1024)
    private var count = 0
    private var startMs = 0L
    /**
     * The bounds are only meaningful once a point is added, because begin does not reset them.
     */
    var minX = 0f; private set
    var maxX = 0f; private set
    var minY = 0f; private set
    var maxY = 0f; private set

    val pointCount: Int get() = count
    val isEmpty: Boolean get() = count == 0

    fun begin(tool: Tool, width: Float, timeMs: Long) {
        this.tool = tool; this.width = width; this.count = 0; this.startMs = timeMs
    }

    fun add(x: Float, y: Float, pressure: Float, timeMs: Long) {
        val need = (count + 1) * Stroke.STRIDE
        // A single doubling suffices because each call adds only one point.
        if (need > pts.size) pts = pts.copyOf(pts.size * 2)
        val i = count * Stroke.STRIDE
        pts[i] = x; pts[i + 1] = y; pts[i + 2] = pressure.coerceIn(0f, 1f)
        // Stored as a float offset from begin's time, so a point 250 ms after begin gets 250.0.
        pts[i + 3] = (timeMs - startMs).toFloat()
        // The first point seeds all four bounds, so earlier strokes never affect them.
        if (count == 0) { minX = x; maxX = x; minY = y; maxY = y } else {
            if (x < minX) minX = x; if (x > maxX) maxX = x
            if (y < minY) minY = y; if (y > maxY) maxY = y
        }
        count++
    }

    fun lastX() = if (count > 0) pts[(count - 1) * Stroke.STRIDE] else 0f
    fun lastY() = if (count > 0) pts[(count - 1) * Stroke.STRIDE + 1] else 0f
    fun lastPressure() = if (count > 0) pts[(count - 1) * Stroke.STRIDE + 2] else 0.5f
    /**
     * With one point this falls back to the last point, so previous and last coincide.
     */
    fun prevX() = if (count > 1) pts[(count - 2) * Stroke.STRIDE] else lastX()
    fun prevY() = if (count > 1) pts[(count - 2) * Stroke.STRIDE + 1] else lastY()

    fun build(id: Long): Stroke? {
        if (count == 0) return null
        // Copies only the used floats, so later begin or add calls leave the built stroke
        // unchanged.
        return Stroke(id, tool, width, pts.copyOf(count * Stroke.STRIDE), count)
    }
}
