package com.dorlarex.inknotes.data

import android.content.Context

/** User preferences. */
class Prefs(context: Context) {
    /**
     * The application context is kept, so holding a Prefs does not keep an activity alive.
     */
    private val p = context.applicationContext.getSharedPreferences("inknotes", Context.MODE_PRIVATE)

    /** Index of the default stroke width for new notebooks. */
    var defaultWidthIndex: Int
        get() = p.getInt("width", 1).coerceIn(0, 3)
        set(v) = p.edit().putInt("width", v.coerceIn(0, 3)).apply()

    /** Pigment density (variable ink). */
    var pressure: Boolean
        get() = p.getBoolean("pressure", true)
        set(v) = p.edit().putBoolean("pressure", v).apply()

    /** Stored as the inverse of the palm rejection setting. */
    var drawWithFinger: Boolean
        get() = !p.getBoolean("palm", true)
        set(v) = p.edit().putBoolean("palm", !v).apply()

    /**
     * Stored by enum name. A missing, null or unknown name reads as RULED instead of throwing.
     */
    var defaultTemplate: Template
        get() = runCatching { Template.valueOf(p.getString("paper", "RULED") ?: "RULED") }.getOrDefault(Template.RULED)
        set(v) = p.edit().putString("paper", v.name).apply()

    /** Library sort order, one of three modes (0..2). */
    var librarySort: Int
        get() = p.getInt("lib_sort", 0).coerceIn(0, 2)
        set(v) = p.edit().putInt("lib_sort", v.coerceIn(0, 2)).apply()

    /** Whether the library sort is ascending. */
    var librarySortAsc: Boolean
        get() = p.getBoolean("lib_sort_asc", false)
        set(v) = p.edit().putBoolean("lib_sort_asc", v).apply()

    /** Whether unlocking is required. */
    var requireUnlock: Boolean
        get() = p.getBoolean("require_unlock", false)
        set(v) = p.edit().putBoolean("require_unlock", v).apply()

    /** Whether pages are indexed for search. */
    var indexForSearch: Boolean
        get() = p.getBoolean("index", true)
        set(v) = p.edit().putBoolean("index", v).apply()

    /** BCP-47 recognition language. */
    var language: String
        get() = p.getString("language", "en-US") ?: "en-US"
        set(v) = p.edit().putString("language", v).apply()

    /** Typed boxes: type size, font, bold. */
    var textSize: Float
        get() = p.getFloat("text_size_f", 30f).coerceIn(8f, 400f)
        set(v) = p.edit().putFloat("text_size_f", v.coerceIn(8f, 400f)).apply()

    /**
     * Clamped to 0..3 on read as well as write, so an out-of-range stored value reads as 0 or 3.
     */
    var textFont: Int
        get() = p.getInt("text_font", 0).coerceIn(0, 3)
        set(v) = p.edit().putInt("text_font", v.coerceIn(0, 3)).apply()

    var textBold: Boolean
        get() = p.getBoolean("text_bold", false)
        set(v) = p.edit().putBoolean("text_bold", v).apply()

    /** Whether pinch-to-zoom is enabled. */
    var pinchZoom: Boolean
        get() = p.getBoolean("pinch", false)
        set(v) = p.edit().putBoolean("pinch", v).apply()

    /** Selected brush index. */
    var brush: Int
        get() = p.getInt("brush", 0)
        set(v) = p.edit().putInt("brush", v).apply()

    companion object {

        /** Languages offered for recognition. */
        val LANGUAGES = listOf(
            "en-US" to "English (US)", "en-GB" to "English (UK)",
            "fr-FR" to "French", "de-DE" to "German", "es-ES" to "Spanish"
        )

        // A tag not in LANGUAGES is shown as the tag itself, so "it-IT" displays as "it-IT".
        fun languageName(tag: String) = LANGUAGES.find { it.first == tag }?.second ?: tag
    }
}
