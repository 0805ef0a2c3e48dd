/*
 * Exercises the share card on the note screen against the DownloadsProvider registered under
 * authority media. The setup builds a two-page notebook with one text box per page. PDF, PNG and
 * text exports are then saved and read back from the provider's folder. share() taps the options,
 * presses Save or Share, waits for a toast or a started activity, and returns the toast text. The
 * last test checks the chooser's stream and the failure toast that appears when the folder is
 * replaced by a file.
 */
package com.dorlarex.inknotes

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import com.dorlarex.inknotes.Screen.idle
import com.dorlarex.inknotes.Screen.stroke
import com.dorlarex.inknotes.Screen.tap
import com.dorlarex.inknotes.data.Library
import com.dorlarex.inknotes.data.Page
import com.dorlarex.inknotes.data.PageIndex
import android.graphics.RectF
import com.dorlarex.inknotes.ink.TextBox
import com.dorlarex.inknotes.stubs.DownloadsProvider
import com.dorlarex.inknotes.ui.NoteActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShareTest {
    /**
     * folder() gives the directory where saved exports are read back.
     */
    private val downloads = Robolectric.setupContentProvider(DownloadsProvider::class.java, "media").folder()
    private val library = Library(Screen.app)
    /**
     * The notebook gets a second page. Each page file is loaded, given one box and closed before
     * the activity opens.
     */
    private val nb = library.create("Minutes").also { nb ->
        library.addPage(nb)
        for ((n, text) in listOf(1 to "alpha", 2 to "beta")) Page(nb.pageFile(n)).apply {
            load(); addText(TextBox(newStrokeId(), 100f, 100f, 400f, text)); close()
        }
    }
    private val a = Screen.start(NoteActivity::class.java,
        Intent(Screen.app, NoteActivity::class.java).putExtra(NoteActivity.EXTRA_NOTEBOOK, nb.id))

    /** Picks the options, presses [button], and waits for the notice. */
    private fun share(vararg choices: String, button: String = "Save"): String {
        tap(a, "share")
        choices.forEach { tap(a, it) }
        tap(a, button)
        // Share starts a chooser instead of showing a toast, so either one ends the wait. With no
        // toast, the result is an empty string.
        Screen.waitFor(20_000) { ShadowToast.getLatestToast() != null || shadowOf(a).peekNextStartedActivity() != null }
        return ShadowToast.getTextOfLatestToast() ?: ""
    }

    /**
     * Counts /Type /Page entries followed by anything but s, so /Pages is not counted. ISO-8859-1
     * maps each byte to one character.
     */
    private fun pdfPages(f: File) = Regex("/Type\\s*/Page[^s]").findAll(String(f.readBytes(), Charsets.ISO_8859_1)).count()

    @Test fun pdfOfThePageAndOfTheNotebookWithItsTextLayer() {
        // A user text is stored in page 2's index, and the searchable export must write it into
        // the PDF as text.
        PageIndex(nb.indexFile(2)).setUserText("read from ink", RectF(100f, 300f, 500f, 360f))
        assertEquals("Saved Minutes.pdf to Downloads.", share())
        val pdf = File(downloads, "Minutes.pdf")
        assertEquals(1, pdfPages(pdf))
        // Clearing the last toast makes the next share() wait for a new one.
        ShadowToast.reset()
        share("Notebook", "Searchable (recognized text layer)")
        assertEquals(2, pdfPages(pdf))
        // Tj is the PDF operator that shows text, so the recognized line is in the text layer.
        assertTrue(String(pdf.readBytes(), Charsets.ISO_8859_1).contains("(read from ink) Tj"))
    }

    @Test fun pngOfThePageInk() {
        stroke(a.canvas, 100f to 300f, 300f to 320f, 500f to 300f)
        share("PNG")
        val bmp = BitmapFactory.decodeFile(File(downloads, "Minutes.png").path)
        assertEquals(1264, bmp.width)
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        // More than 200 pixels with red below 100 show that the stroke was inked into the PNG.
        assertTrue(px.count { Color.red(it) < 100 } > 200)
    }

    @Test fun textOfThePageTheNotebookAndTheSelection() {
        share("Text")
        assertEquals("alpha", File(downloads, "Minutes.txt").readText())
        ShadowToast.reset()
        share("Text", "Notebook")
        assertEquals("--- Page 1 ---\nalpha\n\n--- Page 2 ---\nbeta\n", File(downloads, "Minutes.txt").readText())
        ShadowToast.reset()
        val page = a.currentPage!!
        Ink.write(page, "hello", 100f, 400f)
        a.canvas.redrawPage()
        tap(a, "lasso")
        val v = a.canvas
        val (x0, y0) = v.docToView(80f, 380f).let { it[0] to it[1] }
        val (x1, y1) = v.docToView(400f, 500f).let { it[0] to it[1] }
        // This lasso encloses only the handwriting at y 400, so the Selection export holds that
        // word alone.
        stroke(v, x0 to y0, x1 to y0, x1 to y1, x0 to y1, x0 to y0 + 1f)
        share("Text", "Selection")
        assertEquals("hello", File(downloads, "Minutes.txt").readText().trim())
    }

    @Test fun shareOffersTheSavedFileAndAFailureIsShown() {
        share("Text", button = "Share")
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!
        assertEquals("alpha", a.contentResolver.openInputStream(uri)!!.reader().readText())
        ShadowToast.reset()
        // Replacing the folder with a plain file makes the next save fail.
        downloads.deleteRecursively(); downloads.writeText("not a folder")
        assertEquals("Could not save Minutes.txt to Downloads.", share("Text"))
    }
}
