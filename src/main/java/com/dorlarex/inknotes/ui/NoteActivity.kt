package com.dorlarex.inknotes.ui

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.dorlarex.inknotes.data.Library
import com.dorlarex.inknotes.data.Page
import com.dorlarex.inknotes.data.PageExport
import com.dorlarex.inknotes.data.Prefs
import com.dorlarex.inknotes.data.SerialJobs
import com.dorlarex.inknotes.data.ThumbnailGate
import com.dorlarex.inknotes.data.Template
import com.dorlarex.inknotes.data.label
import com.dorlarex.inknotes.epd.EpdBridgeBackend
import com.dorlarex.inknotes.epd.Metrics
import com.dorlarex.inknotes.epd.Palette
import com.dorlarex.inknotes.ink.BRUSHES
import com.dorlarex.inknotes.ink.Stroke
import com.dorlarex.inknotes.ink.StrokeRenderer
import com.dorlarex.inknotes.ink.TextBox
import com.dorlarex.inknotes.ink.Tool
import com.dorlarex.inknotes.ink.label
import com.dorlarex.inknotes.recognize.ModelState
import com.dorlarex.inknotes.recognize.Recognizer
import com.dorlarex.inknotes.recognize.asText

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** The note screen: one notebook page on the canvas, with the tools, pages, paper, convert and share. */
class NoteActivity : Activity(), ConvertSheet.Host {

    private lateinit var prefs: Prefs
    private lateinit var library: Library
    override lateinit var notebook: Library.Notebook
    override var pageIndex = 0
    override var currentPage: Page? = null
    /** Whether a shared PDF carries the recognized text layer. */
    var shareTextLayer = false
    val thumbGate = ThumbnailGate()

    lateinit var canvas: NoteCanvasView
    private val scope = MainScope()
    private var rec: Recognizer? = null
    private val buttons = HashMap<Design.Icon, Design.IconButton>()
    private lateinit var pageLabel: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        library = Library(this)
        notebook = intent.getStringExtra(EXTRA_NOTEBOOK)?.let { library.byId(it) } ?: run { finish(); return }
        library.touch(notebook)

        canvas = NoteCanvasView(this).apply {
            backend = EpdBridgeBackend(this@NoteActivity)
            tool = BRUSHES.getOrElse(prefs.brush) { Tool.PEN }
            penWidth = WIDTHS[prefs.defaultWidthIndex]
            onPageChanged = { refreshControls() }
            onSelectionChanged = { refreshControls() }
            onTextTap = { id, x, y -> editText(id, x, y) }
        }
        Palette.dark = Design.dark

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Design.PAPER)
        }
        Eink.insetForStatusBar(root)
        val bar = Design.bar(this, 56f, Design.CHROME, 2f, 4f)
        fun button(icon: Design.Icon, action: () -> Unit) =
            Design.IconButton(this, icon, 20f, 34f, 48f).also {
                it.setOnClickListener { action() }
                buttons[icon] = it
                bar.addView(it)
            }
        button(Design.Icon.BACK) { finish() }
        button(Design.Icon.PEN) {
            if (canvas.mode == NoteCanvasView.Mode.WRITE && canvas.tool != Tool.HIGHLIGHTER) penCard()
            else setTool(BRUSHES.getOrElse(prefs.brush) { Tool.PEN })
        }
        button(Design.Icon.MARKER) { setTool(Tool.HIGHLIGHTER) }
        button(Design.Icon.ERASER) { canvas.mode = NoteCanvasView.Mode.ERASE; refreshControls() }
        button(Design.Icon.LASSO) { canvas.mode = NoteCanvasView.Mode.LASSO; refreshControls() }
        button(Design.Icon.TEXT) { canvas.mode = NoteCanvasView.Mode.TEXT; refreshControls() }
        button(Design.Icon.UNDO) { canvas.undo() }
        button(Design.Icon.REDO) { canvas.redo() }
        button(Design.Icon.DELETE) { canvas.deleteSelection() }
        bar.addView(View(this), LinearLayout.LayoutParams(0, 1, 1f))
        button(Design.Icon.ARROW_UP) { turnTo(pageIndex - 1) }
        pageLabel = Design.text(this, "", 14f, 500).also { bar.addView(it) }
        button(Design.Icon.ARROW_DOWN) { turnTo(pageIndex + 1) }
        button(Design.Icon.ADD) { library.addPage(notebook); turnTo(notebook.pages.size - 1) }
        button(Design.Icon.PAGES) { paperCard() }
        button(Design.Icon.NOTE) { convertCard() }
        button(Design.Icon.SHARE) { shareCard() }
        root.addView(bar)
        root.addView(Design.hairline(this))
        root.addView(canvas, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)

        openPage(intent.getIntExtra(EXTRA_PAGE, 0))
        intent.getParcelableExtra(EXTRA_HIGHLIGHT, RectF::class.java)?.let { canvas.highlight(it) }
    }

    override fun onResume() {
        super.onResume()
        canvas.pinchEnabled = prefs.pinchZoom
        canvas.fingerDraws = prefs.drawWithFinger
        StrokeRenderer.pressureEnabled = prefs.pressure
    }

    override fun onPause() {
        super.onPause()
        leavePage()
    }

    override fun onDestroy() {
        super.onDestroy()
        currentPage?.close()
        rec?.close()
        scope.cancel()
    }

    private fun openPage(index: Int) {
        pageIndex = index.coerceIn(0, notebook.pages.size - 1)
        currentPage = Page(notebook.pageFile(notebook.pages[pageIndex]), template = notebook.template)
            .also { it.load() }
        canvas.page = currentPage
        refreshControls()
    }

    private fun turnTo(index: Int) {
        if (index !in notebook.pages.indices || index == pageIndex && currentPage != null) return
        leavePage()
        currentPage?.close()
        openPage(index)
    }

    /** On the way out of a page: the log is kept, the shelf picture and the search reading brought up to date. */
    private fun leavePage() {
        val p = currentPage ?: return
        p.sync()
        p.maybeCompact()
        val n = notebook.pages[pageIndex]
        val thumb = notebook.thumbFile(n)
        if (thumbGate.shouldWrite(p, p.revision, thumb.exists())) {
            val snapshot = PageExport.snapshot(p)
            val revision = p.revision
            scope.launch(Dispatchers.IO) { writeThumbnail(this@NoteActivity, snapshot, thumb, p, revision) }
        }
        if (prefs.indexForSearch) {
            val strokes = p.strokes.toList()
            val revision = p.revision; val count = p.strokeCount
            val index = notebook.indexFile(n); val language = prefs.language
            val app = applicationContext
            indexJobs.enqueue(notebook.pageFile(n).path) {
                indexPage(index, revision, count, app, language, strokes, p.width, p.height)
            }
        }
        Metrics.dump(this)
    }

    private fun setTool(t: Tool) {
        canvas.mode = NoteCanvasView.Mode.WRITE
        canvas.tool = t
        canvas.penWidth = WIDTHS[prefs.defaultWidthIndex] * if (t == Tool.HIGHLIGHTER) HIGHLIGHTER_SCALE else 1f
        refreshControls()
    }

    private fun refreshControls() {
        val p = currentPage
        val mode = canvas.mode
        fun on(icon: Design.Icon, v: Boolean) { buttons[icon]?.isSelected = v }
        on(Design.Icon.PEN, mode == NoteCanvasView.Mode.WRITE && canvas.tool != Tool.HIGHLIGHTER)
        on(Design.Icon.MARKER, mode == NoteCanvasView.Mode.WRITE && canvas.tool == Tool.HIGHLIGHTER)
        on(Design.Icon.ERASER, mode == NoteCanvasView.Mode.ERASE)
        on(Design.Icon.LASSO, mode == NoteCanvasView.Mode.LASSO)
        on(Design.Icon.TEXT, mode == NoteCanvasView.Mode.TEXT)
        buttons[Design.Icon.UNDO]?.isEnabled = p?.canUndo == true
        buttons[Design.Icon.REDO]?.isEnabled = p?.canRedo == true
        buttons[Design.Icon.DELETE]?.visibility = if (canvas.selection.isEmpty) View.GONE else View.VISIBLE
        buttons[Design.Icon.ARROW_UP]?.isEnabled = pageIndex > 0
        buttons[Design.Icon.ARROW_DOWN]?.isEnabled = pageIndex < notebook.pages.size - 1
        pageLabel.text = "${pageIndex + 1} / ${notebook.pages.size}"
    }

    /** A segmented choice that repaints itself when picked. */
    private fun choice(labels: List<String>, selected: Int, onPick: (Int) -> Unit): View {
        val holder = FrameLayout(this)
        fun paint(i: Int) {
            holder.removeAllViews()
            holder.addView(Design.segmented(this, labels, i) { onPick(it); paint(it) }.apply {
                (layoutParams as LinearLayout.LayoutParams).apply { leftMargin = 0; rightMargin = 0 }
            })
        }
        paint(selected)
        return holder.apply { setPadding(0, Design.dp(this@NoteActivity, 12f), 0, 0) }
    }

    private fun card(title: String, onDismiss: () -> Unit = {}): Design.Card {
        modalUp(true)
        return Design.Card(this, title) { modalUp(false); onDismiss() }
    }

    private fun penCard() {
        val card = card("Pen")
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        BRUSHES.forEachIndexed { i, t ->
            list.addView(Design.choiceRow(this, t.label(), "", "", t == canvas.tool) {
                prefs.brush = i
                setTool(t)
                card.dismiss()
            })
        }
        card.content(ScrollView(this).apply {
            addView(list)
            layoutParams = LinearLayout.LayoutParams(-1, Design.dp(this@NoteActivity, 360f))
        })
        card.content(choice(WIDTH_LABELS, prefs.defaultWidthIndex) {
            prefs.defaultWidthIndex = it
            setTool(canvas.tool)
        })
        card.buttons(Triple("Done", true) { false })
        card.show(420f)
    }

    private fun paperCard() {
        val card = card("Paper")
        Template.values().forEach { t ->
            card.content(Design.choiceRow(this, t.label(), "", "", t == notebook.template) {
                notebook.template = t
                library.write(notebook)
                currentPage?.template = t
                canvas.redrawPage()
                card.dismiss()
            })
        }
        card.show(360f)
    }

    /** Typed text: a new box at the tap, or the tapped box, with its size, font and bold. */
    private fun editText(id: Long?, docX: Float, docY: Float) {
        val box = id?.let { currentPage?.text(it) }
        var size = box?.size ?: prefs.textSize
        var font = box?.font ?: prefs.textFont
        var bold = box?.bold ?: prefs.textBold
        canvas.editingId = id
        val card = card(if (box == null) "Add text" else "Edit text") { canvas.editingId = null }
        val field = EditText(this).apply {
            setText(box?.text ?: "")
            minLines = 2
            setTextColor(Design.INK)
        }
        card.content(field)
        card.content(choice(TextBox.SIZE_LABELS, TextBox.SIZES.indexOfFirst { it == size }) {
            size = TextBox.SIZES[it]
        })
        card.content(choice(TextBox.FONT_LABELS, font) { font = it })
        card.content(choice(listOf("Regular", "Bold"), if (bold) 1 else 0) { bold = it == 1 })
        card.buttons(
            Triple("Cancel", false) { false },
            Triple("Done", true) {
                canvas.editingId = null
                canvas.commitText(id, docX, docY, box?.width ?: canvas.textWidthFrom(docX),
                    field.text.toString(), size, font, bold)
                prefs.textSize = size; prefs.textFont = font; prefs.textBold = bold
                false
            },
        )
        card.show(480f)
    }

    private fun convertCard() {
        val card = card("Convert to text")
        val scopes = buildList {
            if (canvas.selectedStrokes().isNotEmpty()) add(ConvertSheet.Scope.SELECTION to "The selection")
            add(ConvertSheet.Scope.PAGE to "This page")
            add(ConvertSheet.Scope.ALL to "The whole notebook")
        }
        scopes.forEach { (s, label) ->
            card.content(Design.choiceRow(this, label, "", "", s == scopes[0].first) {
                card.dismiss()
                ConvertSheet(this, this).open(s)
            })
        }
        card.show(400f)
    }

    private fun shareCard() {
        val card = card("Share or save")
        var format = 0
        var whole = false
        var textScope = 0
        val selected = canvas.selectedStrokes()
        val options = FrameLayout(this)
        fun paintOptions() {
            options.removeAllViews()
            val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            when (format) {
                0 -> {
                    box.addView(choice(listOf("This page", "Notebook"), if (whole) 1 else 0) { whole = it == 1 })
                    box.addView(Design.switchRow(this, "Searchable (recognized text layer)", shareTextLayer, true) {
                        shareTextLayer = !shareTextLayer; paintOptions()
                    })
                }
                2 -> box.addView(choice(listOf("Page", "Notebook") + if (selected.isEmpty()) emptyList()
                    else listOf("Selection"), textScope) { textScope = it })
            }
            options.addView(box)
        }
        card.content(choice(listOf("PDF", "PNG", "Text"), format) { format = it; paintOptions() })
        card.content(options)
        paintOptions()
        fun go(send: Boolean): Boolean {
            val here = listOf(notebook.pages[pageIndex])
            val pages = if (format == 0 && whole) notebook.pages.toList() else here
            currentPage?.sync()
            scope.launch { shareNote(this@NoteActivity, format, notebook.name, send, pages, textScope, selected) }
            return false
        }
        card.buttons(Triple("Save", false) { go(false) }, Triple("Share", true) { go(true) })
        card.show(440f)
    }

    /** The recognized text of [strokes]; empty while the model is not ready. */
    suspend fun selectionText(strokes: List<Stroke>): String {
        val page = currentPage ?: return ""
        val r = recognizer()
        if (r.refreshState() !is ModelState.Ready) return ""
        return recognizeSelection(r, strokes, page).asText()
    }

    /** Copies [file] into the shared Downloads collection; null when that fails. */
    fun saveToDownloads(file: File, name: String, mime: String): Uri? {
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, name)
            put(MediaStore.Downloads.MIME_TYPE, mime)
        }
        return try {
            val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return null
            contentResolver.openOutputStream(uri)?.use { out -> file.inputStream().use { it.copyTo(out) } }
                ?: return null
            uri
        } catch (e: Exception) {
            null
        }
    }

    override fun selectedStrokes(): List<Stroke> = canvas.selectedStrokes()

    override fun recognizer(): Recognizer = rec ?: Recognizer(this, prefs.language).also { rec = it }

    override val languageName: String get() = Prefs.languageName(prefs.language)

    override fun openLanguagePicker() = startActivity(Intent(this, RecognitionActivity::class.java))

    override fun modalUp(up: Boolean) = canvas.setFastPathEnabled(!up)

    override fun pageChanged() {
        canvas.redrawPage()
        refreshControls()
    }

    override fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()

    companion object {
        const val EXTRA_NOTEBOOK = "notebook"
        const val EXTRA_PAGE = "page"
        const val EXTRA_HIGHLIGHT = "highlight"

        /** Pen widths by Prefs.defaultWidthIndex. */
        val WIDTHS = floatArrayOf(2f, 3f, 5f, 8f)
        val WIDTH_LABELS = listOf("Fine", "Medium", "Bold", "Heavy")
        const val HIGHLIGHTER_SCALE = 6f

        /** Background reading for search, one page file at a time. */
        private val indexJobs = SerialJobs(CoroutineScope(SupervisorJob() + Dispatchers.Default))

        fun open(ctx: Context, nb: Library.Notebook, page: Int = 0, highlight: RectF? = null) =
            ctx.startActivity(Intent(ctx, NoteActivity::class.java)
                .putExtra(EXTRA_NOTEBOOK, nb.id).putExtra(EXTRA_PAGE, page)
                .apply { if (highlight != null) putExtra(EXTRA_HIGHLIGHT, highlight) })
    }
}
