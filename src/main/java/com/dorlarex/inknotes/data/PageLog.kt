package com.dorlarex.inknotes.data

import android.graphics.Matrix
import com.dorlarex.inknotes.ink.Stroke
import com.dorlarex.inknotes.ink.TextBox
import com.dorlarex.inknotes.ink.Tool
import java.io.File
import java.io.FileOutputStream

/**
 * The page file: an append-only log of the page's edits, little-endian.
 *
 * An 8-byte header (magic, version), then one record per op: type, payload length, payload.
 * A record cut short by a crash is dropped with everything after it; a record of an unknown
 * type is skipped.
 */
class PageLog(private val file: File) {

    sealed class Op {
        class Add(val stroke: Stroke) : Op()
        class Remove(val ids: LongArray) : Op()
        class Transform(val ids: LongArray, val matrix: FloatArray) : Op()
        class AddText(val box: TextBox) : Op()
        class SetText(val id: Long, val text: String) : Op()
        class SetStyle(val id: Long, val size: Float, val font: Int, val bold: Boolean) : Op()
    }

    private var out: FileOutputStream? = null
    /** Records in the file, counted on read and on every append. */
    private var records = 0

    /** The ops in file order; a missing file has none. */
    fun readAll(): List<Op> {
        val ops = ArrayList<Op>()
        records = 0
        if (!file.exists()) return ops
        val b = file.readBytes()
        val head = LeReader(b)
        if (head.int_() != MAGIC || head.int_() > VERSION) return ops
        var p = HEADER
        while (p + 8 <= b.size) {
            val rec = LeReader(b.copyOfRange(p, p + 8))
            val type = rec.int_(); val len = rec.int_()
            if (len < 0 || p + 8 + len > b.size) break
            decode(type, LeReader(b.copyOfRange(p + 8, p + 8 + len)))?.let { ops += it }
            records++
            p += 8 + len
        }
        return ops
    }

    fun append(op: Op) {
        val o = out ?: open()
        o.write(record(op))
        records++
    }

    /** Flushes and forces the file to disk. */
    fun sync() {
        out?.let { it.flush(); it.fd.sync() }
    }

    fun close() {
        out?.close()
        out = null
    }

    fun shouldCompact(liveItems: Int): Boolean = records > liveItems * 4 + 64

    /** Rewrites the page as one Add per live stroke and one AddText per live box, atomically. */
    fun compact(strokes: Collection<Stroke>, texts: Collection<TextBox>) {
        val tmp = File(file.parentFile, "${file.name}.tmp")
        FileOutputStream(tmp).use { o ->
            o.write(header())
            for (s in strokes) o.write(record(Op.Add(s)))
            for (t in texts) o.write(record(Op.AddText(t)))
            o.flush(); o.fd.sync()
        }
        close()
        if (tmp.renameTo(file)) records = strokes.size + texts.size else tmp.delete()
    }

    private fun open(): FileOutputStream {
        file.parentFile?.mkdirs()
        val fresh = !file.exists() || file.length() < HEADER
        val o = FileOutputStream(file, !fresh)
        if (fresh) o.write(header())
        out = o
        return o
    }

    private fun header(): ByteArray = LeWriter(HEADER).apply { int_(MAGIC); int_(VERSION) }.bytes()

    private fun record(op: Op): ByteArray {
        val (type, body) = when (op) {
            is Op.Add -> {
                val pts = op.stroke.packed()
                ADD to LeWriter(20 + 4 * pts.size).apply {
                    long_(op.stroke.id); int_(op.stroke.tool.ordinal); float_(op.stroke.width)
                    int_(pts.size); pts.forEach { float_(it) }
                }
            }
            is Op.Remove -> REMOVE to LeWriter(4 + 8 * op.ids.size).apply { ids(op.ids) }
            is Op.Transform -> TRANSFORM to LeWriter(4 + 8 * op.ids.size + 36).apply {
                ids(op.ids); op.matrix.forEach { float_(it) }
            }
            is Op.AddText -> {
                val t = op.box.text.toByteArray(Charsets.UTF_8)
                ADD_TEXT to LeWriter(8 + 12 + 4 + t.size + 12).apply {
                    long_(op.box.id); float_(op.box.x); float_(op.box.y); float_(op.box.width)
                    bytes(t); float_(op.box.size); int_(op.box.font); int_(if (op.box.bold) 1 else 0)
                }
            }
            is Op.SetText -> {
                val t = op.text.toByteArray(Charsets.UTF_8)
                SET_TEXT to LeWriter(8 + 4 + t.size).apply { long_(op.id); bytes(t) }
            }
            is Op.SetStyle -> SET_STYLE to LeWriter(20).apply {
                long_(op.id); float_(op.size); int_(op.font); int_(if (op.bold) 1 else 0)
            }
        }
        val payload = body.bytes()
        return LeWriter(8 + payload.size).apply { int_(type); bytes(payload) }.bytes()
    }

    private fun LeWriter.ids(ids: LongArray) { int_(ids.size); ids.forEach { long_(it) } }

    private fun LeReader.ids(): LongArray = LongArray(int_().coerceIn(0, remaining() / 8)) { long_() }

    private fun decode(type: Int, r: LeReader): Op? = when (type) {
        ADD -> {
            val id = r.long_()
            val tool = Tool.values().getOrNull(r.int_())
            val width = r.float_()
            val pts = FloatArray(r.int_().coerceIn(0, r.remaining() / 4)) { r.float_() }
            tool?.let { Op.Add(Stroke.of(id, it, width, pts)) }
        }
        REMOVE -> Op.Remove(r.ids())
        TRANSFORM -> Op.Transform(r.ids(), FloatArray(9) { r.float_() })
        ADD_TEXT -> {
            val id = r.long_(); val x = r.float_(); val y = r.float_(); val w = r.float_()
            val text = r.string() ?: ""
            Op.AddText(TextBox(id, x, y, w, text, r.float_(), r.int_(), r.int_() != 0))
        }
        SET_TEXT -> Op.SetText(r.long_(), r.string() ?: "")
        SET_STYLE -> Op.SetStyle(r.long_(), r.float_(), r.int_(), r.int_() != 0)
        else -> null
    }

    companion object {
        private const val MAGIC = 0x4B4E4950 // "PINK" little-endian
        private const val VERSION = 1
        internal const val HEADER = 8
        private const val ADD = 1
        private const val REMOVE = 2
        private const val TRANSFORM = 3
        private const val ADD_TEXT = 4
        private const val SET_TEXT = 5
        private const val SET_STYLE = 6

        /** The matrix's nine values. */
        fun matrixOf(m: Matrix): FloatArray = FloatArray(9).also { m.getValues(it) }
    }
}

/** Page inverts a Remove id by id; the standard library maps only object arrays this way. */
internal inline fun <R : Any> LongArray.mapNotNull(transform: (Long) -> R?): List<R> =
    asList().mapNotNull(transform)
