/*
 * Tests turning handwriting into text on the note screen. Each test puts phrases on the open page
 * with Ink.write and opens the note card on a scope. It waits until the reading makes Convert
 * clickable, then checks replace, copy, insert below, the selection alone and the whole notebook.
 * Other tests show three more things. Leaving a page stores its reading in PageIndex for Search,
 * and corrections are kept. A Recognizer without assets closes the card with a toast. The
 * recognition screen sets the language and the search switch in Prefs. Every test instance builds
 * its activity in field initializers.
 */
package com.dorlarex.inknotes

import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.AssetManager
import android.widget.EditText
import android.widget.TextView
import com.dorlarex.inknotes.Screen.idle
import com.dorlarex.inknotes.Screen.next
import com.dorlarex.inknotes.Screen.start
import com.dorlarex.inknotes.Screen.stroke
import com.dorlarex.inknotes.Screen.tap
import com.dorlarex.inknotes.Screen.texts
import com.dorlarex.inknotes.Screen.top
import com.dorlarex.inknotes.Screen.views
import com.dorlarex.inknotes.data.Library
import com.dorlarex.inknotes.data.PageIndex
import com.dorlarex.inknotes.data.Prefs
import com.dorlarex.inknotes.data.Search
import com.dorlarex.inknotes.recognize.Recognizer
import com.dorlarex.inknotes.ui.NoteActivity
import com.dorlarex.inknotes.ui.RecognitionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RecognitionTest {
    private val library = Library(Screen.app)
    private val nb = library.create("Class")
    /**
     * The activity is built in a field, so the notebook is already open when each test starts.
     * screen is kept so tests can pause and resume it.
     */
    private val screen = Robolectric.buildActivity(NoteActivity::class.java,
        Intent(Screen.app, NoteActivity::class.java).putExtra(NoteActivity.EXTRA_NOTEBOOK, nb.id)).setup()
    private val a = screen.get().also { idle() }
    /**
     * A getter, so a page changed by add or arrow_up is the one read.
     */
    private val page get() = a.currentPage!!

    /**
     * Ink.write puts strokes on the page model rather than sending touches, so redrawPage updates
     * the canvas afterwards.
     */
    private fun write(text: String, y: Float) = Ink.write(page, text, 100f, y).also { a.canvas.redrawPage() }

    /**
     * Fails the test if Screen.waitFor's default 30 seconds pass before the condition holds.
     */
    private fun waitFor(what: () -> Boolean) = assertTrue(Screen.waitFor(what = what))

    /** Opens Convert on [scope], waits for the reading, picks [choices] and converts. */
    private fun convert(vararg choices: String, scope: String = "This page") {
        tap(a, "note"); tap(a, scope)
        // The wait ends when the front-most card shows a clickable Convert label. Only then are
        // choices tapped.
        waitFor { views(top(a)).any { it is TextView && it.text == "Convert" && it.isClickable } }
        choices.forEach { tap(a, it) }
        tap(a, "Convert")
    }

    @Test fun replaceTurnsTheHandwritingIntoTextAndUndoBringsItBack() {
        val strokes = write("hello world", 100f)
        // With no option picked, the strokes are replaced by one text box. Undo brings every
        // stroke back and removes the box.
        convert()
        assertEquals("hello world", page.texts.single().text)
        assertEquals(0, page.strokeCount)
        tap(a, "undo")
        assertEquals(strokes.size, page.strokeCount)
        assertTrue(page.texts.isEmpty())
    }

    @Test fun copyGoesToTheClipboardAndSearchAndInsertBelowAddsABox() {
        val strokes = write("call Anna at 5", 100f)
        // Copy fills the clipboard and also stores the text in the page's index file, leaving the
        // strokes in place.
        convert("Copy")
        val clip = (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("call Anna at 5", clip.getItemAt(0).text)
        assertEquals("call Anna at 5", PageIndex(nb.indexFile(1)).load().text)
        assertEquals(strokes.size, page.strokeCount)
        convert("Insert below")
        val box = page.texts.single()
        assertEquals("call Anna at 5", box.text)
        // The inserted box starts below the lowest written stroke, and the strokes remain.
        assertTrue(box.y > strokes.maxOf { it.bounds.bottom })
        assertEquals(strokes.size, page.strokeCount)
    }

    @Test fun theSelectionIsReadAlone() {
        val kept = write("hello", 100f)
        write("call Anna", 400f)
        tap(a, "lasso")
        val c = a.canvas
        // The document corners (60,380) and (500,520) become view coordinates for the lasso. That
        // loop holds only the phrase written at y 400.
        val (l, t) = c.docToView(60f, 380f).let { it[0] to it[1] }
        val (r, b) = c.docToView(500f, 520f).let { it[0] to it[1] }
        stroke(c, l to t, r to t, r to b, l to b, l to t + 1f)
        convert(scope = "The selection")
        assertEquals("call Anna", page.texts.single().text)
        assertEquals(kept.map { it.id }.toSet(), page.strokes.map { it.id }.toSet())
    }

    @Test fun theWholeNotebookIsReadAndAPageCorrectedInItsEditor() {
        write("hello world", 100f)
        // Page 2 is added empty and the view goes back to page 1. The card then lists page 2 as
        // Empty and offers to convert one page.
        tap(a, "add"); tap(a, "arrow_up")
        tap(a, "note"); tap(a, "The whole notebook")
        waitFor { views(top(a)).any { it is TextView && it.text == "Convert 1 page" && it.isClickable } }
        assertTrue("Empty" in texts(top(a)))
        // Tapping the read line opens its editor. The corrected text is what Convert puts on the
        // page.
        tap(a, "hello world")
        assertTrue("Page 1" in texts(top(a)))
        views(top(a)).filterIsInstance<EditText>().single().setText("hello there")
        tap(a, "Done")
        tap(a, "Convert 1 page")
        assertEquals("hello there", page.texts.single().text)
    }

    @Test fun leavingThePageReadsItForSearchAndKeepsCorrections() {
        write("hello world", 100f)
        // Pausing leaves the page, which starts its reading for search. The wait polls PageIndex
        // until the text is stored.
        screen.pause(); idle()
        waitFor { PageIndex(nb.indexFile(1)).load().text == "hello world" }
        assertEquals(Search.Kind.HANDWRITING, Search.find(library, "world").hits.single().kind)
        PageIndex(nb.indexFile(1)).load().correct(0, "hello there")
        screen.resume(); idle()
        write("call Anna at 5", 500f)
        screen.pause(); idle()
        waitFor { PageIndex(nb.indexFile(1)).load().lines.size == 2 }
        assertEquals("hello there\ncall Anna at 5", PageIndex(nb.indexFile(1)).load().text)
        assertEquals(1, Search.find(library, "Anna").hits.size)
        // With all the handwriting deleted, the page's reading is emptied.
        screen.resume(); idle()
        tap(a, "lasso")
        // The lasso runs from view (5,5) to the view point of document (width-10, 700), enclosing
        // both phrases.
        val (r, b) = a.canvas.docToView(page.width - 10f, 700f).let { it[0] to it[1] }
        stroke(a.canvas, 5f to 5f, r to 5f, r to b, 5f to b, 5f to 6f)
        tap(a, "delete")
        screen.pause(); idle()
        waitFor { PageIndex(nb.indexFile(1)).load().lines.isEmpty() }
        assertTrue(Search.find(library, "Anna").hits.isEmpty())
    }

    @Test fun withoutTheModelTheCardClosesWithTheRecognizersMessage() {
        // A context whose getAssets returns an empty AssetManager. The Recognizer built on it is
        // put into NoteActivity's private rec field by reflection.
        val bare = object : ContextWrapper(Screen.app) { override fun getAssets() = AssetManager() }
        NoteActivity::class.java.getDeclaredField("rec").apply { isAccessible = true }.set(a, Recognizer(bare))
        write("hello", 100f)
        tap(a, "note"); tap(a, "This page")
        waitFor { ShadowToast.getLatestToast() != null }
        assertEquals("The handwriting model is missing from this copy of Notes. Reinstall it.",
            ShadowToast.getTextOfLatestToast())
        // The Convert to text card is not left showing after the toast.
        assertFalse(views(top(a)).any { it is TextView && it.text == "Convert to text" })
    }

    @Test fun recognitionScreenShowsEachLanguageAndSetsTheChoice() {
        tap(a, "note"); tap(a, "This page")
        // The language row's label includes the language currently chosen.
        tap(a, "Language \u00b7 English (US)")
        val r = next(a, RecognitionActivity::class.java)
        waitFor { "English (US) is on this device" in texts(r.window.decorView) }
        // Each entry of Prefs.LANGUAGES shows its own On this device line.
        assertEquals(Prefs.LANGUAGES.size, texts(r.window.decorView).count { it == "On this device" })
        tap(r, "French")
        assertEquals("fr-FR", Prefs(r).language)
        // Tapping this row turns indexForSearch off.
        tap(r, "Read pages for search when you leave them")
        assertFalse(Prefs(r).indexForSearch)
    }
}
