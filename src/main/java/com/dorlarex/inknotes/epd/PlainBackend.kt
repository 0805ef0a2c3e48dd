package com.dorlarex.inknotes.epd

import android.graphics.Rect

/**
 * The fallback: does nothing with the panel and leaves drawing to Android.
 */
class PlainBackend : DeviceBackend {
    override fun claimWritingSurface(screenRect: Rect, nibPx: Int,
                                     pressure: Boolean, toneLo: Int, toneHi: Int,
                                     whiteInk: Boolean) = Unit
    override fun releaseWritingSurface() = Unit
    /**
     * Every request is ignored. The picture and DRY forms fall through to this by the interface
     * defaults.
     */
    override fun requestUpdate(rect: Rect, quality: UpdateQuality) = Unit
    /**
     * Always false, so callers keep ordinary drawing.
     */
    override val fastPathAvailable = false
    override val fastPathConfirmed = false
    override val describe = "Standard Android drawing"
}
