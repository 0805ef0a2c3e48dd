package com.dorlarex.inknotes.epd

import android.graphics.Bitmap
import android.graphics.Rect

/**
 * Everything device specific InkNotes does with the panel.
 */
interface DeviceBackend {
    /** Ask for the panel to refresh [rect] (screen coordinates). */
    fun requestUpdate(rect: Rect, quality: UpdateQuality)

    /** Same, along with what is on that part of the page. Backends that do
     *  nothing with the picture just refresh the rectangle. */
    fun requestUpdate(rect: Rect, quality: UpdateQuality, picture: Bitmap?) {
        // The default drops the picture, so a backend that only implements the two-argument form
        // still gets every refresh.
        requestUpdate(rect, quality)
    }

    /** Refresh [rect] at [UpdateQuality.DRY], optionally along with what is on
     *  that part of the page. */
    fun requestDry(rect: Rect, picture: Bitmap?) {
        // The picture is dropped here as well; only the rectangle is refreshed, at DRY.
        requestUpdate(rect, UpdateQuality.DRY)
    }
    /**
     * The page is being written on now: make that part of the screen cheap to
     * refresh.
     *
     * [nibPx] is the width of a full-pressure mark on this page in pixels.
     */
    fun claimWritingSurface(screenRect: Rect, nibPx: Int = 3,
                            pressure: Boolean = true,
                            toneLo: Int = 255, toneHi: Int = 255,
                            whiteInk: Boolean = false)

    /**
     * The page is no longer on screen: stop asking about it.
     */
    fun releaseWritingSurface()

    /** True when ink strokes are drawn fast enough to feel like writing. */
    val fastPathAvailable: Boolean

    /** True only when the fast path has been seen to work on this device. */
    val fastPathConfirmed: Boolean

    /** What writing will feel like, in the words shown in the settings. */
    val describe: String
}
