package com.dorlarex.inknotes.ui

import com.dorlarex.inknotes.data.Page
import com.dorlarex.inknotes.ink.Stroke
import com.dorlarex.inknotes.recognize.RecognizedLine
import com.dorlarex.inknotes.recognize.Recognizer

/**
 * Recognize the ink in the current selection.
 *
 * Only the selected strokes are passed to the recognizer, together with the
 * size of the page they belong to.
 */
internal suspend fun recognizeSelection(
    recognizer: Recognizer, strokes: List<Stroke>, page: Page,
): List<RecognizedLine> {
    // Page size, not the selection's bounds, goes with the strokes; an empty selection is passed
    // through unchecked.
    return recognizer.recognize(strokes, page.width, page.height)
}
