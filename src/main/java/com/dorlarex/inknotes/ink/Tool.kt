/*
 * Lists the pen and brush kinds as plain constants with no data or behaviour of their own.
 */
package com.dorlarex.inknotes.ink

/** Which pen/brush is active. */
enum class Tool {
    PEN, PENCIL, HIGHLIGHTER, FINELINER, FOUNTAIN,
    BRUSH, CALLIGRAPHY, MARKER, SOFT, OPACITY, CHARCOAL, PASTEL, INKING, CARTOONIST, OILS,
}
