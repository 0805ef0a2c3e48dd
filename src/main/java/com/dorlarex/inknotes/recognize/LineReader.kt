package com.dorlarex.inknotes.recognize

import ai.onnxruntime.OrtException
import com.dorlarex.inknotes.ink.Stroke

/**
 * The seam between ink segmentation and whatever turns a line of strokes into text; the
 * segmentation data model doesn't depend on any particular recognition engine. Throws on engine
 * failure.
 */
interface LineReader : AutoCloseable {
    /**
     * This marks OrtException as checked for Java callers; Kotlin callers aren't forced to catch
     * it.
     */
    @Throws(OrtException::class)
    fun readLine(strokes: List<Stroke>): String
}
