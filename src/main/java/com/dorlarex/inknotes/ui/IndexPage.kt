package com.dorlarex.inknotes.ui

import android.content.Context
import android.graphics.RectF

import com.dorlarex.inknotes.data.PageIndex
import com.dorlarex.inknotes.ink.Stroke
import com.dorlarex.inknotes.recognize.ModelState
import com.dorlarex.inknotes.recognize.Recognizer

import java.io.File

/**
 * Builds the recognised-text index for one page from its current strokes.
 */
suspend fun indexPage(
    page: File,
    generation: Int,
    strokeCount: Int,
    context: Context,
    language: String,
    strokes: List<Stroke>,
    width: Float,
    height: Float,
) {
    val index = PageIndex(page).load()
    // Skips the work when the index already matches this generation and stroke count.
    if (!index.needsRebuild(generation, strokeCount)) return

    // A separate recogniser for this background job; closed when done.
    val indexer = Recognizer(context, language)
    try {
        // An unready model returns early, and the finally block still closes the recogniser.
        if (indexer.refreshState() !is ModelState.Ready) return

        // Pass the index's known lines to the recogniser as context.
        val priors = index.known(language, width, height)
        val lines = indexer.recognize(strokes, width, height, priors)
        // Ink that yields no lines means the reader failed, so the saved index waits for another
        // try. A page with no ink left is merged empty.
        if (lines.isEmpty() && strokes.isNotEmpty()) return

        val byId = strokes.associateBy { it.id }
        index.merge(
            lines,
            { ids ->
                RectF().apply {
                    // Stroke ids with no matching stroke are skipped. If none match, the box stays
                    // empty.
                    for (stroke in ids.mapNotNull { byId[it] }) {
                        // The first stroke sets the box and later strokes widen it.
                        if (isEmpty) set(stroke.inkedBounds()) else union(stroke.inkedBounds())
                    }
                }
            },
            generation,
            strokeCount,
            language,
            width,
            height,
        )
    } finally {
        indexer.close()
    }
}
