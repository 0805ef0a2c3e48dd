package com.dorlarex.inknotes.ui

import com.dorlarex.inknotes.data.Page
import com.dorlarex.inknotes.ink.Stroke
import com.dorlarex.inknotes.recognize.RecognizedLine
import com.dorlarex.inknotes.recognize.Recognizer

/** Recognises a batch of strokes at the page's size. */
suspend fun recognizeStrokes(
    recognizer: Recognizer,
    strokes: List<Stroke>,
    page: Page,
): List<RecognizedLine> = recognizer.recognize(strokes, page.width, page.height)
