/*
 * Drives the note screen the way a person would, through Robolectric. Each test opens NoteActivity
 * on its own notebook, then uses Screen's taps on labelled controls and synthetic stylus strokes,
 * and checks the current page's strokes and texts, the canvas state and the stored Prefs. open()
 * starts the activity and drains the main looper. close() takes it through pause, stop and
 * destroy, so a later open() reads back what was saved. That round trip shows that brush choice,
 * undo history and added pages outlast the activity. Other tests cover erasing, the lasso, text
 * boxes, paper templates, pinch zoom, brush reach and what is written on leaving a page.
 */
package com.dorlarex.inknotes

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.EditText
import com.dorlarex.inknotes.Screen.idle
import com.dorlarex.inknotes.Screen.stroke
import com.dorlarex.inknotes.Screen.tap
import com.dorlarex.inknotes.Screen.texts
import com.dorlarex.inknotes.Screen.top
import com.dorlarex.inknotes.Screen.views
import com.dorlarex.inknotes.data.Library
import com.dorlarex.inknotes.data.Prefs
import com.dorlarex.inknotes.data.Template
import com.dorlarex.inknotes.epd.Metrics
import com.dorlarex.inknotes.ink.Stroke
import com.dorlarex.inknotes.ink.StrokeRenderer
import com.dorlarex.inknotes.ink.Tool
import com.dorlarex.inknotes.ui.NoteActivity
import com.dorlarex.inknotes.ui.NoteCanvasView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NoteScreenTest {
    /**
     * The Prefs write runs in the field initializer, so it happens before any open() in every
     * test.
     */
    private val library = Library(Screen.app).also {
        // Reading pages for search has its own test; a reading left running as the JVM exits can crash the model.
        Prefs(Screen.app).indexForSearch = false
    }
    /**
     * Each test instance makes its own notebook, and open() passes its id as EXTRA_NOTEBOOK.
     */
    private val nb = library.create("Sketches")

    /**
     * setup() runs the activity through create, start and resume. The idle() after it lets work
     * posted during startup finish before a test reads the activity.
     */
    private fun open(): ActivityController<NoteActivity> =
        Robolectric.buildActivity(NoteActivity::class.java,
            Intent(Screen.app, NoteActivity::class.java).putExtra(NoteActivity.EXTRA_NOTEBOOK, nb.id))
            .setup().also { idle() }

    /**
     * Tests assume a page is loaded once open() returns. A null page fails with a
     * NullPointerException rather than an assertion message.
     */
    private val NoteActivity.page get() = currentPage!!
    /**
     * A three-point stylus stroke from x 100 to 300 that dips 10 px in the middle, so pen(100f)
     * covers y 100 to 110. Tests choose y values far apart so their strokes never overlap.
     */
    private fun NoteActivity.pen(y: Float) = stroke(canvas, 100f to y, 200f to y + 10f, 300f to y)
    /**
     * Full teardown followed by idle(), so whatever the activity saves while stopping is done
     * before the next open().
     */
    private fun ActivityController<NoteActivity>.close() { pause().stop().destroy(); idle() }

    /**
     * Tapping the pen that is already active opens its card. Charcoal, then Bold, then Done change
     * the next stroke. After reopening, the canvas still holds that tool and a 5f width.
     */
    @Test fun penWritesAndTheChosenBrushIsRememberedAcrossReopening() {
        val c = open(); val a = c.get()
        a.pen(100f)
        assertEquals(Tool.PEN, a.page.strokes.single().tool)
        tap(a, "pen")   // the active pen again opens its card
        tap(a, "Charcoal")
        tap(a, "pen")
        tap(a, "Bold")
        tap(a, "Done")
        a.pen(200f)
        assertEquals(listOf(Tool.PEN, Tool.CHARCOAL), a.page.strokes.map { it.tool })
        assertEquals(5f, a.page.strokes.last().width)
        c.close()

        val b = open().get()
        assertEquals(2, b.page.strokeCount)
        assertEquals(Tool.CHARCOAL, b.canvas.tool)
        assertEquals(5f, b.canvas.penWidth)
    }

    /**
     * Covers the highlighter and both ways of erasing: the stylus's eraser end and eraser mode.
     */
    @Test fun highlighterAndBothWaysOfErasing() {
        val a = open().get()
        tap(a, "marker")
        a.pen(100f)
        assertEquals(Tool.HIGHLIGHTER, a.page.strokes.single().tool)
        tap(a, "pen")
        // This pen stroke at y 300 to 310 lies outside the eraser-end swipe at x 200, y 95 to 125.
        // That swipe crosses only the highlighter stroke at y 100 to 110.
        a.pen(300f)
        // The stylus's eraser end erases in any mode.
        stroke(a.canvas, 200f to 95f, 200f to 110f, 200f to 125f, tool = MotionEvent.TOOL_TYPE_ERASER)
        assertEquals(listOf(Tool.PEN), a.page.strokes.map { it.tool })
        // In eraser mode an ordinary stylus swipe erases. The swipe over y 295 to 325 crosses the
        // remaining pen stroke, leaving zero strokes.
        tap(a, "eraser")
        stroke(a.canvas, 200f to 295f, 200f to 310f, 200f to 325f)
        assertEquals(0, a.page.strokeCount)
    }

    @Test fun lassoSelectsMovesByTheGripAndDeletes() {
        val a = open().get()
        a.pen(100f); a.pen(400f)
        val first = a.page.strokes.first().id
        tap(a, "lasso")
        // This closed loop from (60,60) to (340,150) encloses the first stroke (y 100 to 110) but
        // not the second (y 400 to 410). Its last point ends 2 px below the start.
        stroke(a.canvas, 60f to 60f, 340f to 60f, 340f to 150f, 60f to 150f, 60f to 62f)
        assertEquals(setOf(first), a.canvas.selection.ids)
        assertTrue(views(a.window.decorView).any { it.contentDescription == "delete" && it.isShown })
        val before = a.page.strokes.first().bounds.top
        stroke(a.canvas, 200f to 105f, 200f to 205f, 200f to 205f)   // the move grip: the selection's inside
        assertTrue(a.page.strokes.first().bounds.top > before + 150f)
        // The delete control appears once the lasso holds something. Deleting removes the selected
        // stroke and empties the selection.
        tap(a, "delete")
        assertEquals(1, a.page.strokeCount)
        assertTrue(a.canvas.selection.isEmpty)
    }

    @Test fun typedTextIsAddedEditedAndItsStyleRemembered() {
        val a = open().get()
        tap(a, "text")
        // In text mode, a two-point stroke on one spot acts as a tap. It opens the text card,
        // whose single EditText receives the text.
        stroke(a.canvas, 100f to 100f, 100f to 100f)
        views(top(a)).filterIsInstance<EditText>().single().setText("Shopping list")
        // The choices L, Serif and Bold are checked below as size 40, font 1 and bold true, both
        // on the box and in Prefs.
        tap(a, "L"); tap(a, "Serif"); tap(a, "Bold"); tap(a, "Done")
        val box = a.page.texts.single()
        assertEquals(listOf("Shopping list", "40.0", "1", "true"), listOf(box.text, "${box.size}", "${box.font}", "${box.bold}"))
        val prefs = Prefs(a)
        assertEquals(Triple(40f, 1, true), Triple(prefs.textSize, prefs.textFont, prefs.textBold))

        // Box bounds are in document coordinates. docToView turns the box centre into the view
        // coordinates that stroke() dispatches, so the tap lands on the box and opens the Edit
        // text card.
        val at = a.canvas.docToView(box.bounds().centerX(), box.bounds().centerY())
        stroke(a.canvas, at[0] to at[1], at[0] to at[1])
        assertTrue("Edit text" in texts(top(a)))
        views(top(a)).filterIsInstance<EditText>().single().setText("Shopping list: milk")
        tap(a, "Done")
        assertEquals("Shopping list: milk", a.page.texts.single().text)
        // An empty new box adds nothing.
        stroke(a.canvas, 100f to 600f, 100f to 600f)
        tap(a, "Done")
        assertEquals(1, a.page.texts.size)
    }

    @Test fun undoAndRedoByTheControlsAndAfterReopening() {
        val c = open(); val a = c.get()
        a.pen(100f); a.pen(200f)
        tap(a, "undo")
        assertEquals(1, a.page.strokeCount)
        tap(a, "redo")
        assertEquals(2, a.page.strokeCount)
        // After the one undone stroke is redone, nothing is left to redo, so the redo control is
        // disabled.
        assertFalse(views(a.window.decorView).single { it.contentDescription == "redo" }.isEnabled)
        c.close()
        // The reopened activity can still undo the second stroke, so the undo history is stored
        // with the page.
        val b = open().get()
        tap(b, "undo")
        assertEquals(1, b.page.strokeCount)
    }

    @Test fun pagesTurnAndAreAdded() {
        val c = open(); val a = c.get()
        a.pen(100f)
        tap(a, "add")
        // The page counter shows current / total.
        assertTrue("2 / 2" in texts(a.window.decorView))
        assertEquals(0, a.page.strokeCount)
        a.pen(300f); a.pen(400f)
        // arrow_up goes to the previous page and arrow_down to the next one, as the stroke counts
        // of 1 and 2 show.
        tap(a, "arrow_up")
        assertTrue("1 / 2" in texts(a.window.decorView))
        assertEquals(1, a.page.strokeCount)
        tap(a, "arrow_down")
        assertEquals(2, a.page.strokeCount)
        c.close()
        // After closing, the stored notebook lists both page numbers.
        assertEquals(listOf(1, 2), library.byId(nb.id)!!.pages)
    }

    @Test fun paperChangesForTheNotebook() {
        val a = open().get()
        // The Grid choice applies to the open page and is also stored on the notebook.
        tap(a, "pages")
        tap(a, "Grid")
        assertEquals(Template.GRID, a.page.template)
        assertEquals(Template.GRID, library.byId(nb.id)!!.template)
    }

    @Test fun pinchZoomsOnlyWhenEnabled() {
        // Two fingers start 100 px apart around x 300 (at 250 and 350) and spread to 400 px apart
        // (100 and 500). All the events share one down time.
        fun pinch(v: NoteCanvasView) {
            val t = SystemClock.uptimeMillis()
            val props = Array(2) { i -> MotionEvent.PointerProperties().apply { id = i; toolType = MotionEvent.TOOL_TYPE_FINGER } }
            fun ev(action: Int, n: Int, spread: Float) = MotionEvent.obtain(t, t + 10, action, n, props,
                Array(n) { i -> MotionEvent.PointerCoords().apply { x = 300f + (if (i == 0) -spread else spread); y = 300f } },
                0, 0, 1f, 1f, 0, 0, 0, 0).also { v.dispatchTouchEvent(it) }
            ev(MotionEvent.ACTION_DOWN, 1, 50f)
            // The pointer index 1 is shifted into the action bits, so the second finger is the one
            // going down here and lifting below.
            ev(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 50f)
            ev(MotionEvent.ACTION_MOVE, 2, 200f)
            ev(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 200f)
            ev(MotionEvent.ACTION_UP, 1, 200f)
            idle()
        }
        val a = open().get()
        val fit = a.canvas.getViewScale()
        pinch(a.canvas)
        // Before pinchZoom is set, the same gesture leaves the scale at its fitted value.
        assertEquals(fit, a.canvas.getViewScale())
        Prefs(a).pinchZoom = true
        // A second activity is opened after the preference changes, and the checks use that
        // activity's canvas.
        val c = open(); val b = c.get()
        pinch(b.canvas)
        // The fingers' distance grows fourfold, from 100 to 400 px, but the test only requires
        // more than 1.5 times the fitted scale.
        assertTrue(b.canvas.getViewScale() > fit * 1.5f)
        // A new page opens fitted.
        tap(b, "add")
        assertEquals(fit, b.canvas.getViewScale())
        // Turning pinch off snaps back to fit, and the writing area is claimed with the nib for it.
        val pad = File(b.createDeviceProtectedStorageContext().filesDir, "pad_rect")
        // Takes field 4 of the space-separated pad_rect text. The test only compares it before and
        // after zooming.
        val nib = { pad.readText().split(" ")[4] }
        val fitNib = nib()
        pinch(b.canvas)
        assertNotEquals(fitNib, nib())
        Prefs(b).pinchZoom = false
        // Pause and resume let the activity pick up pinchZoom turned off, after which both the
        // scale and that field return to their fitted values.
        c.pause().resume(); idle()
        assertEquals(fit, b.canvas.getViewScale())
        assertEquals(fitNib, nib())
    }

    @Test fun everyBrushInksWithinItsReach() {
        // pressureEnabled is a shared static. It is set here so widthAt applies the stroke's
        // pressure.
        StrokeRenderer.pressureEnabled = true
        for (t in Tool.values()) {
            // Full pressure, where each brush is widest.
            val s = Stroke.of(1, t, 5f, floatArrayOf(0f, 0f, 1f, 0f, 40f, 0f, 1f, 10f))
            // For every Tool value, half the width drawn at point 0 with base width 5 must not
            // exceed reach. The message names the tool that fails.
            assertTrue("$t", StrokeRenderer.widthAt(s, 0) / 2f <= StrokeRenderer.reach(t, 5f))
        }
    }

    @Test fun leavingThePageWritesItsThumbnailAndTimings() {
        val c = open(); val a = c.get()
        a.pen(100f)
        c.pause(); idle()
        val thumb = nb.thumbFile(1)
        // The thumbnail may be written after pause returns. The test therefore polls, for up to 10
        // seconds, until thumbGate no longer wants a write for the current revision.
        Screen.waitFor(10_000) { !a.thumbGate.shouldWrite(a.page, a.page.revision, true) }
        assertTrue(thumb.length() > 0)
        assertFalse(a.thumbGate.shouldWrite(a.page, a.page.revision, true))
        // metrics.txt in device-protected storage must name the strokeCommit metric after a stroke
        // was drawn.
        assertTrue(File(a.createDeviceProtectedStorageContext().filesDir, "metrics.txt").readText()
            .contains(Metrics.strokeCommit.name))
    }
}
