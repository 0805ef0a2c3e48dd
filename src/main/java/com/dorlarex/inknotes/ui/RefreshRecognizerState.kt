package com.dorlarex.inknotes.ui

import com.dorlarex.inknotes.recognize.ModelState
import com.dorlarex.inknotes.recognize.Recognizer

/** Re-checks the recogniser model. */
suspend fun refreshRecognizerState(recognizer: Recognizer): ModelState = recognizer.refreshState()
