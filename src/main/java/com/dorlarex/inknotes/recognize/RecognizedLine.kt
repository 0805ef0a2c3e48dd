package com.dorlarex.inknotes.recognize

/** One recognized handwriting line with its ink attribution. */
data class RecognizedLine(
    val text: String,
    val strokeIds: List<Long>,
    val paragraphBreakAfter: Boolean,
    val preContext: String = "",
    val signature: String = "",
)
