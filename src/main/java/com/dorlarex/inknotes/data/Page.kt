package com.dorlarex.inknotes.data

import android.graphics.Matrix
import android.graphics.RectF
import com.dorlarex.inknotes.ink.Stroke
import com.dorlarex.inknotes.ink.TextBox
import java.io.File
import kotlin.math.abs
import kotlin.math.sqrt

class Page(
    val file: File,
    val width: Float = DEFAULT_W,
    val height: Float = DEFAULT_H,
    template: Template = Template.RULED,
) {
    /** Bumped on every mutation. */
    var revision = 0
        private set

    /** Page template. A change bumps [revision]. */
    var template: Template = template
        set(v) { if (field !== v) { field = v; revision++ } }

    private val log = PageLog(file)

    /**
     * Insertion-ordered map. Reassigning an existing key, as Transform does, keeps its position.
     */
    private val live = LinkedHashMap<Long, Stroke>()
    /** Live text blocks (id → TextBox). Shares ids with strokes; transform
     *  applies to both; undo logic works the same way. */
    private val liveText = LinkedHashMap<Long, TextBox>()
    /**
     * These are live views that change with every later mutation.
     */
    val strokes: Collection<Stroke> get() = live.values
    val texts: Collection<TextBox> get() = liveText.values
    fun text(id: Long): TextBox? = liveText[id]
    val strokeCount: Int get() = live.size

    // Undo/redo stacks hold *groups* of ops, and undoInverses holds the inverse of each undo group,
    // so a group of several ops undoes / redoes as a single unit. Text ops invert via the previous
    // text/style captured at apply.
    private val undoStack = ArrayList<List<PageLog.Op>>()
    private val undoInverses = ArrayList<List<PageLog.Op>>()   // precomputed inverse of each group, parallel to undoStack
    private val redoStack = ArrayList<List<PageLog.Op>>()
    val canUndo get() = undoStack.isNotEmpty()
    val canRedo get() = redoStack.isNotEmpty()

    private var nextId = 1L

    // Ink retained for undo/redo. Keyed by id so an erase can be un-done by re-adding.
    private val removed = HashMap<Long, Stroke>()
    private val removedText = HashMap<Long, TextBox>()
    private val previousText = HashMap<Long, String>()
    private val previousStyle = HashMap<Long, TextBox>()

    /** Replay the log to rebuild state. */
    fun load() {
        live.clear(); liveText.clear()
        undoStack.clear(); undoInverses.clear(); redoStack.clear()
        // Each replayed op becomes its own undo group, so after a reload grouped steps undo one op
        // at a time. Logged inverses replay as ordinary ops.
        for (op in log.readAll()) applyInternal(op, record = true)   // rebuild in-session undo from history
        // Start above the largest id in either map, because strokes and text share one id space.
        nextId = (live.keys.maxOrNull() ?: 0L).coerceAtLeast(liveText.keys.maxOrNull() ?: 0L) + 1L
        revision++
    }

    /**
     * Ids only grow within a session and are shared by strokes and text.
     */
    fun newStrokeId(): Long = nextId++

    fun add(stroke: Stroke) = perform(PageLog.Op.Add(stroke))
    fun addText(box: TextBox) = perform(PageLog.Op.AddText(box))

    /** Set a text block's content. A no-op if nothing changed; empty → remove. */
    fun setText(id: Long, text: String) {
        if (!liveText.containsKey(id)) return
        if (text.isEmpty()) { remove(listOf(id)); return }
        // Unchanged text adds no op and no undo step.
        if (liveText[id]?.text != text) perform(PageLog.Op.SetText(id, text))
    }

    /** Set a text block's style. A no-op if nothing changed. */
    fun setStyle(id: Long, size: Float, font: Int, bold: Boolean) {
        val b = liveText[id] ?: return
        if (b.size == size && b.font == font && b.bold == bold) return
        perform(PageLog.Op.SetStyle(id, size, font, bold))
    }

    /** Update content and/or style under ONE undo step, no matter how many attributes changed;
     *  empty text → remove. */
    fun updateText(id: Long, text: String, size: Float, font: Int, bold: Boolean) {
        val b = liveText[id] ?: return
        if (text.isEmpty()) { remove(listOf(id)); return }
        val ops = ArrayList<PageLog.Op>(2)
        if (b.text != text) ops.add(PageLog.Op.SetText(id, text))
        if (b.size != size || b.font != font || b.bold != bold) ops.add(PageLog.Op.SetStyle(id, size, font, bold))
        performGroup(ops)
    }

    fun remove(ids: Collection<Long>) {
        // Only present ids are logged, so the Remove and its inverse match what was actually
        // removed.
        val present = ids.filter { live.containsKey(it) || liveText.containsKey(it) }
        if (present.isEmpty()) return
        perform(PageLog.Op.Remove(present.toLongArray()))
    }

    fun transform(ids: Collection<Long>, m: Matrix) {
        val present = ids.filter { live.containsKey(it) || liveText.containsKey(it) }
        if (present.isEmpty()) return
        perform(PageLog.Op.Transform(present.toLongArray(), PageLog.matrixOf(m)))
    }

    /** Apply one op as a single undoable step (its own undo entry). */
    private fun perform(op: PageLog.Op) { applyInternal(op, record = true); redoStack.clear(); log.append(op) }

    /** Apply several ops as ONE undoable step (one undo entry, one redo restores them all). */
    private fun performGroup(ops: List<PageLog.Op>) {
        if (ops.isEmpty()) return
        val inverses = ArrayList<PageLog.Op>()
        // inverseOf runs after the apply because it reads the removed and previous-value maps that
        // the apply just filled. Prepending reverses the order, e.g. [Remove, AddText] undoes as
        // [Remove(text), Add(strokes)].
        for (op in ops) { applyInternal(op, record = false); inverses.addAll(0, inverseOf(op)); log.append(op) }
        undoStack.add(ops)
        undoInverses.add(inverses)
        redoStack.clear()
    }

    /** REPLACE existing ink with a text block, as ONE undoable step (undo restores the
     *  handwriting and removes the text). [ids] of strokes already on this page are removed. */
    fun replaceWithText(ids: Collection<Long>, box: TextBox) {
        // Only stroke ids are replaced. Text ids are ignored.
        val present = ids.filter { live.containsKey(it) }
        val ops = ArrayList<PageLog.Op>()
        // With no matching strokes the group is just the AddText.
        if (present.isNotEmpty()) ops.add(PageLog.Op.Remove(present.toLongArray()))
        ops.add(PageLog.Op.AddText(box))
        performGroup(ops)
    }

    private fun applyInternal(op: PageLog.Op, record: Boolean) {
        when (op) {
            is PageLog.Op.Add -> live[op.stroke.id] = op.stroke
            is PageLog.Op.Remove -> op.ids.forEach { id ->
                live.remove(id)?.let { removed[id] = it }
                liveText.remove(id)?.let { removedText[id] = it }
            }
            is PageLog.Op.Transform -> {
                val m = Matrix().apply { setValues(op.matrix) }
                op.ids.forEach { id ->
                    live[id]?.let { live[id] = it.transformed(m) }
                    liveText[id]?.let { liveText[id] = it.transformed(m) }   // move text along with ink
                }
            }
            is PageLog.Op.AddText -> liveText[op.box.id] = op.box
            is PageLog.Op.SetText -> liveText[op.id]?.let { previousText[op.id] = it.text; liveText[op.id] = it.withText(op.text) }
            is PageLog.Op.SetStyle -> liveText[op.id]?.let { previousStyle[op.id] = it; liveText[op.id] = it.withStyle(op.size, op.font, op.bold) }
        }
        // Groups, undo and redo pass false and manage both stacks themselves.
        if (record) {
            // Each applied op becomes its own undo group, paired with its inverse.
            undoStack.add(listOf(op)); undoInverses.add(inverseOf(op))
        }
        revision++
    }

    /** Undo the most recent step (one action or group). Returns the union of the inked
     *  areas touched by both directions, or null if there's nothing to undo. */
    fun undo(): RectF? {
        val ops = undoStack.removeLastOrNull() ?: return null
        val inverses = undoInverses.removeLastOrNull() ?: emptyList()
        // A step with no inverse, such as a singular transform, is popped and dropped. Nothing is
        // applied and it does not go to redo.
        if (inverses.isEmpty()) return null
        var area: RectF? = null
        // Area is taken before and after, so a transform covers both its old and new positions.
        ops.forEach { area = union(area, areaOf(it)) }
        // The inverses are logged so a replay reproduces the undone state.
        for (inv in inverses) { applyInternal(inv, record = false); log.append(inv) }   // inverses already in order
        redoStack.add(ops)
        ops.forEach { area = union(area, areaOf(it)) }
        return area
    }

    /** Redo the most recently undone step (reapplies the whole grouped unit). */
    fun redo(): RectF? {
        val ops = redoStack.removeLastOrNull() ?: return null
        var area: RectF? = null
        ops.forEach { area = union(area, areaOf(it)) }
        val inverses = ArrayList<PageLog.Op>()
        // Inverses are recomputed because the apply refreshes the retained items and previous
        // values.
        for (op in ops) { applyInternal(op, record = false); inverses.addAll(0, inverseOf(op)); log.append(op) }
        undoStack.add(ops); undoInverses.add(inverses)
        ops.forEach { area = union(area, areaOf(it)) }
        return area
    }

    /** Inverse of op, referencing ink retained in [removed]. Empty ⇒ cannot undo. */
    private fun inverseOf(op: PageLog.Op): List<PageLog.Op> = when (op) {
        is PageLog.Op.Add -> listOf(PageLog.Op.Remove(longArrayOf(op.stroke.id)))
        is PageLog.Op.Remove -> op.ids.mapNotNull { id ->
            removed[id]?.let { PageLog.Op.Add(it) }
                ?: removedText[id]?.let { PageLog.Op.AddText(it) }
        }
        is PageLog.Op.AddText -> listOf(PageLog.Op.Remove(longArrayOf(op.box.id)))
        is PageLog.Op.SetText -> previousText[op.id]?.let { listOf(PageLog.Op.SetText(op.id, it)) } ?: emptyList()
        is PageLog.Op.SetStyle -> previousStyle[op.id]?.let { listOf(PageLog.Op.SetStyle(op.id, it.size, it.font, it.bold)) } ?: emptyList()
        is PageLog.Op.Transform -> {
            val inv = Matrix(); val m = Matrix().apply { setValues(op.matrix) }
            // A singular matrix, e.g. scale 0, has no inverse, so that transform cannot be undone.
            if (!m.invert(inv)) emptyList() else listOf(PageLog.Op.Transform(op.ids, PageLog.matrixOf(inv)))
        }
    }

    private fun areaOf(op: PageLog.Op): RectF? = when (op) {
        is PageLog.Op.Add -> op.stroke.inkedBounds()
        is PageLog.Op.Remove -> unionOf(op.ids)
        is PageLog.Op.Transform -> unionOf(op.ids)
        is PageLog.Op.AddText -> op.box.bounds()
        is PageLog.Op.SetText -> liveText[op.id]?.bounds()
        is PageLog.Op.SetStyle -> liveText[op.id]?.bounds()
    }
    private fun unionOf(ids: LongArray): RectF? {
        var r: RectF? = null
        for (id in ids) {
            // Retained items count too, so erased ink still contributes its area.
            val b = (live[id] ?: removed[id])?.inkedBounds()
                ?: ((liveText[id] ?: removedText[id])?.bounds() ?: continue)
            r = if (r == null) b else r.also { it.union(b) }
        }
        return r
    }
    /**
     * Mutates and returns a.
     */
    private fun union(a: RectF?, b: RectF?): RectF? = when { a == null -> b; b == null -> a; else -> a.also { it.union(b) } }

    fun close() = log.close()

    /** Sync the log. */
    fun sync() = log.sync()

    /** Compact the log when it reports it should be, given the live item count. */
    fun maybeCompact() { if (log.shouldCompact(live.size + liveText.size)) log.compact(live.values, liveText.values) }

    companion object {
        const val DEFAULT_W = 1264.0f
        const val DEFAULT_H = 1680.0f
    }
}

/** Display name of this template. */
fun Template.label(): String = when (this) {
    Template.BLANK -> "Blank"
    Template.RULED -> "Ruled"
    Template.GRID -> "Grid"
    Template.DOTTED -> "Dotted"
}

/** A copy of this stroke with every point mapped through matrix [m],
 *  and its width scaled by the matrix's overall scale so the ink keeps its shape
 *  (a transform moves and resizes, it doesn't re-stylize). */
fun Stroke.transformed(m: Matrix): Stroke {
    val src = packed()
    val out = src.copyOf()
    val n = pointCount
    for (i in 0 until n) {
        // Points are packed four floats apiece; only x and y are mapped, and the other two keep
        // the values copyOf took from the source.
        val p = floatArrayOf(src[i * Stroke.STRIDE], src[i * Stroke.STRIDE + 1])
        m.mapPoints(p)
        out[i * Stroke.STRIDE] = p[0]; out[i * Stroke.STRIDE + 1] = p[1]
    }
    // For example, a uniform scale of 2 has determinant 4 and gives scale 2, and a pure rotation
    // gives 1. A determinant under 0.0001 falls back to 1.
    val v = FloatArray(9); m.getValues(v)
    // √|det| is the uniform scale a matrix implies; guard 0 from a degenerate scale.
    val scale = sqrt(abs(v[Matrix.MSCALE_X] * v[Matrix.MSCALE_Y] - v[Matrix.MSKEW_X] * v[Matrix.MSKEW_Y])).takeIf { it > 0.01f } ?: 1f
    return Stroke.of(id, tool, width * scale, out)
}
