package com.dorlarex.inknotes.ink

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader

import java.util.Random
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Draws a [Stroke] with per-tool width, alpha, grain texture and softness.
 *
 * Pressure is read through a band: [PRESSURE_LOW]..[PRESSURE_HIGH] maps onto
 * 0..1. With pressure disabled, widths fall back to the nominal width and the
 * band sits at 0.5.
 */
class StrokeRenderer {

    private object Grain {
        private var fine: BitmapShader? = null
        private var coarse: BitmapShader? = null
        private var pastel: BitmapShader? = null
        private var streak: BitmapShader? = null

        /**
         * Builds a repeating alpha-only noise tile; [fill] returns the alpha for
         * (x, y). The fixed seed keeps every texture identical between runs.
         */
        private fun make(
            size: Int,
            seed: Long,
            fill: (Random, Int, Int) -> Int,
        ): BitmapShader {
            val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ALPHA_8)
            val rnd = Random(seed)
            val px = IntArray(size * size)
            for (y in 0 until size) for (x in 0 until size) {
                // The bitmap is ALPHA_8, so only the top byte of each ARGB int is kept. Shifting
                // the 0..255 value into that byte makes it the tile's alpha.
                px[y * size + x] = fill(rnd, x, y) shl 24
            }
            bitmap.setPixels(px, 0, size, 0, 0, size, size)
            return BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        }

        /**
         * Built on first use and then reused by every StrokeRenderer, because Grain is a single
         * object. Pixels are filled row by row from one seeded Random, so changing the size or the
         * fill order changes the whole texture.
         */
        fun fine(): BitmapShader = fine ?: make(64, 11) { r, _, _ ->
            // paper tooth: mostly solid, the rest faint speckle
            if (r.nextFloat() < 0.62f) 255 else (r.nextFloat() * 90).toInt()
        }.also { fine = it }

        fun coarse(): BitmapShader = coarse ?: make(96, 23) { r, x, y ->
            // 3px cells: dense in most of them, sparse in the rest
            val cell = ((x / 3) + (y / 3)) * 7919 % 13 < 8
            val dense = if (cell) 0.7f else 0.35f
            if (r.nextFloat() < dense) 255 else 0
        }.also { coarse = it }

        fun pastel(): BitmapShader = pastel ?: make(128, 37) { r, _, _ ->
            // chalk: dense core, lighter tooth, nothing in voids
            val t = r.nextFloat()
            when {
                t < 0.5f -> 255
                t < 0.7f -> 140
                else -> 0
            }
        }.also { pastel = it }

        fun streak(): BitmapShader = streak ?: make(128, 41) { r, x, y ->
            // bristle rows: each row is hashed on or off, with occasional breaks every 64px
            val hash = ((y * 2654435761L) ushr 8).toInt() and 0xff
            // Because of short-circuiting, the Random is only drawn from when the earlier tests
            // pass. Reordering these conditions shifts every later draw and changes the tile.
            if (hash < 175 && (x % 64 != 0 || !(r.nextFloat() < 0.3f)) && r.nextFloat() < 0.9f) 255 else 0
        }.also { streak = it }
    }

    private var dotShader: BitmapShader? = null
    var panelDots = false
    var panelOriginX = 0
    var panelOriginY = 0

    private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        color = Color.BLACK
    }
    private val seg = Path()
    private val mapped = FloatArray(2)
    private var dotPhaseX = -1
    private var dotPhaseY = -1

    /** 8x8 dither tile aligned to the panel origin; rebuilt only when the phase changes. */
    fun panelDotShader(): BitmapShader {
        // Masking with 7 keeps the phase in 0..7 for negative origins too. For example, 13 gives 5
        // and -3 gives 5.
        val phaseX = panelOriginX and 7
        val phaseY = panelOriginY and 7
        val cached = dotShader
        // The mask density is a constant, so the phase pair is the only cache key needed.
        if (cached != null && dotPhaseX == phaseX && dotPhaseY == phaseY) return cached
        val mask = LiveDither.mask(HIGHLIGHTER_DARKNESS)
        val px = IntArray(LiveDither.N * LiveDither.N) { if (mask[it]) Color.BLACK else 0 }
        val shader = BitmapShader(
            Bitmap.createBitmap(px, LiveDither.N, LiveDither.N, Bitmap.Config.ARGB_8888),
            Shader.TileMode.REPEAT, Shader.TileMode.REPEAT,
        )
        // Shifts the tile by the phase so the dot grid moves with the panel origin instead of
        // staying fixed to the canvas.
        shader.setLocalMatrix(Matrix().apply { setTranslate(-phaseX.toFloat(), -phaseY.toFloat()) })
        dotShader = shader
        dotPhaseX = phaseX
        dotPhaseY = phaseY
        return shader
    }

    private fun panelHighlighter(t: Tool) = panelDots && t == Tool.HIGHLIGHTER

    private fun map(m: Matrix?, x: Float, y: Float) {
        mapped[0] = x; mapped[1] = y; m?.mapPoints(mapped)
    }

    fun draw(canvas: Canvas, s: Stroke, transform: Matrix?, scale: Float = 1f) {
        // Nothing is drawn for an empty stroke. Returning here also keeps the averages below from
        // dividing by zero.
        if (s.pointCount == 0) return

        val panel = panelHighlighter(s.tool)
        val darkAlpha = if (panel) 255 else when (s.tool) {
            Tool.HIGHLIGHTER -> 90
            Tool.PENCIL -> 150
            Tool.PASTEL -> 235
            else -> 255
        }
        // The paint is shared across strokes. Alpha, antialiasing, shader and mask filter are all
        // set on every call so nothing leaks over from the previous stroke.
        paint.alpha = darkAlpha
        // panel dots stay crisp
        paint.isAntiAlias = !panel
        paint.shader = when {
            // panel highlighter: opaque dither dots instead of translucent ink
            panel -> panelDotShader()
            else -> when (s.tool) {
                Tool.PENCIL -> Grain.fine()
                Tool.PASTEL -> Grain.pastel()
                Tool.CHARCOAL -> Grain.coarse()
                Tool.OILS -> Grain.streak()
                else -> null
            }
        }
        paint.maskFilter = if (s.tool == Tool.SOFT) {
            // soften in screen px: feather grows with average stroke width
            var avg = 0f
            for (i in 0 until s.pointCount) avg += widthAt(s, i)
            avg /= s.pointCount
            // The radius has a floor of 0.5 so the blur always gets a positive radius. For
            // example, an average width of 10 at scale 1 gives 4.5.
            BlurMaskFilter((avg * scale * 0.45f).coerceAtLeast(0.5f), BlurMaskFilter.Blur.NORMAL)
        } else null

        if (s.pointCount == 1) {
            // single point: a round-capped dot
            map(transform, s.x(0), s.y(0))
            paint.strokeWidth = widthAt(s, 0) * scale
            // Only the opacity tool takes its alpha per point. The other tools keep the tool alpha
            // set above.
            if (s.tool == Tool.OPACITY) paint.alpha = opacityAt(s, 0)
            canvas.drawPoint(mapped[0], mapped[1], paint)
            return
        }

        map(transform, s.x(0), s.y(0))
        var ax = mapped[0]; var ay = mapped[1]
        if (isFlat(s.tool)) {
            // constant-width quadratic ribbon: one path, endpoints at midpoints,
            // control at the raw point, closed with a line to the last point.
            seg.rewind(); seg.moveTo(ax, ay)
            for (i in 1 until s.pointCount) {
                map(transform, s.x(i), s.y(i))
                val bx = mapped[0]; val by = mapped[1]
                val mx = (ax + bx) / 2f; val my = (ay + by) / 2f
                // The control is the previous raw point and the end is the midpoint. On the first
                // pass the control equals the start, so that piece is a straight line.
                seg.quadTo(ax, ay, mx, my)
                ax = bx; ay = by
            }
            // The curves stop at the last midpoint, so this line reaches the true last point.
            seg.lineTo(ax, ay)
            paint.strokeWidth = when (s.tool) {
                Tool.HIGHLIGHTER -> if (panel) {
                    // Uses the nominal width, not widthAt, so the dot ribbon comes out an odd
                    // number of pixels wide.
                    panelHighlighterWidth(s.width * scale)
                } else (widthAt(s, 0) * scale).coerceAtLeast(0.7f)
                // one width for the whole ribbon: the mean of the per-point widths
                Tool.SOFT, Tool.OPACITY -> {
                    var avg = 0f
                    for (i in 0 until s.pointCount) avg += widthAt(s, i)
                    avg /= s.pointCount
                    (avg * scale).coerceAtLeast(0.7f)
                }
                else -> (widthAt(s, 0) * scale).coerceAtLeast(0.7f)
            }
            // opacity ribbon: mean per-point alpha
            if (s.tool == Tool.OPACITY) paint.alpha = meanOpacity(s)
            canvas.drawPath(seg, paint)
            return
        }
        // varying width: one piece per point, midpoint to midpoint, previous raw point as control
        var px = ax; var py = ay
        for (i in 1 until s.pointCount) {
            map(transform, s.x(i), s.y(i))
            val bx = mapped[0]; val by = mapped[1]
            val mx = (px + bx) / 2f; val my = (py + by) / 2f
            // Each piece takes the mean width of its two end points, with a floor of 0.7. Widths 4
            // and 6 at scale 2 give 10.
            paint.strokeWidth = ((widthAt(s, i - 1) + widthAt(s, i)) / 2f * scale).coerceAtLeast(0.7f)
            // Runs from the previous midpoint (the first point on the first pass), with the
            // previous raw point as control.
            seg.rewind(); seg.moveTo(ax, ay); seg.quadTo(px, py, mx, my)
            canvas.drawPath(seg, paint)
            px = bx; py = by
            ax = mx; ay = my
        }
        // final piece: last midpoint -> true last point
        paint.strokeWidth = (widthAt(s, s.pointCount - 1) * scale).coerceAtLeast(0.7f)
        seg.rewind(); seg.moveTo(ax, ay); seg.lineTo(px, py)
        canvas.drawPath(seg, paint)
    }

    /** Draws a filled dot with the stroke's tool alpha, grain and softness. */
    fun drawDot(canvas: Canvas, s: Stroke, cx: Float, cy: Float, r: Float) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = Color.BLACK
            alpha = when (s.tool) {
                Tool.HIGHLIGHTER -> 90
                Tool.PENCIL -> 150
                Tool.OPACITY -> meanOpacity(s)
                Tool.PASTEL -> 235
                else -> 255
            }
            shader = when (s.tool) {
                Tool.PENCIL -> Grain.fine()
                Tool.PASTEL -> Grain.pastel()
                Tool.CHARCOAL -> Grain.coarse()
                Tool.OILS -> Grain.streak()
                else -> null
            }
            maskFilter = if (s.tool == Tool.SOFT)
                // The radius r is used as given, with no scale factor, and has the same 0.5 floor.
                BlurMaskFilter((r * 0.45f).coerceAtLeast(0.5f), BlurMaskFilter.Blur.NORMAL)
            else null
        }
        canvas.drawCircle(cx, cy, r, p)
    }

    companion object {
        /** Dot density of the panel highlighter tile. */
        const val HIGHLIGHTER_DARKNESS = 0.35294116f
        /** Highlighter width as a multiple of the stroke width. */
        const val HIGHLIGHTER_GAIN = 5.0f
        /** Pressure range mapped onto the 0..1 band. */
        const val PRESSURE_HIGH = 0.72f
        const val PRESSURE_LOW = 0.3f

        @JvmStatic
        var pressureEnabled = true

        /** Odd pixel width for the panel highlighter, from its preview nib radius. */
        fun panelHighlighterWidth(nibWidthPx: Float): Float =
            (2 * wetNib(Tool.HIGHLIGHTER, nibWidthPx).first + 1).toFloat()

        /**
         * Preview nib radius in px (1..12), and whether the tool's width varies
         * along the stroke (false for the constant-width tools).
         */
        fun wetNib(t: Tool, widthPx: Float): Pair<Int, Boolean> {
            val flat = when (t) {
                Tool.FINELINER -> widthPx
                Tool.PENCIL -> 0.9f * widthPx
                Tool.MARKER -> widthPx * 2.2f
                Tool.PASTEL -> widthPx * 2.6f
                Tool.SOFT -> 1.55f * widthPx
                Tool.OPACITY -> 1.2f * widthPx
                Tool.HIGHLIGHTER -> HIGHLIGHTER_GAIN * widthPx
                else -> -1f
            }
            // For example, a 3px MARKER gives 6.6 / 2 = 3.3, which rounds to 3.
            if (flat >= 0f) return (flat / 2f).roundToInt().coerceIn(1, 12) to false
            val wet = when (t) {
                Tool.FOUNTAIN -> 2.5f
                Tool.BRUSH -> 3.35f
                Tool.INKING -> 2.2f
                Tool.CARTOONIST -> 2.55f
                Tool.CHARCOAL -> 2.08f
                Tool.OILS -> 2.6f
                Tool.CALLIGRAPHY -> 2.9f
                else -> 1.5f
            }
            // For example, a 4px BRUSH gives 4 × 3.35 / 1.42 ≈ 9.44, which rounds to 9.
            return (widthPx * wet / 1.42f).roundToInt().coerceIn(1, 12) to true
        }

        fun dryDiffers(t: Tool): Boolean =
            t != Tool.PEN && t != Tool.FINELINER && t != Tool.MARKER && t != Tool.HIGHLIGHTER

        /** Preview alpha range (low, high) per tool. */
        fun wetTone(t: Tool): Pair<Int, Int> = when (t) {
            Tool.PASTEL -> 143 to 143
            Tool.OPACITY -> if (pressureEnabled) 70 to 255 else 162 to 162
            Tool.HIGHLIGHTER -> 90 to 90
            Tool.CHARCOAL -> 145 to 145
            Tool.OILS -> 153 to 153
            else -> 255 to 255
        }

        /** How far ink of [width] can reach from the stroke's centre line. */
        fun reach(t: Tool, width: Float): Float {
            // There is no else branch, so every Tool must be listed here. A new tool will not
            // compile until it is added.
            val gain = when (t) {
                Tool.FINELINER -> 1.0f
                Tool.PENCIL -> 0.9f
                Tool.MARKER -> 2.2f
                Tool.SOFT -> 2.5f
                Tool.INKING -> 2.55f
                Tool.PASTEL, Tool.OILS -> 2.6f
                Tool.OPACITY -> 1.2f
                Tool.HIGHLIGHTER -> HIGHLIGHTER_GAIN
                Tool.FOUNTAIN -> 2.5f
                Tool.BRUSH -> 3.35f
                Tool.CARTOONIST -> 2.55f
                Tool.CHARCOAL -> 2.6f
                Tool.CALLIGRAPHY -> 2.875f
                Tool.PEN -> 1.5f
            }
            val nib = width * gain
            val half = nib / 2f
            return when (t) {
                // soft edge: blur sigma for a 0.45 x width radius, out to three sigmas
                Tool.SOFT -> half + (nib * 0.45f * 0.57735f + 0.5f) * 3f
                Tool.HIGHLIGHTER -> half + 1.5f
                else -> half
            }
        }

        fun isFlat(t: Tool) = t == Tool.HIGHLIGHTER || t == Tool.FINELINER || t == Tool.PENCIL ||
            t == Tool.MARKER || t == Tool.PASTEL || t == Tool.SOFT || t == Tool.OPACITY

        /**
         * A pressure of 0.51 maps to (0.51 - 0.3) / 0.42 = 0.5. Values outside the band clamp to 0
         * or 1.
         */
        private fun band(s: Stroke, i: Int): Float =
            if (!pressureEnabled) 0.5f
            else ((s.pressure(i) - PRESSURE_LOW) / (PRESSURE_HIGH - PRESSURE_LOW)).coerceIn(0f, 1f)

        /** Per-point alpha for an opacity stroke: 70..255 across the pressure band. */
        fun opacityAt(s: Stroke, i: Int): Int = (70 + band(s, i) * 185f).toInt()

        /**
         * The opacity ribbon's alpha: the mean per-point alpha. This is an integer mean, so it
         * truncates. Alphas of 255 and 70 give 162. A stroke with no points gives 0.
         */
        fun meanOpacity(s: Stroke): Int =
            (0 until s.pointCount).sumOf { opacityAt(s, it) } / s.pointCount.coerceAtLeast(1)

        /**
         * Per-point width: constant for the flat tools, direction-driven for
         * calligraphy, and pressure-shaped for the rest (brush and fountain
         * also thin out with speed).
         */
        fun widthAt(s: Stroke, i: Int): Float = when (s.tool) {
            Tool.FINELINER -> s.width
            Tool.PENCIL -> s.width * 0.9f
            Tool.MARKER -> s.width * 2.2f
            Tool.PASTEL -> s.width * 2.6f
            Tool.OPACITY -> s.width * 1.2f
            Tool.HIGHLIGHTER -> s.width * HIGHLIGHTER_GAIN
            else -> if (s.tool == Tool.CALLIGRAPHY) calligraphyWidth(s, i)
            else if (!pressureEnabled) s.width else {
                val p = ((s.pressure(i) - PRESSURE_LOW) / (PRESSURE_HIGH - PRESSURE_LOW)).coerceIn(0f, 1f)
                val shaped = when (s.tool) {
                    Tool.OILS -> 0.9f + p * 1.3f
                    Tool.SOFT -> 0.4f + p * 2.1f
                    Tool.BRUSH -> (0.15f + p * p * 3.2f) * speedFactor(s, i)
                    Tool.FOUNTAIN -> (0.5f + p * 1.7f) * speedFactor(s, i)
                    Tool.INKING -> 0.35f + p * p * 2.2f
                    Tool.CARTOONIST -> (0.7f + p * 0.6f) * 1.6f
                    Tool.CHARCOAL -> (0.8f + p * 0.5f) * 2.0f
                    else -> 0.75f + p * 0.75f
                }
                // The multiplier is clamped to 0.12..3.5. For example, BRUSH at p = 0 gives 0.15
                // before the speed factor.
                s.width * shaped.coerceIn(0.12f, 3.5f)
            }
        }

        /** 1 when slow, down to 0.45 for fast segments (speed in px per ms). */
        private fun speedFactor(s: Stroke, i: Int): Float {
            if (i == 0) return 1f
            // Time is floored at 1ms so repeated timestamps never divide by zero.
            val dt = (s.timeMs(i) - s.timeMs(i - 1)).coerceAtLeast(1f)
            val dx = s.x(i) - s.x(i - 1)
            val dy = s.y(i) - s.y(i - 1)
            // Speeds up to 0.5 px/ms give 1 and speeds of 3 or more give 0.45. At 1.75 the factor
            // is 1 - 0.5 × 0.55 = 0.725.
            return 1f - ((sqrt(dx * dx + dy * dy) / dt - 0.5f) / 2.5f).coerceIn(0f, 1f) * 0.55f
        }

        /** Broad 45-degree nib: width follows the local direction across the nib edge. */
        private fun calligraphyWidth(s: Stroke, i: Int): Float {
            val last = s.pointCount - 1
            // The end points use a one-sided difference toward their only neighbour.
            val a = if (i > 0) i - 1 else i
            val b = if (i < last) i + 1 else i
            val dx = s.x(b) - s.x(a)
            val dy = s.y(b) - s.y(a)
            val len = sqrt(dx * dx + dy * dy)
            // When the neighbours coincide there is no direction, so a fixed 1.2 × width is used.
            if (len < 0.001f) return s.width * 1.2f
            // The value is 0 when moving along the dx = dy diagonal and 1 across it. A horizontal
            // move gives 0.7071, so the direction factor is about 1.86.
            val across = abs(dx * 0.7071f - dy * 0.7071f) / len
            val p = if (pressureEnabled) {
                ((s.pressure(i) - PRESSURE_LOW) / (PRESSURE_HIGH - PRESSURE_LOW)).coerceIn(0f, 1f)
            } else 0.5f
            // The direction factor spans 0.3..2.5 and the pressure factor spans 0.85..1.15, which
            // is exactly 1 at p = 0.5.
            return s.width * (across * 2.2f + 0.3f) * (p * 0.3f + 0.85f)
        }
    }
}
