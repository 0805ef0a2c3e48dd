package com.dorlarex.inknotes.recognize

import android.content.Context
import android.util.Log
import com.dorlarex.inknotes.ink.Stroke
import java.nio.ByteBuffer
import java.security.MessageDigest

/**
 * Turns ink into text: the strokes are segmented into lines, each line is read by
 * the handwriting model, and lines carry forward a little earlier text as context.
 *
 * The engine is created lazily, on first use.
 */
class Recognizer(
    private val context: Context,
    /** The language the page is written in, as a BCP-47 tag. */
    val languageTag: String = "en-US",
) {
    /**
     * Volatile because refreshState and a failed startEngine write it while other threads may read
     * it.
     */
    @Volatile
    var state: ModelState = ModelState.Unknown
        private set

    private var engine: LineReader? = null
    private var busy = 0
    private var closeWhenIdle = false

    /**
     * Builds the reader. Returns null if it cannot be built, recording why in
     * [state], so recognition gives up on the page instead of throwing. The
     * failure is not cached, so the next use retries.
     */
    internal var startEngine: () -> LineReader? = {
        try {
            OcrEngine(context)
        } catch (t: Throwable) {
            Log.w(TAG, "recogniser could not start", t)
            state = ModelState.Unavailable(
                "The handwriting recogniser could not start: ${t.message}",
            )
            null
        }
    }

    /**
     * Probes whether the model assets are present in the APK, so a damaged install
     * is reported up front.
     */
    suspend fun refreshState(): ModelState {
        state = try {
            // Each asset is opened only to prove it exists, then closed at once.
            context.assets.open(OcrEngine.MODEL).close()
            context.assets.open(OcrEngine.DICT).close()
            ModelState.Ready(languageTag)
        } catch (_: Exception) {
            ModelState.Unavailable(
                "The handwriting model is missing from this copy of Notes. Reinstall it.",
            )
        }
        return state
    }

    /**
     * Holding the lock means concurrent callers build at most one engine; a null build is not
     * kept, so the next call tries again.
     */
    private fun client(): LineReader? = synchronized(this) {
        engine?.let { return it }
        val built = startEngine()
        if (built != null) engine = built
        return built
    }

    internal val inFlight: Int
        get() = synchronized(this) { busy }

    /** Reads the strokes: segments them into lines, recognises each, keeps reading order. */
    suspend fun recognize(
        strokes: Collection<Stroke>,
        writingWidth: Float,
        writingHeight: Float,
        known: KnownLines? = null,
    ): List<RecognizedLine> {
        // Counted before any work, so a close() arriving mid-recognition is deferred instead of
        // pulling the engine away.
        synchronized(this) { busy++ }
        try {
            // Without known text every line needs the engine; give up if it will not start.
            if (known == null && client() == null) return emptyList()
            val lines = LineSegmenter.segment(strokes)
            if (lines.isEmpty()) return emptyList()
            return readLines(
                lines = lines,
                known = known,
                read = read@{ index, line, _ ->
                    val reader = client() ?: return@read null
                    try {
                        reader.readLine(line.strokes)
                    } catch (t: Exception) {
                        // One bad line must not take out the rest of the page.
                        Log.w(TAG, "line $index failed to recognise", t)
                        ""
                    }
                },
            )
        } finally {
            // The last recognition to finish carries out a deferred close; the next client() call
            // then builds a fresh engine.
            synchronized(this) {
                busy--
                if (busy == 0 && closeWhenIdle) {
                    closeWhenIdle = false
                    engine?.close()
                    engine = null
                }
            }
        }
    }

    /**
     * Stops the engine. Deferred while a recognition is in flight; the last one to
     * finish closes it.
     */
    fun close() {
        synchronized(this) {
            // While busy is above zero, closing is left to the finally block in recognize.
            if (busy > 0) {
                closeWhenIdle = true
                return
            }
            closeWhenIdle = false
            engine?.close()
            engine = null
        }
    }

    companion object {
        private const val TAG = "InkNotes/recognize"

        /** How much earlier text one line may borrow as context. */
        private const val PRE_CONTEXT_CHARS = 20

        /**
         * Reads the lines in order, passing each the tail of the text before it.
         * A line whose signature [known] already has text for is taken from there
         * instead of [read]; a null result from [read] stops the page and yields
         * no lines.
         *
         * Serial on purpose: line N borrows line N-1's text.
         */
        internal suspend fun readLines(
            lines: List<LineSegmenter.Line>,
            known: KnownLines?,
            read: suspend (index: Int, line: LineSegmenter.Line, precedingText: String) -> String?,
        ): List<RecognizedLine> {
            // The typical gap is the yardstick for every paragraph break.
            val typicalGap = LineSegmenter.typicalGap(lines)

            val result = ArrayList<RecognizedLine>(lines.size)
            var precedingText = ""
            for ((index, line) in lines.withIndex()) {
                // The context header is the text this line is a continuation of.
                val header = precedingText.takeLast(PRE_CONTEXT_CHARS)
                val lineSignature = signature(line.strokes)

                // Known text wins and read runs only for lines it lacks; a null from read abandons
                // the whole page, lines already read included.
                val text = known?.textFor(lineSignature, header)
                    ?: read(index, line, header)
                    ?: return emptyList()

                result += RecognizedLine(
                    text = text,
                    strokeIds = line.strokes.map { it.id },
                    paragraphBreakAfter = index + 1 < lines.size &&
                        LineSegmenter.isParagraphBreak(line, lines[index + 1], typicalGap),
                    preContext = header,
                    lineSignature,
                )
                // Blank lines, including ones that failed, add nothing to the context. For example
                // "see you" then "at noon" gives "see you at noon", and the next header is at most
                // its last 20 characters.
                if (text.isNotBlank()) {
                    precedingText = "$precedingText $text".trim()
                }
            }
            return result
        }

        /**
         * Identifies a line by its strokes' ids and points: the first 32 hex digits
         * of a SHA-256 over them.
         */
        fun signature(strokes: List<Stroke>): String {
            val digest = MessageDigest.getInstance("SHA-256")
            // One 8-byte buffer serves both the long id and the 4-byte ints; clear() rewinds it
            // and only the bytes just written are hashed, in ByteBuffer's default big-endian
            // order.
            val buffer = ByteBuffer.allocate(8)
            for (stroke in strokes) {
                buffer.clear()
                buffer.putLong(stroke.id)
                digest.update(buffer.array(), 0, 8)
                for (f in stroke.packed()) {
                    buffer.clear()
                    buffer.putInt(f.toBits())
                    digest.update(buffer.array(), 0, 4)
                }
                // Marks the end of each stroke.
                buffer.clear()
                // The -1 terminator puts each stroke's end into what is hashed.
                buffer.putInt(-1)
                digest.update(buffer.array(), 0, 4)
            }
            // 32 hex digits keep the first 16 of SHA-256's 32 bytes.
            return digest.digest().joinToString("") { "%02x".format(it) }.take(32)
        }
    }
}
