package com.dorlarex.inknotes.recognize

/**
 * An index of lines that already have typed text, looked up by a line signature, so a line that
 * is already known doesn't have to be run through the recognizer again.
 */
fun interface KnownLines {
    /** The typed text known for the line with this [signature], given [preContext], or null. */
    fun textFor(signature: String, preContext: String): String?
}
