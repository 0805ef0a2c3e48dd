/*
 * Robolectric tests of the note screen's display path. Each test runs against an epdbridge
 * executable copied from stubs into /system/bin and started as a child process. The process is
 * given the app's device-protected files directory, and the tests read what appears there:
 * pad_rect, epdbridge.log and the epd_ring file. Each test opens NoteActivity on a notebook named
 * "Panel", draws strokes through Screen helpers, and then checks the log, the ring or the canvas
 * backend's describe and fastPathConfirmed values. removeDaemon kills the process and deletes the
 * executable after every test, so a test that never installs it sees no daemon.
 */
package com.dorlarex.inknotes

import android.content.Intent
import com.dorlarex.inknotes.Screen.idle
import com.dorlarex.inknotes.Screen.stroke
import com.dorlarex.inknotes.Screen.tap
import com.dorlarex.inknotes.data.Library
import com.dorlarex.inknotes.data.Prefs
import com.dorlarex.inknotes.ui.NoteActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.RandomAccessFile

@RunWith(RobolectricTestRunner::class)
class EpdBridgeTest {
    private val daemon = File("/system/bin/epdbridge")
    private val dir = Screen.app.createDeviceProtectedStorageContext().filesDir.apply { mkdirs() }
    private val log = File(dir, "epdbridge.log")
    /**
     * Search indexing is switched off when the notebook is made, before any NoteActivity opens on
     * it.
     */
    private val nb = Library(Screen.app).create("Panel").also { Prefs(Screen.app).indexForSearch = false }
    private var process: Process? = null

    /**
     * The intent carries the notebook id, and idle runs posted work so the canvas is laid out
     * before a test reads it.
     */
    private fun open() = Robolectric.buildActivity(NoteActivity::class.java,
        Intent(Screen.app, NoteActivity::class.java).putExtra(NoteActivity.EXTRA_NOTEBOOK, nb.id)).setup().also { idle() }

    /**
     * A wait that ends without the condition becoming true fails the test.
     */
    private fun waitFor(what: () -> Boolean) = assertTrue(Screen.waitFor(15_000, 400, what))

    @After fun removeDaemon() { process?.destroy(); daemon.delete() }

    /** The stand-in goes where the device keeps its daemon, as root does there. */
    private fun install() {
        daemon.parentFile!!.mkdirs()
        // The source path is relative to the test working directory, and the copy must be marked
        // executable so ProcessBuilder can start it.
        File("stubs/epdbridge").copyTo(daemon, overwrite = true).setExecutable(true)
    }

    private fun startDaemon() { process = ProcessBuilder(daemon.path, dir.path, "--idle", "20").start() }

    /**
     * Reads the ring's first 16 bytes; readFully throws if the file is shorter.
     */
    private fun ring() = RandomAccessFile(File(dir, "epd_ring"), "r").use { r -> ByteArray(16).also { r.readFully(it) } }

    @Test fun withTheBridgeWritingGoesDirectToThePanel() {
        install(); startDaemon()
        val c = open(); val a = c.get()
        val loc = IntArray(2).also { a.canvas.getLocationOnScreen(it) }
        val pad = File(dir, "pad_rect")
        // pad_rect must start with the canvas's left, top, right and bottom in screen coordinates.
        // For example, a canvas at (0, 80) sized 600 by 800 must give "0 80 600 880".
        assertEquals(listOf(loc[0], loc[1], loc[0] + a.canvas.width, loc[1] + a.canvas.height),
            pad.readText().trim().split(" ").take(4).map { it.toInt() })
        stroke(a.canvas, 100f to 100f, 200f to 150f, 300f to 100f)
        waitFor { a.canvas.backend.fastPathConfirmed }
        assertEquals("Direct to panel", a.canvas.backend.describe)
        assertTrue(log.readText().contains(Regex("slot .* wave=4 ")))   // FAST
        tap(a, "pen"); tap(a, "Charcoal")
        stroke(a.canvas, 100f to 300f, 200f to 350f, 300f to 300f)
        // Both lines must appear in the log after the switch to Charcoal, not just one of them.
        waitFor { log.readText().contains("picture epd_dry EPDP v1") && log.readText().contains("flags=18 ") }
        tap(a, "eraser")
        stroke(a.canvas, 200f to 335f, 200f to 350f, 200f to 365f)
        waitFor { log.readText().contains(Regex("wave=2 flags=(9|25) ")) }   // SCRUB
        val ring = ring()
        // Only the first byte of each little-endian word at offsets 8 and 12 is compared here.
        assertEquals(ring[8], ring[12])   // the stand-in's tail caught up with the head
        c.pause().stop().destroy(); idle()
        // Destroying the activity must remove pad_rect again.
        assertFalse(pad.exists())
    }

    @Test fun aDaemonThatDrainsLateIsStillConfirmed() {
        install()
        val a = open().get()
        // Several refreshes posted at once, as while writing ink.
        stroke(a.canvas, 100f to 100f, 150f to 120f, 200f to 150f, 250f to 120f, 300f to 100f)
        // The strokes post refreshes while no daemon is running.
        idle(3_000)   // about half the time the app watches the ring
        // The daemon starts only now, so the posted work waits in the ring until it drains it.
        startDaemon()
        // Here all four bytes of the head word and the tail word must match.
        assertTrue(Screen.waitFor(15_000) { ring().let { it.copyOfRange(8, 12).contentEquals(it.copyOfRange(12, 16)) } })
        // Gives the app time to notice the drained ring before fastPathConfirmed is checked.
        idle(400)
        assertTrue(a.canvas.backend.fastPathConfirmed)
    }

    @Test fun withoutTheBridgeNothingIsPosted() {
        val a = open().get()
        stroke(a.canvas, 100f to 100f, 200f to 150f, 300f to 100f)
        assertEquals("Standard drawing, no display daemon", a.canvas.backend.describe)
        assertEquals(1, a.currentPage!!.strokeCount)
        // readInt is big-endian, so reverseBytes yields the little-endian head word at offset 8. A
        // value of 0 means nothing was posted, even though the stroke was still recorded on the
        // page.
        val head = RandomAccessFile(File(dir, "epd_ring"), "r").use { it.seek(8); Integer.reverseBytes(it.readInt()) }
        assertEquals(0, head)
    }
}
