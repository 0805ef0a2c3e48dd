package com.dorlarex.inknotes.data

import android.graphics.RectF

import com.dorlarex.inknotes.recognize.KnownLines
import com.dorlarex.inknotes.recognize.RecognizedLine

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

/**
 * A page's text index: ordered lines, each a run of stroke ids matched to text at a bounding box,
 * persisted as JSON in [file].
 *
 * [needsRebuild] compares the saved revision and stroke count; [merge] folds a fresh recognition
 * into the saved index by stroke ownership so lines the user corrected keep their text.
 */
class PageIndex(private val file: File) {

    class Line(
        val text: String,
        val strokeIds: LongArray,
        val bounds: RectF,
        /** True once the user has typed over this line. */
        val edited: Boolean = false,
        /** The text recognition read for this line. */
        val seen: String = text,
        /** Context recorded with [signature]; both must match in [known]. */
        val preContext: String = "",
        /** Recognition signature of this line; the key for [known] lookups. */
        val signature: String = "",
    )

    var lines: List<Line> = emptyList()
        private set

    /** Readings kept out of [lines] (their ink belongs to an edited or user-set line) that
     *  [known] still offers. */
    private var under: List<Line> = emptyList()
    var builtFromRevision = -1; private set
    var strokeCountWhenBuilt = -1; private set

    /** Language tag of the recognition that produced the saved lines. */
    var languageTag = ""; private set
    var writingWidth = 0f; private set
    var writingHeight = 0f; private set

    /** The page's text: [lines] joined by newlines, trimmed. */
    val text get() = lines.joinToString("\n") { it.text }.trim()

    fun load(): PageIndex {
        // With no file the revision and count stay -1, so needsRebuild is true unless both
        // arguments are -1.
        if (!file.exists()) return this
        return try {
            val o = JSONObject(file.readText())
            builtFromRevision = o.optInt("revision", -1)
            strokeCountWhenBuilt = o.optInt("strokes", -1)
            languageTag = o.optString("lang", "")
            writingWidth = o.optDouble("w", 0.0).toFloat()
            writingHeight = o.optDouble("h", 0.0).toFloat()
            lines = read(o.optJSONArray("lines") ?: JSONArray())
            under = read(o.optJSONArray("under") ?: JSONArray())
            this
        } catch (_: Exception) { lines = emptyList(); under = emptyList(); this }
    }

    private fun read(arr: JSONArray): List<Line> = buildList(arr.length()) {
        for (i in 0 until arr.length()) {
            val j = arr.getJSONObject(i)
            val ids = j.optJSONArray("ids") ?: JSONArray()
            val txt = j.optString("text", "")
            add(Line(txt, LongArray(ids.length()) { ids.getLong(it) },
                RectF(j.optDouble("l", 0.0).toFloat(), j.optDouble("t", 0.0).toFloat(),
                    j.optDouble("r", 0.0).toFloat(), j.optDouble("b", 0.0).toFloat()),
                j.optBoolean("edited", false), j.optString("seen", txt),
                j.optString("pre", ""), j.optString("sig", "")))
        }
    }

    private fun write(list: List<Line>): JSONArray {
        val arr = JSONArray()
        for (l in list) {
            arr.put(JSONObject().put("text", l.text)
                .put("ids", JSONArray().apply { for (s in l.strokeIds) put(s) })
                .put("l", l.bounds.left.toDouble()).put("t", l.bounds.top.toDouble())
                .put("r", l.bounds.right.toDouble()).put("b", l.bounds.bottom.toDouble())
                .put("edited", l.edited)
                // "seen" is stored only when it differs from the text; loading falls back to the text.
                .apply { if (l.seen != l.text) put("seen", l.seen) }
                .apply { if (l.signature.isNotEmpty()) put("pre", l.preContext).put("sig", l.signature) })
        }
        return arr
    }

    fun save() {
        val o = JSONObject().put("revision", builtFromRevision)
            .put("strokes", strokeCountWhenBuilt).put("lines", write(lines))
        if (under.isNotEmpty()) o.put("under", write(under))
        // Language and writing size are stored only once a language is known.
        if (languageTag.isNotEmpty())
            o.put("lang", languageTag).put("w", writingWidth.toDouble()).put("h", writingHeight.toDouble())
        file.writeWhole(o.toString())
    }

    /**
     * Fold a fresh recognition of the page ([fresh], in reading order) into the saved index and
     * persist it.
     *
     * Matching is by stroke ownership. An edited line whose stroke set equals a fresh line's keeps
     * its text and takes the fresh reading and signature. An edited line whose strokes were all
     * re-read under other spans is kept where the first fresh line overlaps it, and fresh lines
     * lying wholly inside it go to [under]. Other fresh lines become new lines, with bounds from
     * [boundsOf].
     */
    fun merge(
        fresh: List<RecognizedLine>,
        boundsOf: (List<Long>) -> RectF,
        revision: Int, strokes: Int,
        languageTag: String = "", writingWidth: Float = 0f, writingHeight: Float = 0f,
    ) {
        // Unedited lines are rebuilt from the fresh reading. Edited lines with no stroke ids (from
        // setUserText without ids) cannot be matched and are dropped.
        val old = lines.filter { it.edited && it.strokeIds.isNotEmpty() }
        val freshIds = fresh.map { it.strokeIds.toSet() }.toHashSet()
        val touched = fresh.flatMap { it.strokeIds }.toHashSet()

        // Several edited lines can share one stroke set, because setUserText gives every line of a
        // multi-line text the same ids; grouping keeps them together so they are re-emitted as a
        // block.
        val overlayByKey = old.filter { it.strokeIds.toSet() in freshIds }.groupBy { it.strokeIds.toSet() }
        // Edited lines whose exact set was not re-read as one line but whose strokes all reappear
        // somewhere. An edited line with any stroke missing from the fresh result is dropped.
        val absorbed = old
            .filter { it.strokeIds.toSet() !in freshIds && touched.containsAll(it.strokeIds.toSet()) }
            .groupBy { it.strokeIds.toSet() }
        val out = ArrayList<Line>(fresh.size)
        val displaced = ArrayList<Line>()
        val claimed = HashSet<Set<Long>>()
        for (r in fresh) {
            val rk = r.strokeIds.toSet()
            for ((k, v) in absorbed) {
                // claimed emits each absorbed group only once, just before the first fresh line
                // sharing any of its strokes.
                if (k.any { it in rk } && claimed.add(k)) out += v
            }
            val exact = overlayByKey[rk]
            if (exact != null) {
                // Only the first line of a group takes the fresh reading and signature; the rest
                // get empty ones, so known() never sees the same signature twice from one group.
                exact.forEachIndexed { i, line ->
                    out += Line(line.text, line.strokeIds, line.bounds, true,
                        if (i == 0) r.text else "", r.preContext, if (i == 0) r.signature else "")
                }
            } else if (absorbed.keys.any { it.containsAll(rk) }) {
                // This fresh line lies inside an edited line's ink; the edited line stays in
                // [lines] and this reading is kept under it.
                displaced += Line(r.text, r.strokeIds.toLongArray(), boundsOf(r.strokeIds),
                    edited = false, seen = r.text, preContext = r.preContext, signature = r.signature)
            } else {
                out += Line(r.text, r.strokeIds.toLongArray(), boundsOf(r.strokeIds),
                    edited = false, seen = r.text, preContext = r.preContext, signature = r.signature)
            }
        }

        lines = out
        // The previous under list is replaced, not extended.
        under = displaced
        builtFromRevision = revision; strokeCountWhenBuilt = strokes
        this.languageTag = languageTag; this.writingWidth = writingWidth; this.writingHeight = writingHeight
        save()
    }

    /** Saved readings looked up by signature and context. Offered only for the same language and
     *  writing size as the saved index; null when nothing applies. Blank readings are left out. */
    fun known(languageTag: String, writingWidth: Float, writingHeight: Float): KnownLines? {
        // An empty tag means no language was ever saved, so nothing is offered.
        if (this.languageTag.isEmpty() || languageTag != this.languageTag) return null
        // Exact float comparison, so the size must be the same value passed to merge.
        if (this.writingWidth != writingWidth || this.writingHeight != writingHeight) return null
        // associateBy keeps the last line per signature, so an entry in under wins over a line in
        // lines with the same signature.
        val store = (lines + under)
            .filter { it.signature.isNotEmpty() && it.seen.isNotBlank() }
            .associateBy { it.signature }
        if (store.isEmpty()) return null
        return KnownLines { signature, preContext ->
            // The context must match too; the recognized [Line.seen] text is returned, not the
            // user's [Line.text].
            store[signature]?.takeIf { it.preContext == preContext }?.seen
        }
    }

    /**
     * The user corrected line [lineIndex] to [newText]: the line is marked edited and the index
     * saved. An index out of range is ignored.
     */
    fun correct(lineIndex: Int, newText: String) {
        val line = lines.getOrNull(lineIndex) ?: return
        lines = lines.toMutableList().also {
            it[lineIndex] = Line(newText, line.strokeIds, line.bounds, edited = true, seen = line.seen, preContext = line.preContext, signature = line.signature)
        }
        save()
    }

    /** Replaces the lines whose strokes all belong to [strokeIds] with [full], one edited line per
     *  text line at [boundsFallback]. With no stroke ids, all lines are replaced. */
    fun setUserText(full: String, boundsFallback: RectF, strokeIds: Collection<Long> = emptyList()) {
        val ids = strokeIds.toLongArray()
        val replacements = full.split("\n").map {
            // Each line gets its own RectF copy so lines never share one mutable rectangle.
            Line(it, ids, RectF(boundsFallback), edited = true)
        }
        if (ids.isEmpty()) {
            lines = replacements
            under = emptyList()
            save()
            return
        }
        val owned = strokeIds.toHashSet()
        val kept = ArrayList<Line>(lines.size + replacements.size)
        val moved = ArrayList<Line>()
        var inserted = false
        for (line in lines) {
            // Lines with no stroke ids are never replaced here.
            val replaced = line.strokeIds.isNotEmpty() && line.strokeIds.all(owned::contains)
            if (!replaced) {
                kept += line
                continue
            }
            // The replacements go where the first replaced line stood; when nothing is replaced
            // they are appended at the end.
            if (!inserted) {
                kept += replacements
                inserted = true
            }
            // Keep what recognition read for the replaced line so [known] can still offer it.
            if (line.signature.isNotEmpty())
                // The stored reading becomes the text, so known() offers what recognition read
                // rather than the user's correction.
                moved += Line(line.seen, line.strokeIds, line.bounds, edited = false,
                    preContext = line.preContext, signature = line.signature)
        }
        if (!inserted) kept += replacements
        lines = kept
        val duplicateSignature = moved.mapNotNull { it.signature.takeIf(String::isNotEmpty) }.toHashSet()
        // Older entries with a moved signature are dropped so the newer reading replaces them.
        under = under.filterNot { it.signature in duplicateSignature } + moved
        save()
    }

    fun needsRebuild(revision: Int, strokes: Int) =
        builtFromRevision != revision || strokeCountWhenBuilt != strokes

    /**
     * Resetting the revision to -1 is enough to make needsRebuild true for any revision other than
     * -1.
     */
    fun delete() { file.delete(); lines = emptyList(); under = emptyList(); builtFromRevision = -1 }
}
