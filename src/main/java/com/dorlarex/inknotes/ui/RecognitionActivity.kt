/*
 * Builds a settings screen that shows the on-device recognition model state for each language,
 * lets the user pick a language, and toggles background indexing for search. onCreate sets up a
 * fixed header above a scrolling body, and build() clears and refills that body from prefs and the
 * states map. Every change (a language pick, a switch toggle or a finished refresh) goes through
 * build(). refresh() asks one Recognizer per language for its state on the IO dispatcher, stores
 * each result in states, then rebuilds.
 */
package com.dorlarex.inknotes.ui

import android.app.Activity
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.dorlarex.inknotes.data.Prefs
import com.dorlarex.inknotes.recognize.ModelState
import com.dorlarex.inknotes.recognize.Recognizer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Recognition.
 *
 * Shows the on-device model state for each language and lets the user pick
 * the recognition language.
 */
class RecognitionActivity : Activity() {

    /**
     * SupervisorJob stops one failed launch from cancelling its siblings, and the Main dispatcher
     * makes writes to states and view updates happen on the UI thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var prefs: Prefs
    private lateinit var body: LinearLayout
    /**
     * Keyed by language tag; a missing key means the language has not been checked yet, and
     * build() shows it as "Checking".
     */
    private val states = HashMap<String, ModelState>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Design.PAPER)
        }
        Eink.insetForStatusBar(root)

        val header = Design.bar(this, 56f, Design.CHROME, 2f, 12f)
        header.addView(Design.IconButton(this, Design.Icon.BACK, 22f, 48f, 48f).apply {
            setOnClickListener { finish() }
        })
        header.addView(Design.text(this, "Recognition", 17f, 500))
        root.addView(header)
        root.addView(Design.hairline(this))

        body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(ScrollView(this).apply {
            addView(body)
            // Width -1 matches the parent; height 0 with weight 1 lets the scroll view take
            // whatever space is left below the header.
            layoutParams = LinearLayout.LayoutParams(-1, 0, 1f)
        })

        setContentView(root)
        // Calling build() first shows the "Checking" text at once; refresh() redraws when its
        // results arrive.
        build()
        refresh()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops a pending refresh, so build() never runs against a destroyed activity.
        scope.cancel()
    }

    private fun refresh() {
        scope.launch {
            // Languages are checked one after another and build() runs only once all are done, so
            // one slow model delays every row. Earlier entries in states are not cleared, so
            // "Check again" keeps showing old results until they are replaced.
            Prefs.LANGUAGES.forEach { (tag, _) ->
                val rec = Recognizer(this@RecognitionActivity, tag)
                try {
                    // The result is stored after withContext returns to Main, so the map is only
                    // touched on the UI thread; finally closes each Recognizer even if
                    // refreshState throws.
                    val s = withContext(Dispatchers.IO) { rec.refreshState() }
                    states[tag] = s
                } finally { rec.close() }
            }
            build()
        }
    }

    private fun build() {
        body.removeAllViews()

        val language = prefs.language
        val state = states[language]

        // Headline and detail for the selected language's model state.
        val (headline, detail) = when (state) {
            // A null state means the selected language has not been checked yet; the else branch
            // covers any other ModelState and leaves the detail empty.
            null -> "Checking the " + Prefs.languageName(language) + " model" to "One moment."
            is ModelState.Ready ->
                Prefs.languageName(language) + " is on this device" to
                "Recognition runs entirely here. Nothing is sent off the device."
            is ModelState.Unavailable ->
                Prefs.languageName(language) + " is unavailable" to state.reason
            else -> "Recognition is not ready" to ""
        }

        body.addView(Design.text(this, headline, 17f, 500).apply {
            setPadding(Design.dp(context, 20f), Design.dp(context, 24f),
                Design.dp(context, 20f), 0)
        })
        body.addView(Design.text(this, detail, 13.5f, 400, Design.INK).apply {
            setPadding(Design.dp(context, 20f), Design.dp(context, 8f),
                Design.dp(context, 20f), Design.dp(context, 16f))
            setLineSpacing(0f, 1.4f)
        })

        body.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(Design.dp(context, 20f), 0, Design.dp(context, 20f), Design.dp(context, 6f))
            addView(Design.pillButton(this@RecognitionActivity, "Check again",
                Design.Icon.UNDO, false) { refresh() })
        })

        body.addView(Design.rowRule(this).also {
            (it.layoutParams as LinearLayout.LayoutParams).topMargin =
                Design.dp(it.context, 14f)
        })

        body.addView(Design.sectionLabel(this, "Languages"))
        Prefs.LANGUAGES.forEach { (tag, name) ->
            val s = states[tag]
            val short = when (s) {
                null -> "Checking"
                is ModelState.Ready -> "On this device"
                is ModelState.Unavailable -> "Unavailable"
                else -> ""
            }
            val value = if (s is ModelState.Unavailable) "Unavailable" else ""
            body.addView(Design.rowRule(this))
            // The click lambda captures s from this build, so the check uses the state shown on
            // screen, not a newer one.
            val row = Design.choiceRow(this, name, short, value, tag == language) {
                // An unavailable language can be seen but not chosen.
                if (s !is ModelState.Unavailable) {
                    prefs.language = tag
                    build()
                }
            }
            // Dim the label of an unavailable language.
            if (s is ModelState.Unavailable) {
                // This depends on choiceRow's layout: its second child must be a LinearLayout
                // whose first child is the label, or these casts fail.
                val labelCol = (row.getChildAt(1) as LinearLayout).getChildAt(0) as TextView
                labelCol.setTextColor(Design.TERTIARY)
            }
            body.addView(row)
        }

        body.addView(Design.rowRule(this))
        body.addView(Design.sectionLabel(this, "Background recognition"))
        body.addView(Design.switchRow(this, "Read pages for search when you leave them",
            prefs.indexForSearch, true) {
            // The new value comes from the stored pref, not the switch, and build() redraws the
            // switch to match it.
            prefs.indexForSearch = !prefs.indexForSearch
            build()
        })
        body.addView(Design.sheetNote(this,
            "Runs on the way out of a page, never while the pen is down. Your " +
            "edits to recognised text are kept and never overwritten by a later pass.")
            .apply { setPadding(paddingLeft, Design.dp(context, 10f), paddingRight,
                Design.dp(context, 24f)) })
    }
}
