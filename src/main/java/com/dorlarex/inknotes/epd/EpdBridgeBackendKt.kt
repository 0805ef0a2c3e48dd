package com.dorlarex.inknotes.epd

/** The waveform byte written into a ring slot for each quality. */
internal val UpdateQuality.wave: Byte
    get() = when (this) {
        // FAST has its own waveform byte; every other quality shares 2.
        UpdateQuality.FAST -> 4
        UpdateQuality.TEXT, UpdateQuality.CLEAN, UpdateQuality.SCRUB,
        UpdateQuality.DRY, UpdateQuality.RESET -> 2
    }
