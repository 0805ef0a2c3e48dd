package com.dorlarex.inknotes.recognize

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import com.dorlarex.inknotes.ink.Stroke
import java.nio.FloatBuffer
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Recognizes one handwritten line: strokes are rasterized to a 48 px high,
 * 3-channel line image normalized to (x/255-0.5)/0.5, run through the
 * PP-OCRv6-medium recognition model and decoded with a greedy CTC
 * collapse-repeats-drop-blank pass.
 *
 * The ink is rendered with a `STRETCH`-wide x scale, and decoding is
 * restricted to a Latin character set.
 */
class OcrEngine(context: Context) : LineReader {

    private val env: OrtEnvironment = OrtEnvironment.getEnvironment()
    private val session: OrtSession
    private val inputName: String
    /** Index 0 is the blank/CTC symbol; the space is appended last. */
    private val symbols: List<String>
    /** Symbols decoding may emit (Latin set); indices outside it are masked. */
    private val allowed: BooleanArray

    init {
        val modelBytes = context.assets.open(MODEL).use { it.readBytes() }
        val opts = OrtSession.SessionOptions().apply {
            setIntraOpNumThreads(THREADS)
            setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
        }
        session = env.createSession(modelBytes, opts)
        inputName = session.inputNames.first()
        val dict = context.assets.open(DICT).bufferedReader().use { it.readLines() }
        // The leading blank shifts every dictionary entry up by one index, matching the model's
        // output columns.
        symbols = listOf("") + dict + listOf(" ")
        // The blank is empty and would fail isLatinText, so index 0 is kept explicitly; the
        // appended space passes as 0x20.
        allowed = BooleanArray(symbols.size) { i -> i == 0 || isLatinText(symbols[i]) }
    }

    override fun readLine(strokes: List<Stroke>): String {
        val line = render(strokes) ?: return ""
        val w = line.width
        val pixels = IntArray(w * HEIGHT)
        // After the halving loop k is 1, so the bitmap is exactly HEIGHT rows high.
        line.getPixels(pixels, 0, w, 0, 0, w, HEIGHT)
        line.recycle()
        val plane = w * HEIGHT
        val data = FloatArray(3 * plane)
        for (i in 0 until plane) {
            // Channel-major, mean/std 0.5. Rendered ink is black on white,
            // so all three channels carry the same grayscale value.
            val v = (Color.red(pixels[i]) / 255f - 0.5f) / 0.5f
            data[i] = v
            data[plane + i] = v
            data[2 * plane + i] = v
        }
        val shape = longArrayOf(1, 3, HEIGHT.toLong(), w.toLong())
        OnnxTensor.createTensor(env, FloatBuffer.wrap(data), shape).use { tensor ->
            session.run(mapOf(inputName to tensor)).use { result ->
                @Suppress("UNCHECKED_CAST")
                val logits = (result[0].value as Array<Array<FloatArray>>)[0]
                return decode(logits, allowed, symbols)
            }
        }
    }

    override fun close() {
        session.close()
    }

    companion object {
        const val MODEL = "hwr/pp-ocrv6-medium-rec.onnx"
        const val DICT = "hwr/ppocrv6-dict.txt"
        private const val THREADS = 4

        /** The model's fixed input height; width follows the line aspect. */
        private const val HEIGHT = 48
        /** Output width cap, in model pixels. */
        private const val MAX_WIDTH = 3200
        /** Margin around the ink, as a fraction of line height. */
        private const val MARGIN = 0.25f
        /** Horizontal stretch of the ink relative to its vertical scale. */
        private const val STRETCH = 3f
        /** Supersample factor: render at SUPERSAMPLE times the output size,
         *  then downscale. */
        private const val SUPERSAMPLE = 4
        /** Pen width in output pixels. */
        private const val PEN_PX = 1.5f

        fun render(strokes: List<Stroke>): Bitmap? {
            var minX = Float.MAX_VALUE; var maxX = -Float.MAX_VALUE
            var minY = Float.MAX_VALUE; var maxY = -Float.MAX_VALUE
            var pts = 0
            for (s in strokes) {
                for (i in 0 until s.pointCount) {
                    val x = s.x(i); val y = s.y(i)
                    if (x < minX) minX = x; if (x > maxX) maxX = x
                    if (y < minY) minY = y; if (y > maxY) maxY = y
                    pts++
                }
            }
            if (pts == 0) return null
            // A floor of 8 ink units keeps a flat line, such as a dash, from producing a huge
            // vertical scale.
            val ink = max(maxY - minY, 8f)
            val margin = ink * MARGIN
            val inkWidth = (maxX - minX) + 2 * margin
            // Example: ink height 40 gives a margin of 10 and scale 192/60 = 3.2; an ink width of
            // 200 plus margins is 220, so idealWidth = ceil(220*3.2*3) = 2112.
            val scale = HEIGHT * SUPERSAMPLE / (ink + 2 * margin)   // supersampled pixels / ink unit
            val idealWidth = ceil(inkWidth * scale * STRETCH).toInt()
            val w = min(max(64, idealWidth), MAX_WIDTH * SUPERSAMPLE)
            // Supersample, then shrink toward the model's input height.
            var bmp = Bitmap.createBitmap(w, HEIGHT * SUPERSAMPLE, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            canvas.drawColor(Color.WHITE)
            // STRETCH the ink horizontally only as far as the width cap and
            // the canvas allow, so dense lines shrink instead of overflowing.
            val sx = min(scale * STRETCH, w / inkWidth)
            val sy = scale
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.BLACK
                style = Paint.Style.STROKE
                strokeWidth = PEN_PX * SUPERSAMPLE
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
            }
            val dotPaint = Paint(paint).apply { style = Paint.Style.FILL }
            for (s in strokes) {
                if (s.pointCount == 0) continue
                // Shifting by minX and adding the margin places the leftmost and topmost ink
                // exactly one margin from the edge.
                val ox = (s.x(0) - minX + margin) * sx
                val oy = (s.y(0) - minY + margin) * sy
                if (s.pointCount == 1) {
                    // A one-point path draws nothing, so a tap becomes a filled dot of pen
                    // diameter.
                    canvas.drawCircle(ox, oy, PEN_PX * SUPERSAMPLE / 2f, dotPaint)
                    continue
                }
                val path = Path().apply { moveTo(ox, oy) }
                for (i in 1 until s.pointCount) {
                    path.lineTo((s.x(i) - minX + margin) * sx, (s.y(i) - minY + margin) * sy)
                }
                canvas.drawPath(path, paint)
            }
            // Halve step by step (4x -> 2x -> 1x).
            var k = SUPERSAMPLE
            while (k > 1) {
                k /= 2
                // Each filtered halving blends neighbouring pixels, so thin strokes turn gray
                // instead of being skipped, as a single 4x shrink can do.
                val down = Bitmap.createScaledBitmap(bmp, max(16, (w.toFloat() / (SUPERSAMPLE / k)).roundToInt()), HEIGHT * k, true)
                // createScaledBitmap may return its input when the size is unchanged; recycling it
                // then would free the result.
                if (down !== bmp) bmp.recycle()
                bmp = down
            }
            return bmp
        }

        /** CTC greedy collapse: drop blank (0) and adjacent repeats, with
         *  out-of-set symbols excluded from competition entirely. */
        fun decode(probs: Array<FloatArray>, allowed: BooleanArray, symbols: List<String>): String {
            val sb = StringBuilder()
            var prev = -1
            for (row in probs) {
                var arg = 0
                // Index 0 is always allowed, so for scores at or above -1 the blank competes with
                // every allowed symbol; disallowed columns can never win.
                var best = -1f
                // Every row must have no more entries than symbols.size, since allowed and symbols
                // are indexed by column.
                for (i in row.indices) {
                    if (allowed[i] && row[i] > best) { best = row[i]; arg = i }
                }
                // prev is updated even on blank, so a blank splits repeats: indices 5,5,0,5 give
                // the symbol twice, while 5,5,5 give it once.
                if (arg != prev && arg != 0) sb.append(symbols[arg])
                prev = arg
            }
            // Adjacent space symbols can leave runs of spaces; they collapse to one and the ends
            // are trimmed.
            return sb.toString().replace(Regex(" {2,}"), " ").trim()
        }

        /** Printable ASCII, Latin-1 letters/marks minus the math subset,
         *  Latin Extended-A, and a few typographic punctuation marks. */
        fun isLatinText(s: String): Boolean {
            if (s.isEmpty()) return false
            for (ch in s) {
                val ok = ch.code in 0x20..0x7E ||
                    (ch.code in 0xA1..0xFF && ch.code != 0xD7 && ch.code != 0xF7) ||
                    ch.code in 0x100..0x17F ||
                    (ch.code in 0x2018..0x201E) || ch.code == 0x2013 ||
                    ch.code == 0x2026 || ch.code == 0x20AC
                if (!ok) return false
            }
            return true
        }
    }
}
