package com.dorlarex.inknotes

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import com.dorlarex.inknotes.data.Page
import com.dorlarex.inknotes.ink.Stroke
import com.dorlarex.inknotes.ink.Tool

/** Test handwriting: a printed line's glyphs filled with close horizontal strokes. */
object Ink {
    /** Strokes that write [text] with its top-left at ([x], [y]), letters [height] page units high. */
    fun write(page: Page, text: String, x: Float, y: Float, height: Float = 60f): List<Stroke> {
        val scale = 4f
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK; typeface = Typeface.SANS_SERIF; textSize = height * scale
        }
        val w = paint.measureText(text).toInt() + 8
        val h = (height * scale * 1.4f).toInt()
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        Canvas(bmp).apply { drawColor(Color.WHITE); drawText(text, 4f, height * scale, paint) }
        val px = IntArray(w * h).also { bmp.getPixels(it, 0, w, 0, 0, w, h) }
        val out = ArrayList<Stroke>()
        val step = (height * scale / 50f).toInt().coerceAtLeast(1)
        for (row in 0 until h step step) {
            var start = -1
            for (col in 0..w) {
                val dark = col < w && Color.red(px[row * w + col]) < 128
                if (dark && start < 0) start = col
                if (!dark && start >= 0) {
                    // Each stroke falls two rows over its run, so a line's strokes overlap in height.
                    val pts = floatArrayOf(x + start / scale, y + row / scale, 0.6f, 0f,
                        x + col / scale, y + (row + 2 * step) / scale, 0.6f, 10f)
                    out += Stroke.of(page.newStrokeId(), Tool.PEN, 2f, pts).also { page.add(it) }
                    start = -1
                }
            }
        }
        return out
    }
}
