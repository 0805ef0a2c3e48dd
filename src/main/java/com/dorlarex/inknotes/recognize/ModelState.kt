package com.dorlarex.inknotes.recognize

/** Lifecycle of the on-device handwriting-recognition model. */
sealed class ModelState {
    object Unknown : ModelState()
    data class Unavailable(val reason: String) : ModelState()
    /**
     * Data classes compare by value, so two Ready states with the same tag are equal.
     */
    data class Ready(val languageTag: String) : ModelState()
}
