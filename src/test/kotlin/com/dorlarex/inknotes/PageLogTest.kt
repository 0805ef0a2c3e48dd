/*
 * Checks that a Page records every edit in its file and rebuilds the same content on load. The
 * edits cover strokes added, removed and transformed, text boxes added, retyped and restyled, plus
 * undo and redo. Each test edits through one Page, closes it, and compares content() with a new
 * Page loaded from the same file. Other tests cut bytes off the end of the file to show that only
 * the torn record is lost, and compact a log full of add/remove pairs.
 */
package com.dorlarex.inknotes

import android.graphics.Matrix
import com.dorlarex.inknotes.data.Page
import com.dorlarex.inknotes.ink.Stroke
import com.dorlarex.inknotes.ink.TextBox
import com.dorlarex.inknotes.ink.Tool
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.RandomAccessFile

@RunWith(RobolectricTestRunner::class)
class PageLogTest {
    /**
     * All three tests use this one path under filesDir.
     */
    private val file = File(Screen.app.filesDir, "nb/page-1.ink")

    /**
     * Every Page is loaded before use. Tests build a fresh one to read back what the previous one
     * closed.
     */
    private fun page() = Page(file).apply { load() }

    /**
     * A two-point stroke of width 3 from (10,y) to (200,y+5). It takes the page's next id and is
     * added straight away.
     */
    private fun line(p: Page, y: Float, tool: Tool = Tool.PEN) =
        Stroke.of(p.newStrokeId(), tool, 3f, floatArrayOf(10f, y, .5f, 0f, 200f, y + 5f, .7f, 20f)).also { p.add(it) }

    /** What a page shows: each stroke's id, tool, width and points, each box's fields. */
    private fun content(p: Page) =
        p.strokes.map { "${it.id} ${it.tool} ${it.width} ${it.packed().toList()}" } +
            p.texts.map { "${it.id} ${it.x} ${it.y} ${it.width} ${it.text} ${it.size} ${it.font} ${it.bold}" }

    @Test fun everyKindOfEditComesBackAfterReopening() {
        val p = page()
        val a = line(p, 100f); val b = line(p, 200f, Tool.CHARCOAL); line(p, 300f, Tool.HIGHLIGHTER)
        p.remove(listOf(b.id))
        p.transform(listOf(a.id), Matrix().apply { setTranslate(40f, 60f) })
        p.transform(listOf(a.id), Matrix().apply { setScale(2f, 2f) })
        val box = TextBox(p.newStrokeId(), 50f, 500f, 400f, "first \u00e9t\u00e9")
        p.addText(box)
        p.setText(box.id, "retyped")
        p.setStyle(box.id, 54f, 2, true)
        line(p, 400f)
        // The two undos take back the last line and then the style. The redo restores the style,
        // leaving three items: a, the highlighter line and the box.
        p.undo(); p.undo()
        p.redo()
        val before = content(p)
        assertEquals(3, before.size)
        p.close()

        val again = page()
        assertEquals(before, content(again))
        assertEquals("retyped", again.texts.single().text)
        // The reloaded history still undoes, one logged op at a time: the redone style goes.
        again.undo()
        assertEquals(TextBox.DEFAULT_SIZE, again.texts.single().size)
        again.close()
    }

    @Test fun aTornLastRecordLosesOnlyThatRecord() {
        val p = page()
        val kept = line(p, 100f); line(p, 200f)
        p.close()
        // Cutting the last three bytes damages the record of the second stroke. The first stroke
        // still reloads with identical points.
        RandomAccessFile(file, "rw").use { it.setLength(it.length() - 3) }
        val again = page()
        assertEquals(listOf(kept.id), again.strokes.map { it.id })
        assertArrayEquals(kept.packed(), again.strokes.single().packed(), 0f)
        again.close()
    }

    @Test fun compactionKeepsTheContentInASmallerFile() {
        val p = page()
        val keep = line(p, 50f)
        p.addText(TextBox(p.newStrokeId(), 20f, 700f, 300f, "kept"))
        // Eighty strokes are each added and then removed. The log grows while the content stays
        // one stroke and one box.
        repeat(80) { p.remove(listOf(line(p, 300f).id)) }
        val before = content(p)
        p.sync()
        // The size is read after sync(), and compaction must bring the file below a tenth of it.
        val size = file.length()
        p.maybeCompact()
        assertTrue(file.length() < size / 10)
        // Later edits go to the compacted file.
        val later = line(p, 900f)
        p.close()
        val again = page()
        assertEquals(listOf(keep.id, later.id), again.strokes.map { it.id })
        // The later stroke is filtered out, so the rest can be compared with the content captured
        // before compaction.
        assertEquals(before, content(again).filterNot { it.startsWith("${later.id} ") })
        again.close()
    }
}
