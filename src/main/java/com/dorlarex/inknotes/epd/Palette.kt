package com.dorlarex.inknotes.epd

/**
 * Whether the page now shown is dark. The panel backend reads it when
 * choosing the flags for a refresh.
 */
object Palette {
    /**
     * Volatile so a change made on one thread is seen by readers on others.
     */
    @Volatile
    var dark: Boolean = false
}
