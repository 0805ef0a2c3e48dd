/*
 * Robolectric tests that drive LibraryActivity the way a user would. Screen helpers tap views by
 * their text or content description and type into the first visible EditText. Assertions read
 * every text in the activity window, and Library and Prefs are used directly both to set up
 * notebooks and to check what each screen action stored. One test follows a new notebook into
 * NoteActivity and back to the shelf. Search and settings tests check only the intent that
 * LibraryActivity starts. The last test runs the Start command and checks that it leaves a
 * non-empty target/screen.png.
 */
package com.dorlarex.inknotes

import android.content.Intent
import android.graphics.RectF
import android.widget.EditText
import android.widget.ImageView
import com.dorlarex.inknotes.Screen.idle
import com.dorlarex.inknotes.Screen.next
import com.dorlarex.inknotes.Screen.start
import com.dorlarex.inknotes.Screen.stroke
import com.dorlarex.inknotes.Screen.tap
import com.dorlarex.inknotes.Screen.texts
import com.dorlarex.inknotes.Screen.top
import com.dorlarex.inknotes.Screen.views
import com.dorlarex.inknotes.data.Library
import com.dorlarex.inknotes.data.Page
import com.dorlarex.inknotes.data.Prefs
import com.dorlarex.inknotes.data.Template
import com.dorlarex.inknotes.ink.TextBox
import com.dorlarex.inknotes.ui.LibraryActivity
import com.dorlarex.inknotes.ui.NoteActivity
import com.dorlarex.inknotes.ui.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LibraryScreenTest {
    /**
     * Search indexing is switched off as soon as the test class makes its Library.
     */
    private val library = Library(Screen.app).also {
        // Reading pages for search has its own test; a reading left running as the JVM exits can crash the model.
        Prefs(Screen.app).indexForSearch = false
    }

    /**
     * Every text in the activity window, so assertions see labels and result lines as well as
     * notebook names.
     */
    private fun shelf(a: LibraryActivity) = texts(a.window.decorView)

    /**
     * Throws if no EditText under top(a) is shown.
     */
    private fun type(a: LibraryActivity, text: String) =
        views(top(a)).filterIsInstance<EditText>().first { it.isShown }.setText(text)

    @Test fun aNewNotebookIsWrittenInAndShelvedWithItsPicture() {
        // Set before Create, so the new notebook must pick up DOTTED from the stored default.
        Prefs(Screen.app).defaultTemplate = Template.DOTTED
        val shelfScreen = Robolectric.buildActivity(LibraryActivity::class.java).setup()
        val a = shelfScreen.get()
        tap(a, "add"); type(a, "Lecture"); tap(a, "Create")
        // single fails if the dialog made no notebook or more than one.
        val nb = library.all().single()
        assertEquals(Template.DOTTED, nb.template)
        // The intent that Create started, replayed to open the new notebook.
        val note = Robolectric.buildActivity(NoteActivity::class.java, shadowOf(a).nextStartedActivity).setup()
        idle()
        stroke(note.get().canvas, 100f to 100f, 300f to 140f, 400f to 100f)
        note.pause().stop()
        // Waits until thumbGate reports no write due for the current page at its revision. The
        // wait's result is not asserted; the ImageView check below covers it.
        Screen.waitFor(10_000) {
            !note.get().thumbGate.shouldWrite(note.get().currentPage!!, note.get().currentPage!!.revision, true)
        }
        // Pausing and resuming makes the shelf list the notebooks again.
        shelfScreen.pause().resume(); idle()
        assertTrue("Lecture" in shelf(a))
        // Exactly one ImageView must exist, and it must hold a drawable.
        assertNotNull(views(a.window.decorView).filterIsInstance<ImageView>().single().drawable)
        // The row opens the notebook.
        tap(a, "Lecture")
        assertEquals(nb.id, shadowOf(a).nextStartedActivity.getStringExtra(NoteActivity.EXTRA_NOTEBOOK))
    }

    @Test fun rowMenuRenamesUniquelyPinsMovesAndDeletes() {
        library.create("Diary"); library.create("Recipes")
        library.createFolder("Home")
        val a = start(LibraryActivity::class.java)
        fun menu(name: String) {
            // A row is the grandparent of its name TextView, and its "more" button is searched
            // only inside that row.
            val row = views(a.window.decorView).first { (it as? android.widget.TextView)?.text == name }
                .parent.parent as android.view.ViewGroup
            views(row).first { it.contentDescription == "more" }.performClick(); idle()
        }
        // Renaming "Recipes" to "diary" while "Diary" exists gives "diary (1)", so the uniqueness
        // check ignores letter case.
        menu("Recipes"); tap(a, "Rename"); type(a, "diary"); tap(a, "Rename")
        assertTrue("diary (1)" in shelf(a))
        menu("Diary"); tap(a, "Pin")
        // The pinned notebook is shown with a bullet prefix and listed first.
        assertEquals(listOf("\u2022 Diary", "diary (1)"), shelf(a).filter { it.contains("iary") })
        // Library.sorted with order 0 also places the pinned notebook first.
        assertEquals("Diary", Library.sorted(library.all(), 0).first().name)
        menu("diary (1)"); tap(a, "Move to folder"); tap(a, "Home")
        assertEquals("Home", library.all().single { it.name == "diary (1)" }.folder)
        // The first tap picks the menu item and the second confirms it.
        menu("diary (1)"); tap(a, "Delete"); tap(a, "Delete")
        assertEquals(listOf("Diary"), library.all().map { it.name })
    }

    @Test fun foldersFilterTheShelfAndAreRenamedAndDeleted() {
        library.create("Loose")
        library.move(library.create("Taxes"), "Work")
        val a = start(LibraryActivity::class.java)
        tap(a, "folder"); tap(a, "New folder"); type(a, "Empty"); tap(a, "Create")
        // The folder made from the screen is listed even though no notebook is in it yet.
        assertEquals(listOf("Empty", "Work"), library.folders())
        tap(a, "folder"); tap(a, "Work")
        assertTrue("Taxes" in shelf(a) && "Loose" !in shelf(a))
        tap(a, "folder"); tap(a, "Rename"); type(a, "Office"); tap(a, "Rename")
        assertEquals("Office", library.all().single { it.name == "Taxes" }.folder)
        assertTrue("Taxes" in shelf(a) && "Loose" !in shelf(a))
        tap(a, "folder"); tap(a, "Delete")
        // Deleting a folder moves its notebooks to the empty folder name, and the shelf then shows
        // them with the loose ones.
        assertEquals("", library.all().single { it.name == "Taxes" }.folder)
        assertTrue("Taxes" in shelf(a) && "Loose" in shelf(a))
    }

    @Test fun sortIsChosenAndFlipped() {
        for (n in listOf("Beta", "Alpha", "Gamma")) library.create(n)
        val a = start(LibraryActivity::class.java)
        fun order() = shelf(a).filter { it in setOf("Alpha", "Beta", "Gamma") }
        tap(a, "sort"); tap(a, "Name")
        assertEquals(listOf("Alpha", "Beta", "Gamma"), order())
        // Choosing the current sort again reverses the order.
        tap(a, "sort"); tap(a, "Name")
        assertEquals(listOf("Gamma", "Beta", "Alpha"), order())
        tap(a, "sort"); tap(a, "Created")
        // Choosing Created stores sort number 2.
        assertEquals(2, Prefs(a).librarySort)
    }

    @Test fun searchFindsTypedTextAndOpensItsPageHighlighted() {
        val nb = library.create("Trip")
        // addPage adds page 2, and its text is written straight into the page file, not through
        // the screen.
        library.addPage(nb)
        val page = Page(nb.pageFile(2)).apply { load() }
        page.addText(TextBox(page.newStrokeId(), 100f, 300f, 500f, "passport and tickets"))
        page.close()
        val a = start(LibraryActivity::class.java)
        tap(a, "search")
        type(a, "tickets")
        Screen.waitFor(10_000) { "passport and tickets" in shelf(a) }
        assertTrue("Trip \u00b7 page 2 \u00b7 Typed" in shelf(a))
        assertTrue(shelf(a).any { it.startsWith("1 pages searched") })
        tap(a, "passport and tickets")
        val open = shadowOf(a).nextStartedActivity
        // The match is on page 2, but EXTRA_PAGE holds the index 1, which notebook.pages maps back
        // to 2.
        assertEquals(1, open.getIntExtra(NoteActivity.EXTRA_PAGE, 0))
        val note = start(NoteActivity::class.java, open)
        assertEquals(2, note.notebook.pages[note.pageIndex])
        assertNotNull(open.getParcelableExtra(NoteActivity.EXTRA_HIGHLIGHT, RectF::class.java))
    }

    @Test fun theBarOpensSettings() {
        val a = start(LibraryActivity::class.java)
        tap(a, "settings")
        next(a, SettingsActivity::class.java)
    }

    @Test fun notebooksWhoseMetaIsLostComeBack() {
        val nb = library.create("Lost")
        Page(nb.pageFile(1)).apply { load(); addText(TextBox(newStrokeId(), 1f, 1f, 200f, "x")); close() }
        File(nb.dir, "meta.json").delete()
        val a = start(LibraryActivity::class.java)
        // Reading a directory that does not exist returns null instead of throwing.
        assertNull(library.read(File(nb.dir.path + "-none")))
        // With meta.json gone, the notebook still appears on the shelf, shown with a dd/dd/dddd
        // style name.
        assertTrue(shelf(a).any { it.matches(Regex("\\d\\d/\\d\\d/\\d{4}")) })
    }

    @Test fun theStartCommandShowsTheShelf() {
        library.create("Shown")
        // Deleted first, so a picture left by an earlier run cannot make the check pass.
        File("target/screen.png").delete()
        Start().start()
        assertTrue(File("target/screen.png").length() > 0)
    }
}
