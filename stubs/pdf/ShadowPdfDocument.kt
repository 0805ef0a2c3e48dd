/*
 * Stand-in for the device's PDF writer (android.graphics.pdf.PdfDocument, native on the device),
 * which Robolectric does not provide. Registered for runs under Robolectric by robolectric.properties
 * (shadows=...). Each page's canvas draws into a bitmap; the PDF it writes holds each page as an
 * image, and the strings drawn with Canvas.drawText (PageExport's searchable text layer) as
 * invisible text at their places, so the file is searchable as on the device.
 */
package com.dorlarex.inknotes.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.zip.DeflaterOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private class Run(val text: String, val x: Float, val y: Float, val size: Float)

    /** A page's canvas: draws into [bitmap] and keeps the plain strings drawn on it. */
    private class PageCanvas(val bitmap: Bitmap) : Canvas(bitmap) {
        val runs = ArrayList<Run>()
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            runs += Run(text, x, y, paint.textSize)
            super.drawText(text, x, y, paint)
        }
    }

    private class Done(val width: Int, val height: Int, val rgb: ByteArray, val runs: List<Run>)

    private val pages = ArrayList<Done>()

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val canvas = PageCanvas(Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888))
        val make = PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
        make.isAccessible = true
        return make.newInstance(canvas, info)
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        val c = page.canvas as PageCanvas
        val w = c.bitmap.width; val h = c.bitmap.height
        val px = IntArray(w * h).also { c.bitmap.getPixels(it, 0, w, 0, 0, w, h) }
        val rgb = ByteArray(w * h * 3)
        for (i in px.indices) {
            rgb[i * 3] = (px[i] shr 16).toByte(); rgb[i * 3 + 1] = (px[i] shr 8).toByte(); rgb[i * 3 + 2] = px[i].toByte()
        }
        pages += Done(w, h, rgb, c.runs.toList())
    }

    @Implementation
    fun writeTo(out: OutputStream) {
        val body = ByteArrayOutputStream()
        val offsets = ArrayList<Int>()
        fun obj(text: String, stream: ByteArray? = null) {
            offsets += body.size()
            body.write("${offsets.size} 0 obj\n$text\n".toByteArray(Charsets.ISO_8859_1))
            if (stream != null) { body.write("stream\n".toByteArray()); body.write(stream); body.write("\nendstream\n".toByteArray()) }
            body.write("endobj\n".toByteArray())
        }
        body.write("%PDF-1.4\n".toByteArray())
        // Objects: 1 catalog, 2 page tree, 3 font, then page, content and image for each page.
        val kids = pages.indices.joinToString(" ") { "${4 + it * 3} 0 R" }
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        obj("<< /Type /Pages /Kids [$kids] /Count ${pages.size} >>")
        obj("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>")
        pages.forEachIndexed { i, p ->
            val n = 4 + i * 3
            obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${p.width} ${p.height}] " +
                "/Resources << /XObject << /Im0 ${n + 2} 0 R >> /Font << /F1 3 0 R >> >> /Contents ${n + 1} 0 R >>")
            val content = StringBuilder("q ${p.width} 0 0 ${p.height} 0 0 cm /Im0 Do Q\n")
            for (r in p.runs) {
                val s = r.text.map { if (it.code in 0x20..0x7e) it else '?' }.joinToString("")
                    .replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
                content.append("BT 3 Tr /F1 ${r.size} Tf ${r.x} ${p.height - r.y} Td ($s) Tj ET\n")
            }
            val c = content.toString().toByteArray(Charsets.ISO_8859_1)
            obj("<< /Length ${c.size} >>", c)
            val img = ByteArrayOutputStream().also { DeflaterOutputStream(it).use { d -> d.write(p.rgb) } }.toByteArray()
            obj("<< /Type /XObject /Subtype /Image /Width ${p.width} /Height ${p.height} /ColorSpace /DeviceRGB " +
                "/BitsPerComponent 8 /Filter /FlateDecode /Length ${img.size} >>", img)
        }
        val xref = body.size()
        body.write(("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n" +
            offsets.joinToString("") { "%010d 00000 n \n".format(it) } +
            "trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n").toByteArray())
        body.writeTo(out)
    }

    @Implementation
    fun close() = pages.clear()
}
