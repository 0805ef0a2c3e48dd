/*
 * Turns handwriting into editable text and writes it back to the notebook. open resets the
 * results, builds the card and starts recognise. recognise checks the model off the main thread,
 * then readScope reads the selection, the page on screen or every page into results, keyed by page
 * number. fill repaints either the single edit field or the page list and turns on Convert once
 * reading has stopped with some text. commit then replaces the strokes with a TextBox, adds one
 * below, or only records the text in the page index, while the companion's helpers fit a typed
 * size to the handwriting's width.
 */
package com.dorlarex.inknotes.ui

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.dorlarex.inknotes.data.Library
import com.dorlarex.inknotes.data.Page
import com.dorlarex.inknotes.data.PageIndex
import com.dorlarex.inknotes.ink.Stroke
import com.dorlarex.inknotes.ink.StrokeRenderer
import com.dorlarex.inknotes.ink.TextBox
import com.dorlarex.inknotes.ink.TextRenderer
import com.dorlarex.inknotes.recognize.ModelState
import com.dorlarex.inknotes.recognize.RecognizedLine
import com.dorlarex.inknotes.recognize.Recognizer
import com.dorlarex.inknotes.recognize.asText

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.math.abs
import kotlin.math.max

/**
 * Handwriting to text. The sheet reads the handwriting, shows the text so it
 * can be corrected, and then replaces the strokes, inserts the text below
 * them, or only copies it.
 */
class ConvertSheet(private val ctx: Context, private val host: Host) {

    /** What the sheet needs from the screen that opened it. */
    interface Host {
        /**
         * notebook.pages maps a page's position in the notebook to its page number; results and
         * the page and index files are keyed by that number, while pageIndex and
         * PageResult.ordinal are positions.
         */
        val notebook: Library.Notebook
        val pageIndex: Int
        /**
         * When this is null, a PAGE or SELECTION reading stores no result, and an ALL reading
         * loads that page from its file like any other.
         */
        val currentPage: Page?

        fun selectedStrokes(): List<Stroke>

        /**
         * Fetched once per reading; its refreshState runs on the IO dispatcher and recognize on
         * the Default dispatcher.
         */
        fun recognizer(): Recognizer

        val languageName: String
        fun openLanguagePicker()

        /**
         * Raised with true whenever a card is built, and lowered with false from the card's close
         * callback.
         */
        fun modalUp(up: Boolean)

        /** Called once the conversion has written to the pages. */
        fun pageChanged()

        /** A short notice for the writer. */
        fun toast(message: String)
    }

    /**
     * ctx must be an Activity, or building a card fails with a ClassCastException.
     */
    private val act get() = ctx as Activity
    private fun dp(v: Float) = Design.dp(ctx, v)

    /**
     * Replaced on each build, so after editPage returns to the list these point at the newly built
     * card's views.
     */
    private var card: Design.Card? = null
    private var status: TextView? = null
    private var cta: TextView? = null

    // Results by page number, in the order the pages were read.
    private val results = linkedMapOf<Int, PageResult>()
    /**
     * Fixed by open; ALL builds the scrolling list, and the other two scopes build the single edit
     * field.
     */
    private var scope = Scope.PAGE
    private var mode = Mode.REPLACE
    /**
     * What size a converted page is written at. 0 matches each box to the
     * handwriting; higher values pick TextBox.SIZES[sizeChoice - 1].
     */
    private var sizeChoice = 0
    /**
     * Only created when scope is not ALL, so fillOne and commit find it null on a whole-notebook
     * reading.
     */
    private var editField: EditText? = null
    private var countLine: TextView? = null

    private var sizeHost: FrameLayout? = null
    private var sizeNote: TextView? = null
    private var modeHost: FrameLayout? = null
    private var modeNote: TextView? = null

    private var listScroll: View? = null
    private var listBox: LinearLayout? = null

    /**
     * True from the start of recognise until reading ends; setCtaReady uses it to show "Reading"
     * on the dimmed button.
     */
    private var running = false
    /** The reading under way, cancelled when its card is closed. */
    private var reading: Job? = null

    /**
     * @param initial the scope to read; SELECTION falls back to PAGE when
     *   nothing is selected
     */
    fun open(initial: Scope) {
        // For example, open(SELECTION) with no strokes selected reads the whole current page.
        scope = if (initial == Scope.SELECTION && host.selectedStrokes().isEmpty()) Scope.PAGE else initial
        // readScope skips page numbers already in results on an ALL reading, so clearing here
        // makes each open read every page again.
        results.clear()
        // The views and the Convert button must exist before recognise, because its first
        // setCtaReady and fill calls paint into them.
        build()
        recognise()
    }

    private fun build() {
        host.modalUp(true)
        // Closing the card lowers the modal and cancels any reading still under way.
        val card = Design.Card(act, "Convert to text") { host.modalUp(false); reading?.cancel() }
        this.card = card

        status = Design.text(ctx, "Reading the handwriting", 14f, 400, Design.INK).apply {
            setPadding(0, dp(12f), 0, 0); setLineSpacing(0f, 1.3f)
        }
        card.content(status!!)

        if (scope == Scope.ALL) {
            listBox = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
            listScroll = object : ScrollView(ctx) {
                // Capped so a long list scrolls inside the card.
                override fun onMeasure(w: Int, h: Int) {
                    // Whatever height the parent offers, the list is measured at most 320dp tall.
                    super.onMeasure(w, MeasureSpec.makeMeasureSpec(dp(320f), MeasureSpec.AT_MOST))
                }
            }.apply {
                isVerticalScrollBarEnabled = false
                addView(listBox)
                layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10f) }
                visibility = View.GONE
            }
            card.content(listScroll!!)
        } else {
            editField = textField(minLines = 2, maxLines = 6).apply {
                visibility = View.GONE
                layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12f) }
            }
            card.content(editField!!)
            countLine = Design.text(ctx, "", 12.5f, 400, Design.INK).apply {
                setPadding(0, dp(8f), 0, 0)
                visibility = View.GONE
            }
            card.content(countLine!!)
        }

        sizeHost = FrameLayout(ctx).apply { layoutParams = LinearLayout.LayoutParams(-1, -2) }
        card.content(sizeHost!!)
        sizeNote = Design.text(ctx, "", 12.5f, 400, Design.INK).apply {
            setPadding(0, dp(8f), 0, 0); setLineSpacing(0f, 1.35f)
        }
        card.content(sizeNote!!)
        modeHost = FrameLayout(ctx).apply { layoutParams = LinearLayout.LayoutParams(-1, -2) }
        card.content(modeHost!!)
        modeNote = Design.text(ctx, "", 12.5f, 400, Design.INK).apply {
            setPadding(0, dp(8f), 0, 0); setLineSpacing(0f, 1.35f)
        }
        card.content(modeNote!!)
        paintMode()
        paintSize()

        card.content(Design.text(ctx, "Language \u00b7 ${host.languageName}", 12.5f, 400, Design.INK).apply {
            setPadding(0, dp(14f), 0, 0)
            isClickable = true
            setOnClickListener { host.openLanguagePicker() }
        })

        card.buttons(
            Triple("Cancel", false, { false }),
            Triple("Convert", true, {
                commit(); false
            }),
        )
        // The last button is Convert, given the order above; with no buttons cta stays null and
        // setCtaReady does nothing.
        cta = card.buttonViews.lastOrNull()
        setCtaReady(false)
        card.show(560f)
    }

    /** The Convert button is only live once something readable has come back. */
    private fun setCtaReady(ready: Boolean) {
        // The button is disabled through clickability and dimmed to 45% alpha rather than through
        // isEnabled.
        val b = cta ?: return
        b.isClickable = ready
        b.alpha = if (ready) 1f else .45f
        // Counts pages that are not skipped and have non-blank text, the same test commit uses to
        // pick its work.
        val readyPages = results.values.count { !it.skipped && it.text.isNotBlank() }
        // For example, during a reading the label is "Reading"; on ALL with 3 ready pages it is
        // "Convert 3 pages", and with 1 it is "Convert 1 page".
        b.text = when {
            !ready && running -> "Reading"
            scope == Scope.ALL -> "Convert $readyPages page${if (readyPages == 1) "" else "s"}"
            else -> "Convert"
        }
    }

    /** The three ways to land, with a note on what the chosen one does. */
    private fun paintMode() {
        // This local host is the FrameLayout for the mode control and shadows the Host field
        // inside this method.
        val host = modeHost ?: return
        val modes = listOf(
            Mode.REPLACE to "Replace",
            Mode.INSERT_BELOW to "Insert below",
            Mode.COPY to "Copy",
        )
        // The segmented control is rebuilt from scratch on each choice, because its callback calls
        // paintMode again.
        host.removeAllViews()
        host.addView(Design.segmented(ctx, modes.map { it.second }, modes.indexOfFirst { it.first == mode }) {
            mode = modes[it].first
            paintMode()
        }.also {
            (it.layoutParams as? LinearLayout.LayoutParams)?.apply {
                topMargin = dp(18f); leftMargin = 0; rightMargin = 0
            }
        })
        modeNote?.text = when (mode) {
            Mode.REPLACE -> "The strokes are removed and a text box takes their place. Undo brings the handwriting back."
            Mode.INSERT_BELOW -> "The handwriting stays where it is and a text box is added underneath."
            Mode.COPY -> "The page is left untouched. The text goes to the clipboard and into search."
        }
        // Repainted so the size row hides when COPY is picked and comes back otherwise.
        paintSize()
    }

    /** Copy writes nothing to the page, so it has no size to choose. */
    private fun paintSize() {
        // As in paintMode, host here is the size FrameLayout, not the Host interface.
        val host = sizeHost ?: return
        val copying = mode == Mode.COPY
        host.visibility = if (copying) View.GONE else View.VISIBLE
        sizeNote?.visibility = if (copying) View.GONE else View.VISIBLE
        if (copying) {
            host.removeAllViews()
            return
        }
        // "Match" takes segment 0, so segment i of the stored sizes is i - 1 in TextBox.SIZES;
        // picking segment 2 means SIZES[1].
        val labels = listOf("Match") + TextBox.SIZE_LABELS
        host.removeAllViews()
        host.addView(Design.segmented(ctx, labels, sizeChoice) {
            sizeChoice = it
            paintSize()
        }.also {
            (it.layoutParams as? LinearLayout.LayoutParams)?.apply {
                topMargin = dp(18f); leftMargin = 0; rightMargin = 0
            }
        })
        sizeNote?.text = if (sizeChoice == 0) "As wide as the handwriting it came from."
            else "One size, whatever the handwriting was."
    }

    /** A multi-line text field for correcting what was read. */
    private fun textField(minLines: Int, maxLines: Int): EditText {
        val e = EditText(ctx)
        e.setTextColor(Design.INK); e.setHintTextColor(Design.INK)
        e.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        e.minLines = minLines; e.maxLines = maxLines
        e.gravity = Gravity.TOP or Gravity.START
        e.isCursorVisible = false
        e.setLineSpacing(0f, 1.25f)
        e.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
            InputType.TYPE_TEXT_FLAG_MULTI_LINE
        e.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_FLAG_NO_FULLSCREEN
        e.background = GradientDrawable().apply {
            cornerRadius = Design.dpf(ctx, 10f); setColor(Design.PAPER)
            setStroke(Design.dp(ctx, 1.5f), Design.OUTLINE)
        }
        e.setPadding(dp(14f), dp(12f), dp(14f), dp(12f))
        // On API 33 and up, stylus handwriting input into the field is turned off.
        if (Build.VERSION.SDK_INT >= 33) e.setAutoHandwritingEnabled(false)
        // Not focusable until tapped, so the keyboard only comes up when the
        // writer asks for it.
        e.isFocusable = false; e.isFocusableInTouchMode = false
        e.isClickable = true
        // The first tap makes the field focusable, moves the caret to the end of the text and asks
        // for the soft keyboard.
        e.setOnClickListener {
            e.isFocusable = true; e.isFocusableInTouchMode = true
            if (e.requestFocus()) e.setSelection(e.text.length)
            (ctx.getSystemService(Context.INPUT_METHOD_SERVICE)
                as InputMethodManager).showSoftInput(e, InputMethodManager.SHOW_IMPLICIT)
        }
        return e
    }

    /** Reads what it must, then shows what it read. */
    private fun recognise() {
        val recognizer = host.recognizer()
        running = true
        setCtaReady(false)
        // The coroutine runs on the main thread, so the view updates after each withContext call
        // are made on the UI thread.
        reading = MainScope().launch {
            val state = withContext(Dispatchers.IO) { recognizer.refreshState() }
            // Any state but Ready closes the card; Unavailable carries its own reason for the
            // toast, and every other state gets a generic notice.
            if (state !is ModelState.Ready) {
                running = false
                card?.dismiss()
                if (state is ModelState.Unavailable) host.toast(state.reason)
                else host.toast("Handwriting recognition is not ready yet.")
                return@launch
            }
            // A failure other than cancellation becomes a toast, and fill still runs, so pages
            // read before the failure stay in the list.
            try {
                readScope(recognizer)
            } catch (e: CancellationException) {
                // The card was closed: nothing more is read or shown.
                throw e
            } catch (e: Exception) {
                host.toast("Recognition failed: ${e.message}")
            }
            running = false
            fill()
        }
    }

    /** Reads the pages in scope one at a time. */
    private suspend fun readScope(recognizer: Recognizer) {
        val notebook = host.notebook
        when (scope) {
            Scope.SELECTION, Scope.PAGE -> {
                // With no page in memory nothing is stored, and fillOne then shows "Nothing to
                // read."
                val page = host.currentPage ?: return
                val strokes = if (scope == Scope.SELECTION) host.selectedStrokes()
                    else page.strokes.toList()
                // The result is stored under the page number, which currentResult looks up again
                // the same way.
                val pageNumber = notebook.pages[host.pageIndex]
                results[pageNumber] = readOne(
                    recognizer, pageNumber, host.pageIndex,
                    strokes, page.width, page.height,
                )
            }
            // ordinal is the page's position and number its page number; the two differ whenever
            // pages are not numbered by position.
            Scope.ALL -> notebook.pages.forEachIndexed { ordinal, number ->
                if (results.containsKey(number)) return@forEachIndexed
                // The page on screen is read from memory rather than from its file.
                if (ordinal == host.pageIndex && host.currentPage != null) {
                    val current = host.currentPage!!
                    results[number] = readOne(
                        recognizer, number, ordinal,
                        current.strokes.toList(), current.width, current.height,
                    )
                } else {
                    // Pages not on screen are opened from their file and closed in the finally
                    // even if loading or reading throws.
                    val page = Page(notebook.pageFile(number), template = notebook.template)
                    try {
                        page.load()
                        results[number] = readOne(
                            recognizer, number, ordinal,
                            page.strokes.toList(), page.width, page.height,
                        )
                    } finally { page.close() }
                }
                // Filling after each page makes the list grow as reading goes; running is still
                // true, so the status counts pages read and Convert stays dim.
                fill()
            }
        }
    }

    /**
     * Reads one page's strokes into a PageResult, keeping the stroke count so the list can tell an
     * empty page from an unreadable one.
     */
    private suspend fun readOne(
        recognizer: Recognizer, pageNumber: Int, ordinal: Int,
        strokes: List<Stroke>, width: Float, height: Float,
    ): PageResult {
        // A page without strokes is stored as skipped with a stroke count of 0, which the list
        // labels "Empty".
        if (strokes.isEmpty()) return PageResult(pageNumber, ordinal,
            emptyList(), "", 0, skipped = true)
        val lines = withContext(Dispatchers.Default) {
            recognizer.recognize(strokes, width, height)
        }
        val text = lines.asText()
        // Blank text marks the page skipped but keeps its real stroke count, so the list labels it
        // "Skipped" rather than "Empty".
        return PageResult(pageNumber, ordinal, lines, text, strokes.size, skipped = text.isBlank())
    }

    /** A single page gets the editable field; the whole notebook gets a list. */
    private fun fill() {
        if (scope == Scope.ALL) fillList() else fillOne()
        // Convert is enabled only after reading has ended and at least one page holds non-skipped,
        // non-blank text.
        val done = !running && results.values.any { !it.skipped && it.text.isNotBlank() }
        setCtaReady(done)
    }

    /**
     * The result for the page on screen, or null if that page was never read, such as when
     * currentPage was null.
     */
    private val currentResult get() = results[host.notebook.pages[host.pageIndex]]

    /**
     * Shows the on-screen page's text for correction, or a status line when there is nothing to
     * show.
     */
    private fun fillOne() {
        val r = currentResult
        // On ALL there is no field; during a reading with no result yet, the "Reading" status is
        // left as it is.
        if (editField == null || (running && r == null)) return
        if (r == null || r.skipped) {
            status?.text = if (r == null) "Nothing to read."
                else "Nothing here could be read as writing."
            return
        }
        status?.visibility = View.GONE
        editField?.setText(r.text); editField?.visibility = View.VISIBLE
        // For example, 12 strokes in 1 line gives "12 strokes · 1 line · tap the text to fix
        // anything the reader got wrong".
        countLine?.text = "${r.strokeCount} stroke${if (r.strokeCount == 1) "" else "s"}" +
            " \u00b7 ${r.lines.size} line${if (r.lines.size == 1) "" else "s"}" +
            " \u00b7 tap the text to fix anything the reader got wrong"
        countLine?.visibility = View.VISIBLE
    }

    /**
     * Rebuilds the list from results in reading order, one row per page, with a status line above
     * it.
     */
    private fun fillList() {
        val box = listBox ?: return
        val values = results.values
        // Counts pages holding any strokes, including those skipped because nothing readable came
        // back.
        val withInk = values.count { it.strokeCount > 0 }
        val strokes = values.sumOf { it.strokeCount }
        status?.text = if (running) "Reading ${values.size} of ${host.notebook.pages.size} pages"
            else inkSummary(withInk, strokes)

        // Every call clears and rebuilds all rows, so row state lives only in the PageResult
        // objects.
        box.removeAllViews()
        values.forEach { r ->
            if (box.childCount > 0) box.addView(Design.rowRule(ctx))
            // What state this page is in
            val sub = when {
                r.strokeCount == 0 -> "Empty"
                r.skipped -> "Skipped"
                r.edited -> "Edited"
                else -> "Ready"
            }
            // The row shows the first non-blank line; a page with ink but no text reads "No text
            // found", and an empty page shows nothing.
            val s = r.text.lineSequence().firstOrNull { it.isNotBlank() }
                ?: if (r.strokeCount == 0) "" else "No text found"
            box.addView(Design.choiceRow(ctx, s, "", sub, false) {
                // Tapping a skipped row does nothing, so the only way back into a page is through
                // a row that still has text.
                if (!r.skipped) editPage(r)
            }.apply {
                setPadding(0, 0, 0, 0)
                // the page number takes the place of the row's icon
                (getChildAt(0) as? ImageView)?.let { _ ->
                    val label = String.format("%02d", r.ordinal + 1)
                    val number = Design.text(ctx, label, 12.5f, 500,
                        if (r.skipped) Design.TERTIARY else Design.INK)
                    removeViewAt(0)
                    addView(number.apply {
                        layoutParams = LinearLayout.LayoutParams(dp(26f), -2)
                            .apply { rightMargin = dp(12f) }
                    }, 0)
                }
            })
        }
        listScroll?.visibility = if (values.isEmpty()) View.GONE else View.VISIBLE
    }

    /** A page's reading, corrected or skipped, before anything is written. */
    private fun editPage(r: PageResult) {
        // The list card is closed first; each button and the close callback of the page card
        // rebuild it with build and fill.
        card?.dismiss(true)
        val card = Design.Card(act, "Page ${r.ordinal + 1}") { build(); fill() }
        val field = textField(minLines = 3, maxLines = 10)
        field.setText(r.text)
        card.content(field.apply {
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14f) }
        })
        card.buttons(
            Triple("Skip this page", false, { r.skipped = true; build(); fill(); true }),
            Triple("Done", true, {
                // Trailing whitespace is dropped; edited is set only when the text really changed,
                // and skipped follows whether the text is blank.
                val text = field.text.toString().trimEnd()
                if (text != r.text) { r.text = text; r.edited = true }
                r.skipped = text.isBlank()
                build(); fill(); true
            }),
        )
        card.show(560f)
    }

    /** Applies the chosen mode to every page that has text to convert. */
    private fun commit() {
        // Unsaved corrections in the single field are taken first; the field is visible only when
        // a readable result was shown, and the page is then marked edited even if nothing changed.
        editField?.let { e ->
            currentResult?.let { r ->
                if (e.visibility == View.VISIBLE) {
                    r.text = e.text.toString().trimEnd(); r.edited = true
                }
            }
        }
        // Only pages that are not skipped and have non-blank text are written.
        val work = results.values.filter { !it.skipped && it.text.isNotBlank() }
        if (work.isEmpty()) { host.toast("Nothing to convert."); return }

        val notebook = host.notebook
        var converted = 0
        // An exception on one page goes out through the finally, so later pages are left alone and
        // pageChanged is not called.
        work.forEach { r ->
            // The page on screen is worked on in memory rather than reloaded
            // from its file.
            val current = if (r.ordinal == host.pageIndex) host.currentPage else null
            // A page loaded from its file here is closed in the finally below, even if loading
            // throws. The page on screen belongs to the host and is never closed here.
            val page = current ?: Page(notebook.pageFile(r.pageNumber), template = notebook.template)
            try {
                if (current == null) page.load()
                // A selection uses the host's selected strokes; otherwise the ids come from the
                // recognized lines, and from every stroke on the page if the lines list none.
                val ids = if (scope == Scope.SELECTION) host.selectedStrokes().map { it.id }
                    else r.lines.flatMap { it.strokeIds }.ifEmpty { page.strokes.map { s -> s.id } }
                // Placed by the strokes' bounds, sized by the written ink.
                val tight = boundsOf(page, ids)
                // With no matching strokes, the text is placed in a band from 60 to 160 down the
                // page, inset 60 from each side.
                val bounds = tight ?: RectF(60f, 60f, page.width - 60f, 160f)
                // The written bounds sit inside the inked bounds and set the text's size and left
                // edge; the wider bounds set its top.
                val ink = writtenBounds(page, ids) ?: bounds
                // A page index is loaded for every page written, whatever the mode, so the text
                // becomes searchable.
                val index = PageIndex(notebook.indexFile(r.pageNumber)).load()

                when (mode) {
                    Mode.REPLACE -> {
                        val size = chosenSize(r, ink.width())
                        // shifted left so the text's ink, not its box, starts
                        // where the handwriting does
                        val origin = (ink.left - inkLead(r.text, size)).coerceAtLeast(0f)
                        // The widest typed line at the chosen size, passed to boxWidth so the box
                        // is never narrower than the text.
                        val wrote = TextRenderer.widestLine(r.text, size, MATCH_FONT, MATCH_BOLD)
                        page.replaceWithText(ids,
                            TextBox(page.newStrokeId(), origin, bounds.top,
                                boxWidth(ink.width(), wrote,
                                    page.width - origin - 20f), r.text, size))
                        index.setUserText(r.text, bounds, ids)
                    }
                    Mode.INSERT_BELOW -> {
                        // The box starts 12 below the strokes, but no lower than 80 above the
                        // bottom of the page.
                        val top = (bounds.bottom + 12f).coerceAtMost(page.height - 80f)
                        val size = chosenSize(r, ink.width())
                        // the text's ink starts where the handwriting does, as on Replace
                        val origin = (ink.left - inkLead(r.text, size)).coerceAtLeast(0f)
                        page.addText(TextBox(page.newStrokeId(), origin, top,
                            (page.width - origin - 40f).coerceAtLeast(TextBox.MIN_WIDTH), r.text, size))
                        index.setUserText(r.text, bounds, ids)
                    }
                    Mode.COPY -> {
                        // Copy writes only the index; just the page on screen goes to the
                        // clipboard, so an ALL copy puts at most one page's text there.
                        index.setUserText(r.text, bounds, ids)
                        if (r.ordinal == host.pageIndex) {
                            val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE)
                                as ClipboardManager
                            cm.setPrimaryClip(ClipData.newPlainText("note", r.text))
                        }
                    }
                }
                // Counts pages written without an exception; the notice below uses it.
                converted++
            } finally { if (current == null) page.close() }
        }
        host.pageChanged()

        // For example, REPLACE on two pages shows "Converted 2 pages. Undo brings the handwriting
        // back."
        val words = when (mode) {
            Mode.REPLACE -> "Converted $converted page${if (converted == 1) "." else "s."}" +
                " Undo brings the handwriting back."
            Mode.INSERT_BELOW -> "Text added below the handwriting on $converted page${if (converted == 1) "." else "s."}"
            Mode.COPY -> if (converted == 1) "Copied, and searchable. The handwriting is untouched."
                else "Saved for search on $converted pages."
        }
        host.toast(words)
    }

    /** The size the text is written at, from the handwriting under it. */
    private fun chosenSize(r: PageResult, inkWidth: Float): Float = if (sizeChoice == 0)
        // With nothing measurable to match, fall back to the default size.
        sizeToFit(r.text, inkWidth) ?: TextBox.DEFAULT_SIZE
    else TextBox.SIZES.getOrElse(sizeChoice - 1) { TextBox.DEFAULT_SIZE }

    /** Bounds of the pen positions, widened by half the stroke width at each point. */
    private fun writtenBounds(p: Page, ids: List<Long>): RectF? {
        // Turned into a set so each stroke's id is checked in constant time.
        val set = ids.toHashSet()
        var x0 = Float.MAX_VALUE; var y0 = Float.MAX_VALUE
        // The starting bounds are inverted, so if no point matches, x1 stays below x0 and null is
        // returned.
        var x1 = -Float.MAX_VALUE; var y1 = -Float.MAX_VALUE
        for (s in p.strokes) {
            if (s.id !in set) continue
            for (i in 0 until s.pointCount) {
                // Each point widens the bounds by half the rendered stroke width at that point, so
                // thick pen lines are fully covered.
                val r = StrokeRenderer.widthAt(s, i) / 2f
                val x = s.x(i); val y = s.y(i)
                if (x - r < x0) x0 = x - r
                if (x + r > x1) x1 = x + r
                if (y - r < y0) y0 = y - r
                if (y + r > y1) y1 = y + r
            }
        }
        return if (x1 < x0) null else RectF(x0, y0, x1, y1)
    }

    /**
     * The union of the inkedBounds of the strokes whose ids are listed, or null when none of them
     * is on the page.
     */
    private fun boundsOf(p: Page, ids: List<Long>): RectF? =
        p.strokes.filter { it.id in ids }.fold(null as RectF?) { acc, s ->
            val r = s.inkedBounds()
            acc?.apply { union(r) } ?: r
        }

    /** One page's reading. */
    class PageResult(
        val pageNumber: Int,
        val ordinal: Int,
        var lines: List<RecognizedLine>,
        var text: String,
        var strokeCount: Int,
        var skipped: Boolean,
        var edited: Boolean = false,
    )

    enum class Scope { SELECTION, PAGE, ALL }

    enum class Mode { REPLACE, INSERT_BELOW, COPY }

    companion object {
        /**
         * Every measurement and the replacing text box use the same font and weight, so the sizes
         * fitted here match what is drawn.
         */
        const val MATCH_BOLD = false
        const val MATCH_FONT = 0
        /**
         * Fitted sizes are clamped between 10 and 600.
         */
        const val MAX_MATCHED = 600f
        const val MIN_MATCHED = 10f
        /**
         * The size text is first measured at, to make the first guess.
         */
        const val SIZE_PROBE = 400f

        /**
         * The size whose glyphs span the handwriting's own width: a first
         * guess from the span at SIZE_PROBE, then up to four corrections
         * against the span measured at the guessed size.
         */
        fun sizeToFit(text: String, handwritingWidth: Float): Float? {
            // With no measurable ink span, such as text with nothing to draw, there is no size to
            // fit.
            val (probeLeft, probeRight) = TextRenderer.inkSpan(text, SIZE_PROBE, MATCH_FONT, MATCH_BOLD)
                ?: return null
            // For example, handwriting 300 wide and text spanning 600 at the probe size gives a
            // first guess of 200.
            var size = sizeForWidth(handwritingWidth, probeRight - probeLeft) ?: return null
            repeat(4) {
                val (left, right) = TextRenderer.inkSpan(text, size, MATCH_FONT, MATCH_BOLD) ?: return size
                val typed = right - left
                // The search stops once the typed span is within 1 of the handwriting, or when the
                // span measures zero or less.
                if (typed <= 0f || abs(typed - handwritingWidth) <= 1f) return size
                // Each step scales the size by the ratio of the widths: at size 200 a span of 280
                // against 300 gives about 214.3, clamped as before.
                size = (size * handwritingWidth / typed).coerceIn(MIN_MATCHED, MAX_MATCHED)
            }
            return size
        }

        /** How far the text's first ink sits from the start of its box. */
        fun inkLead(text: String, size: Float): Float =
            TextRenderer.inkSpan(text, size, MATCH_FONT, MATCH_BOLD)?.first?.coerceAtLeast(0f) ?: 0f

        /** The size at which text spanning [typedAtProbe] at SIZE_PROBE spans [handwritingWidth]. */
        fun sizeForWidth(handwritingWidth: Float, typedAtProbe: Float): Float? {
            // A zero or negative width on either side gives no size, and chosenSize then uses the
            // default size.
            if (handwritingWidth <= 0f || typedAtProbe <= 0f) return null
            // For example, handwriting 150 wide and text spanning 1200 at the probe size gives 150
            // × 400 / 1200 = 50.
            return (handwritingWidth * SIZE_PROBE / typedAtProbe).coerceIn(MIN_MATCHED, MAX_MATCHED)
        }

        /** Never narrower than the handwriting or the typed text, never wider than the room left. */
        fun boxWidth(handwritingWidth: Float, typedWidth: Float, room: Float): Float =
            max(handwritingWidth + 40f, typedWidth + 4f)
                .coerceAtLeast(TextBox.MIN_WIDTH).coerceAtMost(room)

        /**
         * For example, 2 pages with 40 strokes gives "2 pages hold handwriting · 40 strokes".
         */
        fun inkSummary(withInk: Int, strokes: Int): String =
            "$withInk page${if (withInk == 1) " holds" else "s hold"} handwriting \u00b7 $strokes strokes"
    }
}
