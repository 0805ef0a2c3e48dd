package com.dorlarex.inknotes.ui

import com.dorlarex.inknotes.recognize.ModelState
import com.dorlarex.inknotes.recognize.Recognizer

/**
 * Current model state, re-read from the recognizer.
 */
internal suspend fun refreshSelectionState(recognizer: Recognizer): ModelState {
    // Nothing is cached here; every call asks the recognizer again.
    return recognizer.refreshState()
}
