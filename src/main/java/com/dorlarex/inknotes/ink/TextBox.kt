package com.dorlarex.inknotes.ink

import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.Typeface
import android.text.StaticLayout
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

/**
 * A block of typed (keyboard) text on the canvas. Unlike ink it has no fixed pixel height: it is
 * laid out at page units and grows downward as lines wrap. [width] is the wrap width; the height
 * is derived. Immutable — edits produce a copy with the same [id].
 *
 * [bounds] is the page-units bounding box (origin at the text's top-left, as wide as the longest
 * laid-out line, height = laid-out height). See [TextRenderer] for layout + drawing.
 */
class TextBox(
    val id: Long,
    val x: Float,
    val y: Float,
    val width: Float,
    val text: String,
    val size: Float = DEFAULT_SIZE,
    /** Index into [FONTS]. */
    val font: Int = 0,
    val bold: Boolean = false,
) {
    /** The laid-out layout, memoized so countless per-frame queries never re-run text layout. */
    val layout: StaticLayout by lazy { TextRenderer.buildLayout(this) }
    /** Cached page-units bounding box (longest-line wide, laid-out height), computed from [layout]. */
    private val cachedBounds: RectF by lazy {
        val l = layout
        var longest = 0f
        for (i in 0 until l.lineCount) longest = max(longest, l.getLineWidth(i))
        // A line of only spaces can measure 0 wide; the 1-unit floor keeps the box from having
        // zero width.
        RectF(x, y, x + longest.coerceAtLeast(1f), y + l.height)
    }

    /** Same box with new text (drops any cached layout). */
    fun withText(t: String) = TextBox(id, x, y, width, t, size, font, bold)

    /** Same box with new style (drops any cached layout). */
    fun withStyle(size: Float, font: Int, bold: Boolean) = TextBox(id, x, y, width, text, size, font, bold)

    /** Same box with its origin + size mapped through [m] (a selection move/scale). */
    fun transformed(m: Matrix): TextBox {
        // Only the origin and the uniform scale carry over; the box has no field to hold rotation
        // or skew.
        val o = floatArrayOf(x, y)
        m.mapPoints(o)
        val v = FloatArray(9)
        m.getValues(v)
        // Square root of the absolute determinant is the uniform scale factor: 2 in both axes
        // gives det 4 and scale 2, while 2 × 0.5 gives 1. Anything at or below 0.01 falls back to
        // 1, so a degenerate matrix can't shrink the box to nothing.
        val scale = sqrt(abs(v[Matrix.MSCALE_X] * v[Matrix.MSCALE_Y] - v[Matrix.MSKEW_X] * v[Matrix.MSKEW_Y]))
            .takeIf { it > 0.01f } ?: 1f
        // Width and size scale together, so the text wraps at the same words after scaling.
        return TextBox(id, o[0], o[1], width * scale, text, size * scale, font, bold)
    }

    /** Page-units bounding box (cached), as wide as the longest laid-out line. */
    fun bounds(): RectF = RectF(cachedBounds)

    companion object {
        /** Default body text size at 1:1, in page units. */
        const val DEFAULT_SIZE = 30f
        /** Line spacing multiplier used when laying out the text. */
        const val LINE_SPACING = 1.15f
        // Wrap width is clamped to at least this when laying out.
        const val MIN_WIDTH = 120f

        /** Size presets, ascending. */
        val SIZES = floatArrayOf(24f, 30f, 40f, 54f)
        // Same index as [SIZES].
        val SIZE_LABELS = listOf("S", "M", "L", "XL")

        /** Font presets by generic family + bold flag (no bundled font asset needed). */
        val FONTS = listOf("sans-serif", "serif", "monospace", "cursive")
        // Same index as [FONTS].
        val FONT_LABELS = listOf("Sans", "Serif", "Mono", "Script")

        /** Typeface for a [FONTS] index; an out-of-range index falls back to the first font. */
        fun typefaceFor(font: Int, bold: Boolean): Typeface =
            Typeface.create(FONTS.getOrElse(font) { FONTS[0] }, if (bold) Typeface.BOLD else Typeface.NORMAL)
    }
}
