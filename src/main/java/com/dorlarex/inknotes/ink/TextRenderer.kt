package com.dorlarex.inknotes.ink

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import kotlin.math.max

/**
 * Lays out and draws [TextBox]es (typed text) in **page units** — the same space the ink
 * engine renders into, so text wraps and scales with page zoom.
 *
 * Layout uses Android's [StaticLayout].
 */
object TextRenderer {
    /** Text ink colour. */
    const val PAGE_INK = 0xFF0A0A09.toInt()

    /**
     * The horizontal extent of where text would ink if laid out fresh at ([size], [font], [bold]),
     * as (left, right) across all non-blank lines; null if nothing inks.
     */
    fun inkSpan(text: String, size: Float, font: Int, bold: Boolean): Pair<Float, Float>? {
        // Measuring only, so no colour is set on this paint.
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = size; typeface = TextBox.typefaceFor(font, bold) }
        val r = Rect()
        var left = Float.MAX_VALUE
        var right = -Float.MAX_VALUE
        for (line in text.lines()) {
            // Blank lines have no ink, so they don't contribute to the span.
            if (line.isBlank()) continue
            // Bounds are the inked pixels relative to an origin at x = 0, so left can be negative
            // for glyphs that overhang.
            p.getTextBounds(line, 0, line.length, r)
            if (!r.isEmpty) {
                if (r.left < left) left = r.left.toFloat()
                if (r.right > right) right = r.right.toFloat()
            }
        }
        // Left and right only cross when no line inked, leaving the starting values in place.
        if (right < left) return null
        return left to right
    }

    /** The widest natural (unwrapped) line of [text] at ([size], [font], [bold]); 0 for empty text. */
    fun widestLine(text: String, size: Float, font: Int, bold: Boolean): Float {
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = size; typeface = TextBox.typefaceFor(font, bold) }
        var widest = 0f
        // measureText is the advance width, which counts trailing spaces, unlike the ink span.
        for (line in text.lines()) widest = max(widest, p.measureText(line))
        return widest
    }

    /** The (wrapped) layout for [box]'s text at the box's page-units width. Memoized on the box,
     * so draw / hit-test / selection / bounds all share one layout instead of re-running text
     * layout many times per frame. */
    fun layoutFor(box: TextBox): StaticLayout = box.layout

    fun buildLayout(box: TextBox): StaticLayout {
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = PAGE_INK
            textSize = box.size
            typeface = TextBox.typefaceFor(box.font, box.bold)
        }
        // The float width is truncated, so 250.7 lays out at 250.
        val w = max(box.width, TextBox.MIN_WIDTH).toInt()
        // Empty text is laid out as a single space, so an empty box still gets one line at its
        // size.
        val content = box.text.ifEmpty { " " }
        return StaticLayout.Builder.obtain(content, 0, content.length, paint, w)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(0f, TextBox.LINE_SPACING)
            .setIncludePad(false)
            .build()
    }

    /**
     * Draw [box] into the page-units canvas. [transform] (optional) is a live gesture matrix
     * (move/scale) applied to the canvas before the box's own offset, rather than re-rasterizing.
     */
    fun draw(canvas: Canvas, box: TextBox, transform: Matrix?) {
        val layout = layoutFor(box)
        // The transform and offset stay inside save/restore and never leak into later draws on the
        // canvas.
        canvas.save()
        // Concatenated before the translate, so the gesture acts on the box's page position, the
        // same way [TextBox.transformed] maps its origin.
        transform?.let { canvas.concat(it) }
        canvas.translate(box.x, box.y)
        layout.draw(canvas)
        canvas.restore()
    }
}
