package com.dorlarex.inknotes.ui

import android.view.View
import android.view.WindowInsets

/** What the e-ink screens need of the window. */
object Eink {
    /** Pads [view]'s top by the status-bar inset, so the screen's content sits below the bar. */
    fun insetForStatusBar(view: View) {
        val top = view.paddingTop
        view.setOnApplyWindowInsetsListener { v, insets ->
            v.setPadding(v.paddingLeft, top + insets.getInsets(WindowInsets.Type.statusBars()).top,
                v.paddingRight, v.paddingBottom)
            insets
        }
    }
}
