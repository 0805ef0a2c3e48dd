package com.dorlarex.inknotes.data

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import com.dorlarex.inknotes.ink.Stroke
import com.dorlarex.inknotes.ink.StrokeRenderer
import com.dorlarex.inknotes.ink.TextBox
import com.dorlarex.inknotes.ink.TextRenderer
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * PDF export and thumbnail generation. Strokes are stored in a fixed logical
 * page coordinate space (page.width/height); export rasterizes them into the
 * target pixel size, scaled uniformly by the output width.
 */
object PageExport {

    /** An immutable copy of a Page's drawable contents. Export always works
     *  off one of these. */
    class Snapshot(
        val width: Float,
        val height: Float,
        val template: Template,
        val strokes: List<Stroke>,
        val texts: List<TextBox>,
    )

    /** Shallow-copies the list references only, not the strokes themselves. */
    fun snapshot(page: Page) = Snapshot(
        page.width, page.height, page.template,
        page.strokes.toList(), page.texts.toList(),
    )

    /**
     * Works on a copy of the lists, so later changes to the page's lists don't affect this draw.
     */
    fun draw(c: Canvas, page: Page, outW: Int, outH: Int, withTemplate: Boolean = true) =
        draw(c, snapshot(page), outW, outH, withTemplate)

    fun draw(c: Canvas, page: Snapshot, outW: Int, outH: Int, withTemplate: Boolean = true) {
        val renderer = StrokeRenderer()
        c.drawRect(0f, 0f, outW.toFloat(), outH.toFloat(), white)
        /**
         * Scale comes from width alone, so the output is undistorted only when outH matches the
         * page aspect ratio.
         */
        val scale = outW / page.width
        val matrix = Matrix().apply { setScale(scale, scale) }
        if (withTemplate) drawTemplate(c, page, outW, outH, scale)
        for (s in page.strokes) renderer.draw(c, s, matrix, scale)
        for (t in page.texts) TextRenderer.draw(c, t, matrix)
    }

    private fun drawTemplate(c: Canvas, page: Snapshot, w: Int, h: Int, scale: Float) {
        if (page.template == Template.BLANK) return
        val spacing = 64f * scale
        // Rules closer than 4px apart are skipped entirely.
        if (spacing < 4f) return
        var y = spacing
        // Rules start one spacing in, so no line is drawn on the top or left edge.
        while (y < h) {
            c.drawLine(0f, y, w.toFloat(), y, rule)
            y += spacing
        }
        // Only GRID adds vertical lines; any other non-BLANK template gets horizontal rules only.
        if (page.template == Template.GRID) {
            var x = spacing
            while (x < w) {
                c.drawLine(x, 0f, x, h.toFloat(), rule)
                x += spacing
            }
        }
    }

    /**
     * The shelf thumbnail: the page (with its template) is rendered at 3x,
     * reduced to the darkest luminance of each 3x3 block, and then light
     * pixels next to dark ones are darkened (1px dilation) so the ink stays
     * visible at small sizes. The result is grayscale.
     */
    fun thumbnail(page: Snapshot, width: Int = 240): Bitmap {
        // Height follows the page aspect ratio. A 240-wide thumbnail of a 1404x1872 page is 320
        // high, never below 1.
        val height = (width * page.height / page.width).toInt().coerceAtLeast(1)
        val scale = 3
        val bw = width * scale; val bh = height * scale
        val big = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888)
        draw(Canvas(big), page, bw, bh)
        val pixels = IntArray(bw * bh)
        big.getPixels(pixels, 0, bw, 0, 0, bw, bh)
        // The 3x bitmap is no longer needed once its pixels are copied out.
        big.recycle()
        // Darkest luminance over each scale x scale block.
        val lum = IntArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                var v = 255
                for (sy in 0 until scale) {
                    val px = (y * scale + sy) * bw + x * scale
                    for (sx in 0 until scale) {
                        val p = pixels[px + sx]
                        // Integer luma with weights 299/587/114 summing to 1000, so the result
                        // stays in 0..255 (white gives 255).
                        val l = ((p shr 16 and 0xFF) * 299 +
                            (p shr 8 and 0xFF) * 587 + (p and 0xFF) * 114) / 1000
                        if (l < v) v = l
                    }
                }
                lum[y * width + x] = v
            }
        }
        // Pixels at or below 96 count as ink; a lighter pixel takes the
        // darkest ink value among its 8 neighbours (1px dilation).
        val out = IntArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                val l = lum[y * width + x]
                // Pixels at or below 96 keep their own value. A lighter pixel takes the darkest
                // ink neighbour, or keeps its own value when no neighbour is ink.
                val v = if (l > 96) {
                    var darkest = l
                    for (dy in -1..1) for (dx in -1..1) {
                        val ny = y + dy; val nx = x + dx
                        if (ny in 0 until height && nx in 0 until width) {
                            val n = lum[ny * width + nx]
                            if (n <= 96 && n < darkest) darkest = n
                        }
                    }
                    darkest
                } else l
                // Packs the gray value into R, G and B with alpha fixed at 0xFF; v is at most 255,
                // so the channels never overlap.
                out[y * width + x] = v or (v shl 16) or 0xFF000000.toInt() or (v shl 8)
            }
        }
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
            it.setPixels(out, 0, width, 0, 0, width, height)
        }
    }

    fun writeThumbnail(page: Page, dest: File, width: Int = 240): Boolean =
        writeThumbnail(snapshot(page), dest, width)

    fun writeThumbnail(page: Snapshot, dest: File, width: Int = 240): Boolean {
        return try {
            val bmp = thumbnail(page, width)
            FileOutputStream(dest).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            bmp.recycle()
            true
        } catch (e: Exception) {
            false
        }
    }

    /** Export all pages of a notebook into one PDF file. */
    @Throws(IOException::class)
    fun exportNotebook(library: Library, notebook: Library.Notebook, dest: File): Int =
        exportPages(notebook, notebook.pages, dest, false)

    /** Export selected pages of a notebook into one PDF file. */
    @Throws(IOException::class)
    fun exportPages(
        notebook: Library.Notebook,
        pageNumbers: List<Int>,
        dest: File,
        textLayer: Boolean = false,
    ): Int {
        val doc = PdfDocument()
        var pdfPage = 0
        try {
            for (p in pageNumbers) {
                val page = Page(notebook.pageFile(p), template = notebook.template)
                page.load()
                val w = page.width.toInt(); val h = page.height.toInt()
                // Incremented before building PageInfo, so PDF page numbers start at 1 and the
                // final value is the count written.
                pdfPage++
                val info = PdfDocument.PageInfo.Builder(w, h, pdfPage).create()
                val pg = doc.startPage(info)
                // The text layer goes in first, and draw() then paints a white rect over the whole
                // page. The text stays in the PDF content but is hidden behind the page.
                if (textLayer) drawTextLayer(pg.canvas, notebook, p, w / page.width)
                draw(pg.canvas, page, w, h)
                doc.finishPage(pg)
                page.close()
            }
            dest.parentFile?.mkdirs()
            // dest is opened only after every page has rendered, so a failure while loading pages
            // leaves it untouched.
            FileOutputStream(dest).use { doc.writeTo(it) }
        } finally {
            // Runs on success and on failure alike.
            doc.close()
        }
        return pdfPage
    }

    /**
     * Searchable-PDF text layer: recognized text drawn in white at each
     * line's position, scaled into the page frame, before the page itself
     * is drawn. Each line's text size is fitted to the width of its line box.
     */
    private fun drawTextLayer(c: Canvas, notebook: Library.Notebook, pageNumber: Int, scale: Float) {
        val lines = PageIndex(notebook.indexFile(pageNumber)).load().lines
        if (lines.isEmpty()) return
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
        }
        for (line in lines) {
            if (line.text.isBlank()) continue
            // First guess is 80% of the line height, clamped. The second pass rescales to the box
            // width: size 40, natural width 200 and target 300 give 60.
            paint.textSize = (line.bounds.height() * scale)
                .coerceIn(6f, 200f) * 0.8f
            val natural = paint.measureText(line.text)
            if (natural > 0f) {
                val targetW = (line.bounds.width() * scale).coerceAtLeast(1f)
                paint.textSize = (paint.textSize * targetW / natural).coerceIn(4f, 300f)
            }
            // The y position is bounds.bottom because drawText places the baseline there.
            c.drawText(line.text, line.bounds.left * scale, line.bounds.bottom * scale, paint)
        }
    }

    fun exportPng(page: Page, dest: File, width: Int = 0): Boolean {
        return try {
            // A width of zero or less means the page's own logical width.
            val w = if (width <= 0) page.width.toInt() else width
            val h = (w * page.height / page.width).toInt()
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            draw(Canvas(bmp), page, w, h)
            dest.parentFile?.mkdirs()
            FileOutputStream(dest).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            bmp.recycle()
            true
        } catch (e: Exception) {
            false
        }
    }

    /** A page's text: persisted recognized line text, plus any text boxes
     *  loaded from the page file. */
    fun pageText(notebook: Library.Notebook, pageNumber: Int): String {
        val indexed = PageIndex(notebook.indexFile(pageNumber)).load().text
        val page = Page(notebook.pageFile(pageNumber), template = notebook.template)
        val fromBoxes = try {
            page.load()
            page.texts.joinToString("\n") { it.text }.trim()
        } catch (e: Exception) { "" } finally { page.close() }
        // Blank parts are dropped; when both exist they are separated by an empty line.
        return listOf(indexed, fromBoxes).filter { it.isNotBlank() }.joinToString("\n\n")
    }

    /** Whole-notebook plain text, pages separated by "--- Page N ---". */
    fun notebookText(notebook: Library.Notebook): String = buildString {
        notebook.pages.forEachIndexed { i, p ->
            if (i > 0) append("\n\n")
            // The label uses the position in the list, not the stored page number p.
            append("--- Page ${i + 1} ---\n")
            append(pageText(notebook, p))
        }
    }.trimEnd() + "\n"

    private val white = Paint().apply { color = Color.WHITE }
    private val rule = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(70, 0, 0, 0); style = Paint.Style.STROKE; strokeWidth = 1f
    }
}
