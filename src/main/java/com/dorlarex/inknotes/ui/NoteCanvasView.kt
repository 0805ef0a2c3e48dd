/*
 * Renders a note page into an off-screen bitmap and turns pen, finger and eraser input into
 * strokes, erasures, lasso selections and text taps, while keeping an e-paper panel in step
 * through DeviceBackend. A viewport matrix (scale by zoom, then translate by the pan) maps
 * document coordinates to view pixels, and its inverse maps touches back; rendering, hit tests and
 * dirty rectangles all go through it. onTouchEvent routes each event to the pinch/pan handler, the
 * lasso or text handler, or the stroke path startStroke → addSample → finishStroke. Edits mark the
 * page bitmap stale so onDraw re-renders it, and changed regions go to the panel through toScreen.
 * republishSurface claims a panel writing surface carrying the current nib, or releases it when
 * writing is not possible.
 */
package com.dorlarex.inknotes.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrixColorFilter
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.Log
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.WindowManager

import com.dorlarex.inknotes.data.Page
import com.dorlarex.inknotes.data.Template
import com.dorlarex.inknotes.epd.DeviceBackend
import com.dorlarex.inknotes.epd.Metrics
import com.dorlarex.inknotes.epd.UpdateQuality
import com.dorlarex.inknotes.ink.Selection
import com.dorlarex.inknotes.ink.Stroke
import com.dorlarex.inknotes.ink.StrokeBuilder
import com.dorlarex.inknotes.ink.StrokeRenderer
import com.dorlarex.inknotes.ink.TextBox
import com.dorlarex.inknotes.ink.TextRenderer
import com.dorlarex.inknotes.ink.Tool

import kotlin.math.abs
import kotlin.math.hypot

class NoteCanvasView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /**
     * WRITE draws strokes unless an eraser is in use, ERASE removes whole items, LASSO selects and
     * drags items, and TEXT reports taps through onTextTap.
     */
    enum class Mode { WRITE, ERASE, LASSO, TEXT }

    /**
     * Turning pinch off while zoomed or panned snaps the view back to the fitted page, because
     * only fingerGesture could otherwise change the zoom again.
     */
    var pinchEnabled: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            // At the fitted view there is nothing to undo, so the repaint and panel clean are
            // skipped.
            if (!value && !atFit()) {
                fitPage()
                pageBitmapDirty = true
                invalidate()
                // The view moved, so settleView republishes the nib and cleans the panel.
                gestureMoved = true
                settleView()
            }
        }

    /**
     * When true, fingers draw strokes (subject to the stylus lockout in accepts) and a single
     * finger no longer starts a pan.
     */
    var fingerDraws: Boolean = false

    /**
     * Must be assigned before panel work can happen; fast() and channelOpen() check isInitialized,
     * so until then all panel requests are skipped.
     */
    lateinit var backend: DeviceBackend

    /**
     * A new page is fitted to the view, with the nib republished for that zoom, and forces a full
     * re-render; its first stroke is recorded in Metrics.firstStroke.
     */
    var page: Page? = null
        set(value) {
            field = value
            // fitPage needs a laid-out width; before layout it returns early, and onSizeChanged
            // fits the page later.
            fitPage(); republishSurface()
            pageBitmapDirty = true
            firstStrokeOnPage = true
            invalidate()
        }
    var tool: Tool = Tool.PEN
        set(value) {
            if (field == value) return
            field = value
            // The nib published to the panel depends on the tool, so a change has to be
            // republished.
            republishSurface()
        }
    /**
     * Width in document units; the nib and live ink use penWidth * zoom view pixels.
     */
    var penWidth: Float = 3f
        set(value) {
            if (field == value) return
            field = value
            republishSurface()
        }
    /**
     * Radius in view pixels; eraseAt divides it by zoom, so the eraser covers the same screen area
     * at any zoom.
     */
    var eraserRadius: Float = 14f

    var mode: Mode = Mode.WRITE
        set(value) {
            if (field == value) return
            field = value
            // Leaving LASSO drops the selection, reports a count of 0, and refreshes the whole
            // view on the panel so the selection box and handles disappear.
            if (value != Mode.LASSO && !selection.isEmpty) {
                selection.clear()
                onSelectionChanged?.invoke(0)
                invalidate()
                if (channelOpen() && !inkSuspended) {
                    backend.requestUpdate(toScreen(Rect(0, 0, width, height)), UpdateQuality.TEXT)
                }
            }
            // Only WRITE mode may hold the writing surface, so every mode change republishes or
            // releases it.
            republishSurface()
            invalidate()
        }

    @Volatile var lastDownAt: Long = 0
    val selection = Selection()

    /**
     * Receives the number of selected items, and 0 whenever the selection is cleared.
     */
    var onSelectionChanged: ((Int) -> Unit)? = null
    var onPageChanged: (() -> Unit)? = null
    /**
     * Receives the id of the tapped text box, or null for a tap on empty page, plus the tap point
     * in document coordinates.
     */
    var onTextTap: ((editingId: Long?, docX: Float, docY: Float) -> Unit)? = null

    private val renderer = StrokeRenderer()
    private val builder = StrokeBuilder()

    /**
     * Colour matrix that replaces each of R, G and B with 255 minus itself and keeps alpha,
     * inverting the image; used for the dark-mode layer and for panel pictures.
     */
    private val invertFilter = ColorMatrixColorFilter(
        floatArrayOf(-1f, 0f, 0f, 0f, 255f, 0f, -1f, 0f, 0f, 255f, 0f, 0f, -1f, 0f, 255f, 0f, 0f, 0f, 1f, 0f))

    /**
     * The page bitmap is re-rendered whenever this flag is set or the page revision differs from
     * pageRevisionDrawn.
     */
    private var pageBitmapDirty = true
    private var pageRevisionDrawn = -1
    /**
     * Maps document coordinates to view pixels; inverse maps view pixels back to the document and
     * is rebuilt together with it.
     */
    private val viewport = Matrix()
    private val inverse = Matrix()
    private var zoom = 1f

    private var drawing = false
    /**
     * True when the current stroke's wet ink is drawn by this view into the page bitmap instead of
     * by the panel; fixed at stroke start.
     */
    private var wetSelfDrawn = false
    private var erasingStroke = false
    /**
     * Pointer id that owns the current stroke, or -1 when no stroke is in progress.
     */
    private var activePointerId = -1
    private val tmp = FloatArray(2)

    private val bg = Paint().apply { color = Color.WHITE }
    private val rule = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(70, 0, 0, 0); style = Paint.Style.STROKE; strokeWidth = 1f
    }
    private val livePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK; style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    /**
     * Not anti-aliased, and given the renderer's panel dot shader in drawLiveTail, so live
     * highlighter ink uses the panel dot pattern.
     */
    private val hiLivePaint = Paint().apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
        isAntiAlias = false
    }

    init {
        setBackgroundColor(Color.WHITE)

        // In dark mode the view draws through a hardware layer with the inversion filter, so the
        // page is rendered as usual and inverted on display.
        if (Design.dark) {
            val p = Paint().apply { colorFilter = invertFilter }
            setLayerType(LAYER_TYPE_HARDWARE, p)
        }
        isFocusable = true
        isHapticFeedbackEnabled = false
    }

    /**
     * While true the writing surface stays released and several panel refreshes are skipped;
     * changed only by setFastPathEnabled.
     */
    private var inkSuspended = false

    /**
     * Starts at -1 so the first republish always sees a new phase and re-renders the page.
     */
    private var lastDotPhase = -1

    /**
     * The text box with this id is left out of page renders, so changing it forces a re-render.
     */
    var editingId: Long? = null
        set(value) {
            if (field == value) return
            field = value
            redrawPage()
        }

    /**
     * Returns early when already in the requested state; enabling with clean=true also asks for a
     * full CLEAN refresh, subject to the 800 ms throttle in requestFullUpdate.
     */
    fun setFastPathEnabled(enabled: Boolean, clean: Boolean = true) {
        if (inkSuspended == !enabled) return
        inkSuspended = !enabled
        republishSurface()
        if (enabled && clean) requestFullUpdate(UpdateQuality.CLEAN)
    }

    /**
     * Pan offsets in view pixels: the position of the view's top-left corner on the zoomed page,
     * kept in range by clampPan.
     */
    private var panX = 0f
    private var panY = 0f

    private var strokeIsFinger = false
    /**
     * The view draws wet ink itself when the panel fast path is not confirmed, and always for
     * finger strokes.
     */
    private fun selfDraws(): Boolean = !fast() || strokeIsFinger

    private var pinching = false
    private var panning = false
    private var panPointer = -1
    private var panLastX = 0f
    private var panLastY = 0f
    private var pinchStartDist = 0f
    private var pinchStartZoom = 1f
    private var pinchDocX = 0f
    private var pinchDocY = 0f
    /**
     * The zoom factor is the finger-distance ratio raised to this power: spreading the fingers to
     * 4 times their distance gives 2 times the zoom.
     */
    private val ZOOM_DAMPING = 0.5f

    /**
     * The page moves 0.55 pixels per pixel of finger travel, so a 100 px drag pans 55 px.
     */
    private val PAN_GAIN = 0.55f
    private var gestureFrameAt = 0L
    /**
     * During pinch and pan the full view is refreshed on the panel at most once per 350 ms.
     */
    private val GESTURE_FRAME_MS = 350L

    /**
     * Stylus and eraser hover events also refresh lastStylusAt, so the finger lockout in accepts
     * begins while the pen hovers.
     */
    override fun onGenericMotionEvent(e: MotionEvent): Boolean {
        if (e.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS ||
            e.getToolType(0) == MotionEvent.TOOL_TYPE_ERASER) {
            lastStylusAt = e.eventTime
        }
        return super.onGenericMotionEvent(e)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (e.actionMasked == MotionEvent.ACTION_DOWN) lastDownAt = System.currentTimeMillis()
        // Keeps parent views from intercepting the rest of this gesture.
        parent?.requestDisallowInterceptTouchEvent(true)
        // Any touch removes the highlight set by highlight().
        clearHighlight()
        if (page == null) return false
        // Events the gesture handler consumes never reach the lasso, text or stroke paths.
        if (pinchEnabled && fingerGesture(e)) return true

        if (mode == Mode.LASSO) return lassoTouch(e)
        if (mode == Mode.TEXT) return textTouch(e)

        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val idx = e.actionIndex
                // A new pointer during a finger stroke drops that stroke; a second finger is then
                // consumed here, while a stylus may go on to start its own stroke.
                if (drawing && strokeIsFinger) {
                    abandonStroke()
                    if (e.getToolType(idx) == MotionEvent.TOOL_TYPE_FINGER) return true
                }
                // Rejected pointers are still consumed, and while a stroke is in progress every
                // other pointer is ignored.
                if (!accepts(e, idx)) return true
                if (drawing) return true

                activePointerId = e.getPointerId(idx)
                startStroke(e, idx)
            }
            MotionEvent.ACTION_MOVE -> {
                if (!drawing) return true
                // Only the pointer that began the stroke feeds it; if that pointer is missing from
                // this event the move is skipped.
                val idx = e.findPointerIndex(activePointerId)
                if (idx < 0) return true
                // Historical samples come first so the builder receives points in time order.
                addHistorical(e, idx)
                addSample(e.getX(idx), e.getY(idx), e.getPressure(idx), e.eventTime)
                if (wetSelfDrawn) drawLiveTail()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                val idx = e.actionIndex
                // Only lifting the stroke's own pointer finishes it; other pointers lifting are
                // ignored.
                if (drawing && e.getPointerId(idx) == activePointerId) {
                    addHistorical(e, idx)
                    addSample(e.getX(idx), e.getY(idx), e.getPressure(idx), e.eventTime)
                    finishStroke()
                }
            }
            MotionEvent.ACTION_CANCEL -> abandonStroke()
        }
        return true
    }

    private var lastStylusAt = 0L

    /**
     * Stylus and eraser are always accepted and restart the lockout. A finger needs fingerDraws
     * and either no stylus seen yet or more than 1000 ms since the last stylus event: stylus at
     * 5000 ms, finger at 5800 ms is rejected, at 6100 ms accepted. Other tool types are accepted.
     */
    private fun accepts(e: MotionEvent, idx: Int): Boolean = when (e.getToolType(idx)) {
        MotionEvent.TOOL_TYPE_STYLUS, MotionEvent.TOOL_TYPE_ERASER -> { lastStylusAt = e.eventTime; true }
        MotionEvent.TOOL_TYPE_FINGER -> fingerDraws && (lastStylusAt == 0L || e.eventTime - lastStylusAt > FINGER_LOCKOUT_MS)
        else -> true
    }

    /**
     * fast() means the backend has confirmed its fast ink path; channelOpen() means panel updates
     * can be sent. Both are false before backend is assigned.
     */
    private fun fast(): Boolean = ::backend.isInitialized && backend.fastPathConfirmed
    private fun channelOpen(): Boolean = ::backend.isInitialized && backend.fastPathAvailable

    private var textDownX = 0f; private var textDownY = 0f; private var textDownAt = 0L

    /**
     * A tap is an up within 12 px of the down and within 600 ms of it; anything longer or farther
     * is ignored. The hit is the last text box whose bounds contain the point, which is the one
     * drawn on top because texts render in list order.
     */
    private fun textTouch(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> { textDownX = e.x; textDownY = e.y; textDownAt = e.eventTime }
            MotionEvent.ACTION_UP -> {
                if (hypot((e.x - textDownX).toDouble(), (e.y - textDownY).toDouble()) > TAP_SLOP_PX ||
                    e.eventTime - textDownAt > 600) return true
                val d = toDoc(e.x, e.y)
                val hit = page?.texts?.lastOrNull { it.bounds().contains(d[0], d[1]) }
                onTextTap?.invoke(hit?.id, d[0], d[1])
            }
        }
        return true
    }

    /**
     * An existing id is updated in place; otherwise blank text adds nothing, and non-blank text
     * becomes a new box whose id comes from newStrokeId (an unknown id also gets a fresh one). The
     * panel gets a TEXT update over the old and new bounds together, so a shrunk box leaves no
     * stale ink.
     */
    fun commitText(id: Long?, docX: Float, docY: Float, width: Float, text: String, size: Float = TextBox.DEFAULT_SIZE, font: Int = 0, bold: Boolean = false) {
        val p = page ?: return
        val oldR = if (id != null) p.text(id)?.bounds() else null
        val newId = when {
            id != null && p.text(id) != null -> { p.updateText(id, text, size, font, bold); id }
            text.isBlank() -> return
            else -> p.newStrokeId().also { p.addText(TextBox(it, docX, docY, width, text, size, font, bold)) }
        }
        val newR = p.text(newId)?.bounds()
        // Starts from the old bounds (or empty) and unions in the new bounds, or takes them
        // outright when empty, since union with an empty rect would keep the origin.
        val dirty = RectF(oldR?.let { RectF(it) } ?: RectF()).apply { newR?.let { if (isEmpty) set(it) else union(it) } }
        redrawPage()
        if (!dirty.isEmpty && channelOpen()) backend.requestUpdate(toScreen(viewRectOf(dirty)), UpdateQuality.TEXT)
        onPageChanged?.invoke()
    }

    /**
     * Both overloads map a copy, so the caller's rect and values are left unchanged.
     */
    fun docToView(r: RectF): RectF = RectF(r).apply { viewport.mapRect(this) }
    fun docToView(x: Float, y: Float): FloatArray = floatArrayOf(x, y).also { viewport.mapPoints(it) }

    fun getViewScale(): Float = zoom
    fun getPageScrollY(): Float = panY
    /**
     * Negative values become 0, and an unchanged value returns before any re-render or panel
     * refresh.
     */
    fun setScrollY(v: Float) {
        val y = v.coerceAtLeast(0f)
        if (y == panY) return
        panY = y; rebuildViewport(); redrawPage()
        if (channelOpen()) backend.requestUpdate(toScreen(Rect(0, 0, width, height)), UpdateQuality.TEXT)
    }

    /**
     * Width from docX to the page's right edge minus a 40-unit margin, at least MIN_WIDTH: on a
     * 1000-wide page, docX 700 gives 260.
     */
    fun textWidthFrom(docX: Float): Float {
        val pw = page?.width ?: Page.DEFAULT_W
        return (pw - docX - 40f).coerceAtLeast(TextBox.MIN_WIDTH)
    }

    /**
     * Zoom at which the page width fills the view width, or 1 without a page: a 1200 px view and
     * 1600-unit page give 0.75.
     */
    private fun fitZoom(): Float = page?.let { width.toFloat() / it.width } ?: 1f

    /**
     * The 0.001 tolerance absorbs float rounding in the zoom comparison.
     */
    private fun atFit(): Boolean = abs(zoom - fitZoom()) < 0.001f && panX == 0f && panY == 0f

    /**
     * Pan may reach the zoomed page size minus the view size, never below 0: page height 2000 at
     * zoom 0.75 is 1500 px, so in a 1000 px view panY stays in 0..500.
     */
    private fun clampPan() {
        val p = page ?: return
        val maxX = (p.width * zoom - width).coerceAtLeast(0f)
        val maxY = (p.height * zoom - height).coerceAtLeast(0f)
        panX = panX.coerceIn(0f, maxX); panY = panY.coerceIn(0f, maxY)
    }

    /**
     * Throttles the full-view TEXT refresh sent while a pinch or pan is moving.
     */
    private fun gestureFrame() {
        val now = System.currentTimeMillis()
        if (now - gestureFrameAt < GESTURE_FRAME_MS) return
        gestureFrameAt = now
        if (channelOpen()) backend.requestUpdate(toScreen(Rect(0, 0, width, height)), UpdateQuality.TEXT)
    }

    /**
     * Does nothing without a page or before layout; otherwise restores the fitted zoom with no
     * pan.
     */
    private fun fitPage() {
        val p = page ?: return
        if (width <= 0) return
        zoom = width.toFloat() / p.width
        panX = 0f; panY = 0f
        rebuildViewport()
    }

    /**
     * Scale first, then translate, so view = doc * zoom - pan; a non-invertible matrix leaves
     * inverse as identity.
     */
    private fun rebuildViewport() {
        viewport.reset(); viewport.postScale(zoom, zoom); viewport.postTranslate(-panX, -panY)
        if (!viewport.invert(inverse)) inverse.reset()
    }

    /**
     * Returns the shared tmp array, so the next call overwrites it; callers read both values
     * before calling again.
     */
    private fun toDoc(vx: Float, vy: Float): FloatArray {
        tmp[0] = vx; tmp[1] = vy; inverse.mapPoints(tmp); return tmp
    }

    /**
     * Set only when a pinch or pan really changed the view, so settleView does its work only after
     * real movement.
     */
    private var gestureMoved = false

    private fun fingerCount(e: MotionEvent): Int {
        var c = 0
        for (i in 0 until e.pointerCount) if (e.getToolType(i) == MotionEvent.TOOL_TYPE_FINGER) c++
        return c
    }

    /**
     * Takes the first two finger pointers in index order and ignores stylus pointers; null with
     * fewer than two fingers.
     */
    private fun twoFingers(e: MotionEvent): FloatArray? {
        val idx = (0 until e.pointerCount).filter { e.getToolType(it) == MotionEvent.TOOL_TYPE_FINGER }
        if (idx.size < 2) return null
        return floatArrayOf(e.getX(idx[0]), e.getY(idx[0]), e.getX(idx[1]), e.getY(idx[1]))
    }

    /**
     * After a pinch or pan, republishes the nib for the new zoom and position and asks for a CLEAN
     * full refresh.
     */
    private fun settleView() {
        if (!gestureMoved) return
        gestureMoved = false
        republishSurface()
        requestFullUpdate(UpdateQuality.CLEAN)
    }

    /**
     * Returns true when the event belongs to a pan or pinch. With fingerDraws off, a single finger
     * down starts a pan at once, and a second finger turns it into a pinch.
     */
    private fun fingerGesture(e: MotionEvent): Boolean {
        if (page == null) return false
        val fingers = fingerCount(e)
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                if (e.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER && !fingerDraws) {
                    panning = true; panPointer = e.getPointerId(0)
                    panLastX = e.x; panLastY = e.y
                    return true
                }
                return false
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                // Fewer than two fingers (for example a stylus as second pointer) is consumed only
                // if a gesture is already running.
                if (fingers < 2) return pinching || panning
                if (drawing && strokeIsFinger) abandonStroke()
                // An ongoing stylus stroke is never interrupted by a pinch.
                if (drawing) return false   // a stylus stroke is still in progress
                val tf = twoFingers(e) ?: return false
                pinching = true; panning = false
                val (x1, y1, x2, y2) = tf.toList()
                // The distance is floored at 1 so the ratio on move never divides by zero.
                pinchStartDist = hypot((x2 - x1).toDouble(), (y2 - y1).toDouble()).toFloat().coerceAtLeast(1f)
                pinchStartZoom = zoom
                // Document point under the finger midpoint, from doc = (view + pan) / zoom; the
                // move step keeps this point under the midpoint.
                pinchDocX = ((x1 + x2) / 2f + panX) / zoom
                pinchDocY = ((y1 + y2) / 2f + panY) / zoom
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (pinching) {
                    val tf = twoFingers(e) ?: return true
                    val (x1, y1, x2, y2) = tf.toList()
                    val dist = hypot((x2 - x1).toDouble(), (y2 - y1).toDouble()).toFloat().coerceAtLeast(1f)
                    val fit = fitZoom(); val prevZ = zoom; val pX = panX; val pY = panY
                    // Example: fit 0.75, start zoom 0.75, finger distance doubled: factor is √2 ≈
                    // 1.414 and zoom becomes about 1.06; the result is held between fit and 4 ×
                    // fit.
                    val factor = Math.pow((dist / pinchStartDist).toDouble(), ZOOM_DAMPING.toDouble()).toFloat()
                    zoom = (pinchStartZoom * factor).coerceIn(fit, fit * 4f)
                    // Solves midpoint = doc * zoom - pan for pan, which anchors the pinch point.
                    panX = pinchDocX * zoom - (x1 + x2) / 2f
                    panY = pinchDocY * zoom - (y1 + y2) / 2f
                    clampPan()
                    // Unchanged zoom and pan, as when clamped at a limit, cause no redraw or panel
                    // traffic.
                    if (zoom != prevZ || panX != pX || panY != pY) {
                        gestureMoved = true; rebuildViewport(); redrawPage(); gestureFrame()
                    }
                    return true
                }
                if (panning) {
                    val idx = e.findPointerIndex(panPointer)
                    if (idx < 0) return true
                    val pX = panX; val pY = panY
                    panX -= (e.getX(idx) - panLastX) * PAN_GAIN
                    panY -= (e.getY(idx) - panLastY) * PAN_GAIN
                    panLastX = e.getX(idx); panLastY = e.getY(idx)
                    clampPan()
                    if (panX != pX || panY != pY) {
                        gestureMoved = true; rebuildViewport(); redrawPage(); gestureFrame()
                    }
                    return true
                }
            }
            MotionEvent.ACTION_POINTER_UP -> {
                if (pinching) {
                    // In POINTER_UP pointerCount still includes the lifting pointer, so fingers -
                    // 1 is what remains; the pinch ends below two fingers and the remaining finger
                    // does not start panning.
                    if (fingers - 1 < 2) { pinching = false; settleView() }
                    return true
                }
                if (panning && e.getPointerId(e.actionIndex) == panPointer) {
                    panning = false; panPointer = -1
                    settleView()
                }
                // While panning, a lifted pointer other than the pan pointer is still consumed.
                return panning
            }
            // When no gesture is active these branches fall through to the final return, which is
            // then false.
            MotionEvent.ACTION_UP -> if (pinching || panning) {
                pinching = false; panning = false; panPointer = -1
                settleView()
                return true
            }
            MotionEvent.ACTION_CANCEL -> if (pinching || panning) {
                pinching = false; panning = false; panPointer = -1
                settleView()
                return true
            }
        }
        return pinching || panning
    }

    /**
     * A down on a selection grip starts dragging the selection; a down elsewhere clears the
     * selection and starts a new lasso. Moves push the union of before and after areas to the
     * panel, and the up either applies the drag to the page or turns the lasso into a selection.
     */
    private fun lassoTouch(e: MotionEvent): Boolean {
        val p = page ?: return true
        val d = toDoc(e.x, e.y)
        val dx = d[0]; val dy = d[1]
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // The 34 px grip reach is turned into document units so it stays the same on
                // screen at every zoom.
                val grip = selection.gripAt(dx, dy, HANDLE_REACH_PX / zoom)
                if (grip != Selection.Grip.NONE) {
                    selection.beginDrag(grip, dx, dy)
                    beginDragLayer()
                } else {
                    // Keeps the old selection area, with its 19 px margin, until the lasso ends so
                    // the panel can clear its box and handles then.
                    if (!selection.isEmpty) lassoClear.set(viewRectOf(selection.displayBounds()).apply { inset(-19, -19) })
                    else lassoClear.setEmpty()
                    selection.clear()
                    onSelectionChanged?.invoke(0)
                    selection.beginLasso(dx, dy)
                    // A 12 px square at the touch point, plus any old selection area, is refreshed
                    // FAST so the lasso start shows at once.
                    if (channelOpen()) {
                        val r = 12f
                        val area = Rect((e.x - r).toInt(), (e.y - r).toInt(), (e.x + r).toInt(), (e.y + r).toInt())
                        if (!lassoClear.isEmpty) area.union(lassoClear)
                        backend.requestUpdate(toScreen(area), UpdateQuality.FAST)
                    }
                }
                invalidate()
            }
            MotionEvent.ACTION_MOVE -> {
                // The area is taken before the change so the union covers both old and new
                // positions.
                var dirty = if (selection.dragging) viewRectOf(selection.displayBounds()).apply { inset(-19,-19) } else lassoTail()
                if (selection.dragging) selection.dragTo(dx, dy) else selection.extendLasso(dx, dy)
                invalidate()
                if (channelOpen()) {
                    val after = if (selection.dragging) viewRectOf(selection.displayBounds()).apply { inset(-19,-19) } else lassoTail()
                    dirty.union(after)
                    if (!dirty.isEmpty) backend.requestUpdate(toScreen(dirty), UpdateQuality.FAST)
                }
            }
            MotionEvent.ACTION_UP -> {
                if (selection.dragging) {
                    val dirty = viewRectOf(selection.displayBounds()).apply { inset(-19,-19) }
                    // The matrix returned by endDrag is applied to the selected ids; when it is
                    // null the page is left untouched.
                    selection.endDrag()?.let { m ->
                        p.transform(selection.ids, m)
                        redrawPage()
                        dirty.union(viewRectOf(selection.displayBounds()).apply { inset(-19,-19) })
                        if (channelOpen()) backend.requestUpdate(toScreen(dirty), UpdateQuality.TEXT)
                        onPageChanged?.invoke()
                    }
                    // Runs whether or not the drag changed anything, so the drag bitmap is always
                    // freed and the page re-rendered with the selected items.
                    endDragLayer()
                } else {
                    val dirty = viewRectOf(selection.lassoBounds()).apply { inset(-19,-19) }
                    // endLasso returns how many strokes and text boxes the lasso selected.
                    val n = selection.endLasso(p.strokes, p.texts)
                    selection.clearLasso()
                    onSelectionChanged?.invoke(n)
                    if (n > 0) dirty.union(viewRectOf(selection.displayBounds()).apply { inset(-19,-19) })
                    if (!lassoClear.isEmpty) { dirty.union(lassoClear); lassoClear.setEmpty() }
                    // SCRUB with a picture of the page plus the selection overlay, so the panel
                    // shows the new box and handles.
                    if (channelOpen() && !dirty.isEmpty) backend.requestUpdate(toScreen(dirty), UpdateQuality.SCRUB,
                        selectionPicture(dirty))
                    // Mode is LASSO here, so this call never claims the writing surface.
                    republishSurface()
                }
                invalidate()
            }
            MotionEvent.ACTION_CANCEL -> {
                // Cancel undoes a drag and drops the lasso path, but keeps any existing selection.
                if (selection.dragging) { selection.cancelDrag(); endDragLayer() }
                selection.clearLasso(); invalidate()
            }
        }
        return true
    }

    /**
     * View rect of the newest lasso segment with a 6 px margin, or an empty Rect when there is
     * none.
     */
    private fun lassoTail(): Rect {
        val seg = selection.lassoTailBounds() ?: return Rect()
        val r = viewRectOf(seg); r.inset(-6, -6); return r
    }
    private val lassoClear = Rect()
    /**
     * Union of the view areas drawn by drawLiveTail during the current stroke; emptied when each
     * stroke starts.
     */
    private val tailBox = Rect()

    /**
     * Only strokes are returned; selected text boxes are left out.
     */
    fun selectedStrokes(): List<Stroke> {
        val p = page ?: return emptyList()
        return p.strokes.filter { it.id in selection.ids }
    }

    fun deleteSelection() {
        val p = page ?: return
        if (selection.isEmpty) return
        // The area is padded by 14 dp and clamped to the view.
        val dp = Design.dp(context, 14f)
        val dirty = viewRectOf(selection.displayBounds()).apply {
            set((left - dp).coerceAtLeast(0), (top - dp).coerceAtLeast(0),
                (right + dp).coerceAtMost(width), (bottom + dp).coerceAtMost(height))
        }
        p.remove(selection.ids)
        selection.clear()
        onSelectionChanged?.invoke(0)
        redrawPage()
        // overlayFree lets dryPicture produce a picture in LASSO mode, since the selection is now
        // empty.
        if (channelOpen()) backend.requestUpdate(toScreen(dirty), UpdateQuality.SCRUB, pictureNow(dirty, overlayFree = true))
        onPageChanged?.invoke()
        republishSurface()
    }

    /**
     * Re-renders the page if it is stale, then builds a picture with the selection overlay drawn
     * on top.
     */
    private fun selectionPicture(rect: Rect): Bitmap? {
        val p = page ?: return null
        if (pageBitmapDirty || p.revision != pageRevisionDrawn) {
            renderPage(); pageBitmapDirty = false; pageRevisionDrawn = p.revision
        }
        return dryPicture(rect, overlayFree = true, overlay = true)
    }

    /**
     * The stroke erases when the mode is ERASE, the pointer is an eraser end, or the stylus
     * primary button is held; otherwise a builder stroke starts with the current tool and width.
     */
    private fun startStroke(e: MotionEvent, idx: Int) {
        strokeIsFinger = e.getToolType(idx) == MotionEvent.TOOL_TYPE_FINGER
        tailBox.setEmpty()
        drawing = true

        erasingStroke = mode == Mode.ERASE || e.getToolType(idx) == MotionEvent.TOOL_TYPE_ERASER ||
                (e.buttonState and MotionEvent.BUTTON_STYLUS_PRIMARY) != 0
        if (erasingStroke) eraseAt(e.getX(idx), e.getY(idx))
        else {
            wetSelfDrawn = selfDraws()
            builder.begin(tool, penWidth, e.eventTime)
            addSample(e.getX(idx), e.getY(idx), e.getPressure(idx), e.eventTime)
        }
    }

    /**
     * Each historical sample is fed in order, and with self-drawn ink every new segment is drawn
     * at once.
     */
    private fun addHistorical(e: MotionEvent, idx: Int) {
        for (h in 0 until e.historySize) {
            addSample(e.getHistoricalX(idx, h), e.getHistoricalY(idx, h),
                e.getHistoricalPressure(idx, h), e.getHistoricalEventTime(h))
            if (wetSelfDrawn) drawLiveTail()
        }
    }

    private val livePoint = FloatArray(2)

    /**
     * Erasing strokes erase at every sample instead of building points; drawing strokes convert to
     * document coordinates.
     */
    private fun addSample(vx: Float, vy: Float, pressure: Float, timeMs: Long) {
        if (erasingStroke) {
            eraseAt(vx, vy); return
        }
        val d = toDoc(vx, vy)

        // Finger strokes use a constant pressure of 0.51.
        builder.add(d[0], d[1], if (strokeIsFinger) FINGER_PRESSURE else pressure, timeMs)
    }

    /**
     * Builder samples are dropped unbuilt. Items removed by an erase stroke stay removed, and the
     * page change is reported as when the erase stroke finishes. Only self-drawn wet ink needs a
     * redraw, and the panel is scrubbed over tailBox with a fresh picture.
     */
    private fun abandonStroke() {
        if (!drawing) return
        // Only self-drawn wet ink of a drawing stroke left pixels in the page bitmap that must be
        // removed.
        val undrew = wetSelfDrawn && !erasingStroke
        val erased = erasingStroke
        drawing = false; erasingStroke = false; activePointerId = -1
        if (!undrew) { invalidate(); if (erased) onPageChanged?.invoke(); return }

        redrawPage()
        val dirty = Rect(tailBox)
        // The scrub covers tailBox clipped to the view; it is skipped when that area is empty or
        // lies outside the view.
        if (channelOpen() && !dirty.isEmpty && dirty.intersect(0, 0, width, height))
            backend.requestUpdate(toScreen(dirty), UpdateQuality.SCRUB, pictureNow(dirty))
    }

    private var firstStrokeOnPage = true

    /**
     * Draws only the newest segment, between the builder's previous and last points, into the page
     * bitmap in view coordinates. Pen width is penWidth * zoom * (0.55 + 1.25 * pressure), at
     * least 0.7: width 3, zoom 1, pressure 0.51 gives about 3.56 px. The segment's box joins
     * tailBox and is refreshed FAST.
     */
    private fun drawLiveTail() {
        val canvas = pageCanvas ?: return
        if (builder.pointCount < 2) return
        livePoint[0] = builder.prevX(); livePoint[1] = builder.prevY(); viewport.mapPoints(livePoint)
        val x0 = livePoint[0]; val y0 = livePoint[1]
        livePoint[0] = builder.lastX(); livePoint[1] = builder.lastY(); viewport.mapPoints(livePoint)
        val x1 = livePoint[0]; val y1 = livePoint[1]
        val hi = tool == Tool.HIGHLIGHTER
        val p = if (hi) hiLivePaint else livePaint
        if (hi) hiLivePaint.shader = renderer.panelDotShader()
        p.strokeWidth = if (hi) StrokeRenderer.panelHighlighterWidth(penWidth * zoom)
                        else (penWidth * zoom * (0.55f + 1.25f * builder.lastPressure())).coerceAtLeast(0.7f)
        canvas.drawLine(x0, y0, x1, y1, p)
        // The 2 px pad plus 1 on the right and bottom covers the round caps and the truncation of
        // toInt.
        val pad = p.strokeWidth + 2f
        val l = (minOf(x0, x1) - pad).toInt(); val t = (minOf(y0, y1) - pad).toInt()
        val r = (maxOf(x0, x1) + pad).toInt() + 1; val b = (maxOf(y0, y1) + pad).toInt() + 1
        tailBox.union(l, t, r, b)
        invalidate(l, t, r, b)
        if (channelOpen()) backend.requestUpdate(toScreen(Rect(l, t, r, b)), UpdateQuality.FAST)
    }

    private fun finishStroke() {
        drawing = false; activePointerId = -1
        // An erase stroke already removed its items in eraseAt, so finishing only reports the page
        // change.
        if (erasingStroke) { erasingStroke = false; onPageChanged?.invoke(); return }
        val p = page ?: return
        val t0 = System.nanoTime()
        // A null or empty build adds nothing, so the stroke is silently dropped.
        val s = builder.build(p.newStrokeId()) ?: return
        if (s.pointCount == 0) return
        p.add(s)
        val dirty = viewRectOf(s.inkedBounds())

        val c = pageCanvas
        // When wet ink was drawn into an otherwise current bitmap, the affected area is
        // re-rendered under a clip so the final stroke replaces the wet one; otherwise the final
        // stroke is drawn on top.
        if (wetSelfDrawn && !tailBox.isEmpty() && c != null && !pageBitmapDirty) {
            dirty.union(tailBox)
            c.save(); c.clipRect(dirty)
            renderPageNow()
            c.restore()
        } else if (c != null) {
            renderer.draw(c, s, viewport, zoom)
        }
        // Marks this revision as drawn so onDraw does not re-render the whole page just for this
        // stroke.
        if (!pageBitmapDirty) pageRevisionDrawn = p.revision
        invalidate(dirty.left, dirty.top, dirty.right, dirty.bottom)
        // A dry picture goes to the panel only on the confirmed fast path and when its dry look
        // differs from the wet ink, or for finger strokes, which the panel did not draw. Finger
        // areas are clipped to the view because dryPicture rejects rects outside the bitmap.
        if (fast() && channelOpen() && (strokeIsFinger || StrokeRenderer.dryDiffers(s.tool))) {
            if (strokeIsFinger) dirty.intersect(0, 0, width, height)

            backend.requestDry(toScreen(dirty), dryPicture(dirty))
        }
        // Commit time in milliseconds from nanoTime.
        val dt = (System.nanoTime() - t0) / 1_000_000.0
        Metrics.strokeCommit.add(dt)
        if (firstStrokeOnPage) { Metrics.firstStroke.add(dt); firstStrokeOnPage = false }
        onPageChanged?.invoke()
    }

    /**
     * Reused for every erase sample to avoid allocation during a stroke.
     */
    private val eraseHit = ArrayList<Long>(8)
    private val eraseDirty = RectF()
    private val eraseProbe = RectF()

    /**
     * Removes whole items: a stroke is hit when one of its points lies within the radius (in
     * document units), after a bounding-box test; a text box is hit when its bounds meet the probe
     * square. All hits are removed together and their combined bounds are scrubbed on the panel.
     */
    private fun eraseAt(vx: Float, vy: Float) {
        val p = page ?: return
        val d = toDoc(vx, vy)
        val r = eraserRadius / zoom
        eraseHit.clear(); eraseDirty.setEmpty()

        eraseProbe.set(d[0] - r, d[1] - r, d[0] + r, d[1] + r)
        for (s in p.strokes) {
            if (!s.inkedIntersects(eraseProbe)) continue
            if (!touches(s, d[0], d[1], r)) continue
            eraseHit.add(s.id)
            val b = s.inkedBounds()
            if (eraseDirty.isEmpty) eraseDirty.set(b) else eraseDirty.union(b)
        }
        for (t in p.texts) {
            val b = t.bounds()
            if (RectF.intersects(b, eraseProbe)) {
                eraseHit.add(t.id)
                if (eraseDirty.isEmpty) eraseDirty.set(b) else eraseDirty.union(b)
            }
        }
        if (eraseHit.isEmpty()) return
        // A copy is passed because eraseHit is cleared and reused on the next sample.
        p.remove(ArrayList(eraseHit))
        redrawPage()
        val dirty = viewRectOf(eraseDirty)
        invalidate(dirty.left, dirty.top, dirty.right, dirty.bottom)
        if (channelOpen()) backend.requestUpdate(toScreen(dirty), UpdateQuality.SCRUB, pictureNow(dirty))
    }

    /**
     * Tests only the stroke's sample points against the circle, using squared distances to avoid
     * square roots.
     */
    private fun touches(s: Stroke, x: Float, y: Float, r: Float): Boolean {
        val rr = r * r
        for (i in 0 until s.pointCount) {
            val dx = s.x(i) - x; val dy = s.y(i) - y
            if (dx * dx + dy * dy <= rr) return true
        }
        return false
    }

    /**
     * Draws into pageBmp; null until onSizeChanged sees a positive size, so render calls before
     * that do nothing.
     */
    private var pageCanvas: Canvas? = null

    /**
     * Rendering is lazy: it happens in the next onDraw, or sooner in pictureNow.
     */
    fun redrawPage() { pageBitmapDirty = true; invalidate() }

    private var dragBmp: Bitmap? = null
    /**
     * Draws the selected items into their own bitmap and re-renders the page without them, so
     * onDraw can draw that layer moved by the pending drag.
     */
    private fun beginDragLayer() {
        val p = page ?: return
        if (width <= 0 || height <= 0) return
        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        for (s in p.strokes) if (s.id in selection.ids) renderer.draw(c, s, viewport, zoom)
        for (t in p.texts) if (t.id in selection.ids && t.id != editingId) TextRenderer.draw(c, t, viewport)
        dragBmp?.recycle(); dragBmp = bmp
        renderPageNow(selection.ids)
    }
    private fun endDragLayer() { dragBmp?.recycle(); dragBmp = null; redrawPage() }

    /**
     * Renders the page and adds its duration in milliseconds to Metrics.fullPageRender, even if
     * rendering throws.
     */
    private fun renderPage() {
        val series = Metrics.fullPageRender
        val t0 = System.nanoTime()
        try {
            renderPageNow()
        } finally {
            series.add((System.nanoTime() - t0) / 1_000_000.0)
        }
    }
    /**
     * Paints background, template, strokes and then text boxes, so text always lies above ink; ids
     * in skip and the edited text box are left out.
     */
    private fun renderPageNow(skip: Set<Long> = emptySet()) {
        val c = pageCanvas ?: return
        val p = page ?: return
        c.drawRect(0f, 0f, width.toFloat(), height.toFloat(), bg)
        drawTemplate(c, p)
        for (s in p.strokes) if (s.id !in skip) renderer.draw(c, s, viewport, zoom)
        for (t in p.texts) {
            if (t.id == editingId || t.id in skip) continue
            TextRenderer.draw(c, t, viewport)
        }
        pageBitmapDirty = false
        pageRevisionDrawn = p.revision
    }

    /**
     * Lines are RULE_SPACING_DOC * zoom apart and skipped below 6 px. They start at -pan % spacing
     * so they scroll with the page: spacing 48 and panY 100 start at -4.
     */
    private fun drawTemplate(c: Canvas, p: Page) {
        if (p.template == Template.BLANK) return
        val sp = RULE_SPACING_DOC * zoom
        if (sp < 6f) return
        when (p.template) {
            Template.BLANK -> {}
            Template.RULED -> {
                var y = -panY % sp
                while (y < height) { c.drawLine(0f, y, width.toFloat(), y, rule); y += sp }
            }
            Template.GRID -> {
                var y = -panY % sp
                while (y < height) { c.drawLine(0f, y, width.toFloat(), y, rule); y += sp }
                var x = -panX % sp
                while (x < width) { c.drawLine(x, 0f, x, height.toFloat(), rule); x += sp }
            }
            Template.DOTTED -> {
                val old = rule.strokeWidth
                // Dots are drawn with a thicker stroke, restored afterwards because the rule paint
                // is shared.
                rule.strokeWidth = 2.5f
                var y = -panY % sp
                while (y < height) {
                    var x = -panX % sp
                    while (x < width) { c.drawPoint(x, y, rule); x += sp }
                    y += sp
                }
                rule.strokeWidth = old
            }
        }
    }

    private var highlightRect: RectF? = null

    /**
     * Keeps a copy of the document rect and refreshes the whole view on the panel; the next touch
     * clears it.
     */
    fun highlight(docRect: RectF) {
        highlightRect = RectF(docRect)
        invalidate()
        if (channelOpen()) backend.requestUpdate(toScreen(Rect(0, 0, width, height)), UpdateQuality.TEXT)
    }

    private fun clearHighlight() {
        val d = highlightRect ?: return
        highlightRect = null
        invalidate()
        val dirty = viewRectOf(d).apply { inset(-8, -8) }
        if (channelOpen()) backend.requestUpdate(toScreen(dirty), UpdateQuality.TEXT)
    }

    /**
     * Re-renders when stale, then draws the page bitmap, the moving drag layer, the highlight, and
     * in LASSO mode the selection overlay.
     */
    override fun onDraw(canvas: Canvas) {
        if (page != null && (pageBitmapDirty || page!!.revision != pageRevisionDrawn)) renderPage()
        pageBmp?.let { canvas.drawBitmap(it, 0f, 0f, null) }
        dragBmp?.let {
            if (selection.dragging) {
                // Maps view to document, applies the pending drag transform, then maps back to
                // view, so the layer follows the drag at any zoom.
                dragMatrix.set(inverse); dragMatrix.postConcat(selection.pending); dragMatrix.postConcat(viewport)
                canvas.drawBitmap(it, dragMatrix, dragPaint)
            }
        }
        highlightRect?.let { d ->
            overlayRect.set(d); viewport.mapRect(overlayRect); overlayRect.inset(-8f, -8f)
            canvas.drawRect(overlayRect, highlightPaint)
        }
        if (mode != Mode.LASSO) return
        drawSelectionOverlay(canvas)
    }

    private val dragMatrix = Matrix()
    private val dragPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private var pageBmp: Bitmap? = null
    private val overlayPath = Path()
    private val lassoPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK; style = Paint.Style.STROKE; strokeWidth = 3.5f
        pathEffect = DashPathEffect(floatArrayOf(14f, 9f), 0f)
    }
    private val handlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK; style = Paint.Style.FILL
    }
    private val handleHole = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; style = Paint.Style.FILL
    }
    private val overlayRect = RectF()

    private val highlightPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK; style = Paint.Style.STROKE; strokeWidth = 3f
    }

    /**
     * Draws the dashed lasso path and, for a selection, a dashed box 6 px outside its bounds with
     * a handle at each corner: a black square of half-size 11 px with a white centre of half-size
     * 4.4 px.
     */
    private fun drawSelectionOverlay(canvas: Canvas) {
        if (selection.hasLasso()) canvas.drawPath(selection.lassoPath(viewport, overlayPath), lassoPaint)
        if (!selection.isEmpty) {
            overlayRect.set(selection.displayBounds())
            viewport.mapRect(overlayRect)
            overlayRect.inset(-6f, -6f)
            canvas.drawRect(overlayRect, lassoPaint)
            for (hx in floatArrayOf(overlayRect.left, overlayRect.right)) for (hy in floatArrayOf(overlayRect.top, overlayRect.bottom)) {
                val outer = HANDLE_PX; val inner = HANDLE_PX / 2.5f
                canvas.drawRect(hx - outer, hy - outer, hx + outer, hy + outer, handlePaint)
                canvas.drawRect(hx - inner, hy - inner, hx + inner, hy + inner, handleHole)
            }
        }
    }

    private val rectTmp = RectF()
    /**
     * Rounds outward with a 2 px pad and one extra pixel: document (10,10,20,20) at zoom 2 with no
     * pan maps to (20,20,40,40) and gives Rect(18,18,43,43). rectTmp is shared, so the result must
     * be used before the next call.
     */
    private fun viewRectOf(docRect: RectF): Rect {
        rectTmp.set(docRect); viewport.mapRect(rectTmp)
        val pad = 2f
        return Rect((rectTmp.left - pad).toInt(), (rectTmp.top - pad).toInt(),
            (rectTmp.right + pad).toInt() + 1, (rectTmp.bottom + pad).toInt() + 1)
    }

    /**
     * Makes sure the page bitmap is current before cutting a picture from it.
     */
    private fun pictureNow(rect: Rect, overlayFree: Boolean = false): Bitmap? {
        val p = page ?: return null

        if (pageBitmapDirty || p.revision != pageRevisionDrawn) {
            renderPage(); pageBitmapDirty = false; pageRevisionDrawn = p.revision
        }
        return dryPicture(rect, overlayFree)
    }

    /**
     * Returns a bitmap of the given view area for the panel, or null when the area is empty or
     * outside the bitmap, in LASSO mode without overlay (unless overlayFree with no selection),
     * while a highlight or drag is shown, when the display is rotated, or when the screen mapping
     * changes the size. In dark mode the picture is inverted so it matches what the inverted layer
     * shows.
     */
    private fun dryPicture(rect: Rect, overlayFree: Boolean = false, overlay: Boolean = false): Bitmap? {
        val src = pageBmp ?: return null
        if (rect.isEmpty || rect.left < 0 || rect.top < 0 || rect.right > src.width || rect.bottom > src.height) return null
        if (mode == Mode.LASSO && !overlay && !(overlayFree && selection.isEmpty)) return null
        if (highlightRect != null || dragBmp != null) return null

        if ((display?.rotation ?: 0) != 0) return null
        val screen = toScreen(rect)
        // The crop is sent as is, so its size must match the panel rect exactly.
        if (screen.width() != rect.width() || screen.height() != rect.height()) return null
        try {
            var raw = if (!overlay) {
                Bitmap.createBitmap(src, rect.left, rect.top, rect.width(), rect.height())
            } else {

                val b = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
                val c = Canvas(b)
                c.translate(-rect.left.toFloat(), -rect.top.toFloat())
                c.drawBitmap(src, 0f, 0f, null)
                drawSelectionOverlay(c)
                b
            }
            if (!Design.dark) {

                val opaque = raw.copy(Bitmap.Config.ARGB_8888, false)
                // Recycles the source only when copy returned a different bitmap.
                if (opaque !== raw) raw.recycle()
                return opaque
            }
            val bmp = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
            val c = Canvas(bmp)
            // Draws through the inversion filter, matching the dark-mode layer.
            c.drawBitmap(raw, 0f, 0f, Paint().apply { colorFilter = invertFilter })
            raw.recycle()
            return bmp
        } catch (_: Exception) { return null }
    }

    /**
     * Adds the view's position on screen, then converts to panel coordinates.
     */
    private fun toScreen(rect: Rect): Rect {
        val loc = IntArray(2); getLocationOnScreen(loc)
        return toPanel(Rect(rect.left + loc[0], rect.top + loc[1], rect.right + loc[0], rect.bottom + loc[1]))
    }

    /**
     * Converts a screen rect into the panel's native orientation using the real display size; at
     * ROTATION_180 on a 1000 × 1400 display, Rect(0,0,100,50) becomes (900,1350,1000,1400).
     */
    private fun toPanel(r: Rect): Rect {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val realMetrics = DisplayMetrics().also { wm.defaultDisplay.getRealMetrics(it) }
        val rot = wm.defaultDisplay.rotation
        val panelW = realMetrics.widthPixels; val panelH = realMetrics.heightPixels
        return when (rot) {

            Surface.ROTATION_270 -> Rect(r.top, panelW - r.right, r.bottom, panelW - r.left)
            Surface.ROTATION_180 -> Rect(panelW - r.right, panelH - r.bottom, panelW - r.left, panelH - r.top)
            Surface.ROTATION_90 -> Rect(panelH - r.bottom, r.left, panelH - r.top, r.right)
            else -> r
        }
    }

    private var lastCleanAt = 0L

    /**
     * Cleans the whole panel in portrait orientation (short side as width); shares the 800 ms
     * throttle with requestFullUpdate through lastCleanAt.
     */
    fun requestScreenClean() {
        if (!channelOpen()) return
        val now = System.currentTimeMillis()
        if (now - lastCleanAt < 800) return
        lastCleanAt = now
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val metrics = DisplayMetrics().also { wm.defaultDisplay.getRealMetrics(it) }
        val panel = Rect(0, 0, minOf(metrics.widthPixels, metrics.heightPixels), maxOf(metrics.widthPixels, metrics.heightPixels))
        backend.requestUpdate(panel, UpdateQuality.CLEAN)
    }

    /**
     * Cleans a strip of the given height at the bottom of the view, not above the view's top.
     */
    fun requestCleanOfBottom(heightPx: Int) {
        if (!channelOpen() || height <= 0) return
        backend.requestUpdate(toScreen(Rect(0, (height - heightPx).coerceAtLeast(0), width, height)), UpdateQuality.CLEAN)
    }
    /**
     * Only CLEAN requests are throttled; other qualities always go through while the channel is
     * open.
     */
    fun requestFullUpdate(quality: UpdateQuality = UpdateQuality.CLEAN) {
        if (!channelOpen()) return
        val now = System.currentTimeMillis()
        if (quality == UpdateQuality.CLEAN) {
            if (now - lastCleanAt < 800) return
            lastCleanAt = now
        }
        backend.requestUpdate(toScreen(Rect(0, 0, width, height)), quality)
    }

    /**
     * Screen rect of the last claim; null after a release or forgetClaim, so the next republish
     * counts as a new claim.
     */
    private var claimedRect: Rect? = null

    fun forgetClaim() { claimedRect = null }

    /**
     * Claims the writing surface only when attached, backend set, not suspended, sized, unrotated
     * and in WRITE mode; each other case releases it (except when unattached or without a backend,
     * which only logs). The claim carries the view's screen rect, the wet nib and tone for the
     * tool at penWidth * zoom, and the dark flag.
     */
    fun republishSurface() {
        if (!isAttachedToWindow || !::backend.isInitialized) {
            Log.d("InkNotes/claim", "no: attached=${isAttachedToWindow} backend=${::backend.isInitialized}"); return
        }

        if (inkSuspended) { Log.d("InkNotes/claim", "no: suspended"); backend.releaseWritingSurface(); return }
        if (width <= 0 || height <= 0) { Log.d("InkNotes/claim", "no: size $width x $height"); backend.releaseWritingSurface(); return }

        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val rot = wm.defaultDisplay.rotation
        if (rot != Surface.ROTATION_0) { Log.d("InkNotes/claim", "no: rotation $rot"); backend.releaseWritingSurface(); return }
        if (mode != Mode.WRITE) { Log.d("InkNotes/claim", "no: mode $mode"); backend.releaseWritingSurface(); return }
        val loc = IntArray(2); getLocationOnScreen(loc)
        val rect = Rect(loc[0], loc[1], loc[0] + width, loc[1] + height)
        // The renderer aligns its panel dot pattern with the view's screen origin.
        renderer.panelDots = true
        renderer.panelOriginX = loc[0]; renderer.panelOriginY = loc[1]
        // the panel dot pattern depends on the view's screen position modulo 8
        val phase = ((loc[0] and 7) or ((loc[1] and 7) shl 3))
        if (phase != lastDotPhase) { lastDotPhase = phase; pageBitmapDirty = true; invalidate() }
        // Only a changed rect logs, resets the clean throttle and schedules a clean.
        val unchanged = rect == claimedRect
        if (!unchanged) Log.d("InkNotes/claim", "claim $width x $height")
        // A claim that moved from an earlier one resets the clean throttle so the delayed clean is
        // not skipped.
        val scroll = !unchanged && claimedRect != null
        claimedRect = rect
        val nib = StrokeRenderer.wetNib(tool, penWidth * zoom)
        val tone = StrokeRenderer.wetTone(tool)
        backend.claimWritingSurface(rect, nib.first, nib.second,
            tone.first, tone.second, Design.dark)
        if (scroll) lastCleanAt = 0L
        // The clean runs 500 ms later, and only if no other claim has replaced this one.
        if (!unchanged) postDelayed({ if (rect == claimedRect) requestScreenClean() }, 500)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // Posted so the claim runs after layout, when size and screen position are settled.
        post { republishSurface() }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        post { republishSurface() }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Releases the surface and forgets the claim, so a later attach makes a fresh claim.
        if (::backend.isInitialized) backend.releaseWritingSurface()
        claimedRect = null
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (!::backend.isInitialized) return
        // A hidden window must not keep the surface; showing it again re-claims after a post.
        if (visibility == VISIBLE) post { republishSurface() }
        else { backend.releaseWritingSurface(); claimedRect = null }
    }

    /**
     * Replaces the page bitmap with one of the new size, refits the page and forces a full render.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w <= 0 || h <= 0) return
        pageBmp?.recycle()
        pageBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        pageCanvas = Canvas(pageBmp!!)
        fitPage(); pageBitmapDirty = true
        invalidate()

    }

    /**
     * p.undo returns the changed document area or null when there is nothing to undo; the area is
     * sent with a fresh picture, as SCRUB in dark mode and TEXT otherwise.
     */
    fun undo() {
        val p = page ?: return
        val dirty = p.undo() ?: return
        redrawPage()
        val r = viewRectOf(dirty)
        if (channelOpen()) backend.requestUpdate(toScreen(r), if (Design.dark) UpdateQuality.SCRUB else UpdateQuality.TEXT, pictureNow(r))
        onPageChanged?.invoke()
    }

    /**
     * Same flow as undo, driven by p.redo.
     */
    fun redo() {
        val p = page ?: return
        val dirty = p.redo() ?: return
        redrawPage()
        val r = viewRectOf(dirty)
        if (channelOpen()) backend.requestUpdate(toScreen(r), if (Design.dark) UpdateQuality.SCRUB else UpdateQuality.TEXT, pictureNow(r))
        onPageChanged?.invoke()
    }

    companion object {
        /**
         * Constant pressure given to every finger sample.
         */
        const val FINGER_PRESSURE = 0.51f

        /**
         * A finger is ignored for this many milliseconds after any stylus event.
         */
        const val FINGER_LOCKOUT_MS = 1000L

        /**
         * Maximum finger travel in view pixels for a text tap.
         */
        const val TAP_SLOP_PX = 12f

        /**
         * Half-size in view pixels of each selection handle.
         */
        private const val HANDLE_PX = 11f
        /**
         * Distance in view pixels within which a down grabs a handle, divided by zoom before the
         * hit test.
         */
        private const val HANDLE_REACH_PX = 34f
        /**
         * Template spacing in document units, multiplied by zoom when drawn.
         */
        private const val RULE_SPACING_DOC = 64f
    }
}
