package com.dorlarex.inknotes.epd

/**
 * How clean a refresh should be.
 */
enum class UpdateQuality {
    /** Just enough to show a stroke that is already on screen. */
    FAST,
    /** Default for routine UI. */
    TEXT,
    /** Full redraw that erases ghosts: opening, closing, page turns. */
    CLEAN,
    /** Heavy cleanup before handing the surface back to normal drawing. */
    SCRUB,
    /** Refresh after ink has been drawn, optionally with a picture of the
     *  area. */
    DRY,
    /** The heaviest refresh. */
    RESET,
}
