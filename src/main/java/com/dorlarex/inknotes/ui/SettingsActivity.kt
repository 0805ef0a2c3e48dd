/*
 * Builds the settings screen and keeps it in step with Prefs. onCreate makes a fixed header with a
 * back button and an empty scrollable body, and build fills that body. build runs on each
 * onResume, so a language chosen on the recognition screen shows when the user returns. Each
 * switch or segment writes its preference and calls build again, so every row is redrawn from the
 * stored value rather than from the widget's own state. The display and timings sections show text
 * from the EpdBridgeBackend opened in onCreate and from Metrics.
 */
package com.dorlarex.inknotes.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView

import com.dorlarex.inknotes.data.Prefs
import com.dorlarex.inknotes.data.Template
import com.dorlarex.inknotes.data.label
import com.dorlarex.inknotes.epd.EpdBridgeBackend
import com.dorlarex.inknotes.epd.Metrics

/** Settings: writing, paper, unlock, recognition, and what the display and timings say. */
class SettingsActivity : Activity() {

    private lateinit var prefs: Prefs
    /**
     * Holds only the rows made by build; the header and hairline above it are made once and never
     * rebuilt.
     */
    private lateinit var body: LinearLayout
    /** The backend the note screen uses, opened once for what it says. */
    private lateinit var display: EpdBridgeBackend

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        // Opened once per activity; build reads its describe text again on each rebuild.
        display = EpdBridgeBackend(this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Design.PAPER)
        }
        Eink.insetForStatusBar(root)
        val header = Design.bar(this, 56f, Design.CHROME, 2f, 12f)
        header.addView(Design.IconButton(this, Design.Icon.BACK, 22f, 48f, 48f).apply {
            setOnClickListener { finish() }
        })
        header.addView(Design.text(this, "Settings", 17f, 500))
        root.addView(header)
        root.addView(Design.hairline(this))
        body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(ScrollView(this).apply {
            addView(body)
            // Width -1 (match parent) and height 0 with weight 1, so the scroll view takes all the
            // height left under the header and hairline.
            layoutParams = LinearLayout.LayoutParams(-1, 0, 1f)
        })
        setContentView(root)
    }

    /**
     * Runs after onCreate has made body, and again after RecognitionActivity closes, so the rows
     * always show current values.
     */
    override fun onResume() {
        super.onResume()
        build()
    }

    private fun build() {
        // build is called again from every toggle, so the old rows must go first or each tap would
        // add a second copy of the whole list.
        body.removeAllViews()
        body.addView(Design.sectionLabel(this, "Writing"))
        body.addView(Design.switchRow(this, "Pen pressure", prefs.pressure, true) {
            // The new value is the inverse of the stored one, not the switch's state, and the
            // rebuild then redraws the switch from it.
            prefs.pressure = !prefs.pressure; build()
        })
        body.addView(Design.switchRow(this, "Draw with finger", prefs.drawWithFinger, true) {
            prefs.drawWithFinger = !prefs.drawWithFinger; build()
        })
        body.addView(Design.switchRow(this, "Pinch to zoom", prefs.pinchZoom, true) {
            prefs.pinchZoom = !prefs.pinchZoom; build()
        })

        body.addView(Design.sectionLabel(this, "Paper for new notebooks"))
        val templates = Template.values()
        // Labels and the selected index both come from the same values() order, so segment i maps
        // back to templates[i].
        body.addView(Design.segmented(this, templates.map { it.label() }, templates.indexOf(prefs.defaultTemplate)) {
            prefs.defaultTemplate = templates[it]; build()
        })

        // On a device without a secure lock the section is left out, and the stored requireUnlock
        // value cannot be changed from this screen.
        if (AppLock.deviceIsSecure(this)) {
            body.addView(Design.sectionLabel(this, "Privacy"))
            body.addView(Design.switchRow(this, "Require unlock", prefs.requireUnlock, true) {
                prefs.requireUnlock = !prefs.requireUnlock; build()
            })
        }

        body.addView(Design.sectionLabel(this, "Recognition"))
        body.addView(Design.choiceRow(this, "Recognition", "Language and background reading",
            Prefs.languageName(prefs.language), false) {
            // Returning from this screen triggers onResume, which rebuilds the row with the new
            // language name.
            startActivity(Intent(this, RecognitionActivity::class.java))
        })

        body.addView(Design.sectionLabel(this, "Display"))
        body.addView(Design.sheetNote(this, display.describe))
        body.addView(Design.sectionLabel(this, "Timings"))
        body.addView(Design.sheetNote(this, Metrics.report()))
    }
}
