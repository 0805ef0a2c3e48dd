package com.dorlarex.inknotes.epd

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.io.RandomAccessFile
import java.lang.invoke.VarHandle
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel

/**
 * Backend that talks to the out of process display bridge.
 *
 * Refresh requests are written into slots of a memory mapped ring file which
 * the root process watches; the daemon advances a tail counter as it drains
 * the ring. The writing area is declared to it through a small text file.
 */
class EpdBridgeBackend(context: Context) : DeviceBackend {

    // Kept in the device protected files directory so that the root process
    // can watch them.
    private val appCtx = context.applicationContext
    private val dir: File = appCtx.createDeviceProtectedStorageContext().filesDir.apply { mkdirs() }
    private val padRect = File(dir, "pad_rect")
    private val ringFile = File(dir, "epd_ring")

    private var raf: RandomAccessFile? = null
    private var ring: MappedByteBuffer? = null
    /**
     * The 16-bit generation written into each slot. It is read from the head at open, so numbering
     * carries on from the last request posted.
     */
    private var seq = 0
    /** How many requests were posted to the ring. */
    private var requestsPosted = 0
    /** The daemon has shown it is draining the ring: its tail caught up with
     *  our head. */
    @Volatile private var daemonAnswered = false
    /**
     * Nonzero while a polling chain is pending: it is 1 from the first request on and counts the
     * polls. It stays above 15 after giving up, which stops requestUpdate from starting another
     * chain.
     */
    private var answerChecks = 0
    private val main = Handler(Looper.getMainLooper())
    private var claimed: Rect? = null

    /** Whether the daemon binary is present on the system partition. */
    private val daemonInstalled = File("/system/bin/epdbridge").exists()

    // The most recently claimed page, so it can be re-posted while it is shown.
    private var claimedNib = 3
    private var claimedPress = true
    private var claimedTone = 255 to 255
    private var claimedWhite = false

    /** Keeps the declared writing area fresh every ten seconds while a page
        is claimed, and checks that the daemon is still draining the ring. */
    private val keepFresh = object : Runnable {
        override fun run() {
            // Freshness is judged on the file's modification time, so keeping
            // it alive is a touch. The contents are rewritten only when the
            // file has gone missing.
            val r = claimed ?: return
            try {
                // Returns without rescheduling once claimed is null.
                if (padRect.exists()) padRect.setLastModified(System.currentTimeMillis())
                else write(r)
            } catch (_: Exception) {}
            checkStillDraining()
            main.postDelayed(this, 10_000)
        }
    }

    init { openRing() }

    /**
     * Needs both a mapped ring and the daemon binary. This says nothing about whether the daemon
     * has ever drained the ring.
     */
    override val fastPathAvailable: Boolean
        get() = ring != null && daemonInstalled
    override val fastPathConfirmed: Boolean
        get() = daemonAnswered
    override val describe: String
        get() = when {
            !daemonInstalled -> "Standard drawing, no display daemon"
            ring == null -> "Standard drawing, daemon refused"
            daemonAnswered -> "Direct to panel"
            else -> "Panel, not confirmed"
        }

    private fun openRing() {
        try {
            val f = RandomAccessFile(ringFile, "rw")
            // Fixed size: 16-byte header plus 256 slots of 12 bytes, which is 3088 bytes.
            f.setLength(RING_BYTES.toLong())
            val m = f.channel.map(FileChannel.MapMode.READ_WRITE, 0, RING_BYTES.toLong())
            m.order(ByteOrder.LITTLE_ENDIAN)
            // Any magic mismatch zeroes the whole file, including head and tail.
            if (m.getInt(OFF_MAGIC) != MAGIC) {
                // Fresh file: lay out the header. Head and tail start equal,
                // which reads as an empty ring.
                for (i in 0 until RING_BYTES) m.put(i, 0)
                m.putInt(OFF_MAGIC, MAGIC)
                m.putInt(OFF_VERSION, 1)
            }
            seq = m.getInt(OFF_HEAD)
            raf = f; ring = m
        } catch (e: Exception) {
            // With ring null, every requestUpdate returns at once and fastPathAvailable is false.
            Log.w(TAG, "update ring unavailable, falling back to ordinary drawing: ${e.message}")
            ring = null
        }
    }

    override fun requestUpdate(rect: Rect, quality: UpdateQuality) {
        val m = ring ?: return
        if (rect.isEmpty) return
        // A negative origin is clamped to 0 and the width shrinks to match. For example, left -10
        // and right 50 give x 0 and w 50.
        val x = rect.left.coerceAtLeast(0)
        val y = rect.top.coerceAtLeast(0)
        // Width and height must fit an unsigned 16-bit field and be at least 1.
        val w = (rect.right - x).coerceIn(1, 0xffff)
        val h = (rect.bottom - y).coerceIn(1, 0xffff)
        // Origins past 16 bits cannot be encoded, so the request is dropped.
        if (x > 0xffff || y > 0xffff) return
        try {
            val head = m.getInt(OFF_HEAD)
            // The slot index is head mod 256, which is why RING_SLOTS must stay 256. For example,
            // head 257 gives slot 1 at offset 28.
            val off = OFF_SLOTS + (head and 0xff) * SLOT_BYTES
            m.putShort(off, x.toShort())
            m.putShort(off + 2, y.toShort())
            m.putShort(off + 4, w.toShort())
            m.putShort(off + 6, h.toShort())
            // Slot layout: x, y, w and h as shorts in bytes 0 to 7, then the waveform at 8, the
            // flags at 9 and the generation at 10 to 11.
            m.put(off + 8, quality.wave)
            // Flags byte for the daemon, chosen by quality and by whether the
            // page is dark. DRY marks whether a dry picture was written.
            val dark = Palette.dark
            var flags = when (quality) {
                UpdateQuality.DRY -> if (dryPicture) 18 else 2
                UpdateQuality.CLEAN -> if (dark) 4 else 1
                UpdateQuality.SCRUB -> if (dark) 4 else 9
                UpdateQuality.RESET -> if (dark) 4 else 33
                else -> 0
            }
            // A page repaint that handed over its own picture is flagged so the
            // daemon can read it.
            if (pagePicture && quality != UpdateQuality.DRY) flags = flags or 0x10
            m.put(off + 9, flags.toByte())
            // Each picture flag applies to this one request only.
            dryPicture = false
            pagePicture = false
            // Generation last, so a reader never sees this slot torn.
            seq = (seq + 1) and 0xffff
            m.putShort(off + 10, seq.toShort())
            // Makes the slot writes visible before the new head publishes the slot.
            VarHandle.releaseFence()
            // The head is never masked. The daemon's tail is compared against this full count.
            m.putInt(OFF_HEAD, head + 1)
            requestsPosted++
            // Until the daemon has answered once, watch whether it drains the
            // ring.
            if (!daemonAnswered && answerChecks == 0) { answerChecks = 1; main.postDelayed({ checkAnswered() }, 400) }
        } catch (e: Exception) {
            Log.w(TAG, "update request dropped: ${e.message}")
        }
    }

    /** After a first request, watch the ring until the daemon's tail catches
        up with the head, giving up after 15 tries. */
    private fun checkAnswered() {
        val m = ring ?: return
        try {
            // Tail equal to head means every posted slot has been drained.
            if (m.getInt(OFF_TAIL_SEEN) == m.getInt(OFF_HEAD)) {
                daemonAnswered = true; answerChecks = 0
                Log.i(TAG, "display daemon acknowledged the update ring")
                return
            }
        } catch (_: Exception) {}
        // Up to 15 polls at 400 ms, about 6 s, before giving up.
        if (!daemonAnswered && ++answerChecks <= 15) main.postDelayed({ checkAnswered() }, 400)
    }

    /** A daemon that answered once but no longer keeps up with the ring is
        not trusted any more. */
    private fun checkStillDraining() {
        val m = ring ?: return
        try {
            // Only checked from keepFresh, so only while a page is claimed.
            if (m.getInt(OFF_TAIL_SEEN) != m.getInt(OFF_HEAD) && daemonAnswered) {
                daemonAnswered = false
                Log.w(TAG, "display daemon stopped draining the ring, drawing ink here instead")
            }
        } catch (_: Exception) {}
    }

    override fun claimWritingSurface(screenRect: Rect, nibPx: Int,
                                     pressure: Boolean, toneLo: Int, toneHi: Int,
                                     whiteInk: Boolean) {
        // An empty rectangle counts as a release.
        if (screenRect.isEmpty) { releaseWritingSurface(); return }
        val nib = nibPx.coerceIn(1, 12)
        val tones = toneLo.coerceIn(1, 255) to toneHi.coerceIn(1, 255)
        // An identical claim changes nothing: the file is not rewritten and the keepFresh timer is
        // not restarted.
        if (claimed == screenRect && claimedNib == nib && claimedPress == pressure
            && claimedTone == tones && claimedWhite == whiteInk) return
        claimed = Rect(screenRect)
        // Stored before write(), which takes these values from the fields, not from the arguments.
        claimedNib = nib; claimedPress = pressure; claimedTone = tones; claimedWhite = whiteInk
        write(screenRect)
        main.removeCallbacks(keepFresh)
        main.postDelayed(keepFresh, 10_000)
    }

    override fun releaseWritingSurface() {
        claimed = null
        main.removeCallbacks(keepFresh)
        // With the file gone, no writing area is declared.
        try { padRect.delete() } catch (_: Exception) {}
    }

    private fun write(r: Rect) {
        try {
            // One line of nine space-separated integers: left, top, right, bottom, nib, pressure,
            // low tone, high tone, white ink.
            padRect.writeText(
                "${r.left} ${r.top} ${r.right} ${r.bottom} $claimedNib " +
                "${if (claimedPress) 1 else 0} ${claimedTone.first} ${claimedTone.second} " +
                "${if (claimedWhite) 1 else 0}\n"
            )
        } catch (e: Exception) {
            Log.w(TAG, "pad_rect write failed: $e")
        }
    }

    /** Set when a page picture was written for the next request. */
    private var pagePicture = false
    /** Set when a dry picture was written for the next DRY request. */
    private var dryPicture = false

    override fun requestUpdate(rect: Rect, quality: UpdateQuality, picture: Bitmap?) {
        // DRY pictures go through requestDry to epd_dry instead.
        if (picture != null && quality != UpdateQuality.DRY) {
            // False when writing fails, so the request is then posted without the picture flag.
            pagePicture = writePicture("epd_page", rect, picture)
        }
        requestUpdate(rect, quality)
    }

    /** Writes the picture for the daemon when it exactly fits [rect], then
        asks for a DRY refresh. */
    override fun requestDry(rect: Rect, picture: Bitmap?) {
        if (picture != null && !rect.isEmpty && picture.width == rect.width() &&
            picture.height == rect.height() && rect.left >= 0 && rect.top >= 0 &&
            rect.right <= 0xffff && rect.bottom <= 0xffff) {
            dryPicture = writePicture("epd_dry", rect, picture)
        }
        // The refresh is posted even when the picture was rejected, just without the dry-picture
        // flag.
        requestUpdate(rect, UpdateQuality.DRY)
    }

    private fun writePicture(name: String, rect: Rect, picture: Bitmap): Boolean {
        if (rect.isEmpty || picture.width != rect.width() ||
            picture.height != rect.height() ||
            rect.left < 0 || rect.top < 0 || rect.right > 0xffff ||
            rect.bottom > 0xffff) return false
        return try {
            // Write aside and rename over: the daemon never sees a half
            // written picture.
            val tmp = File(dir, "$name.tmp")
            val real = File(dir, name)
            // A 16-byte header plus 4 bytes per pixel. For example, 100×50 gives 20016 bytes.
            val bytes = 16L + 4L * rect.width() * rect.height()
            RandomAccessFile(tmp, "rw").use { f ->
                f.setLength(bytes)
                val m = f.channel.map(FileChannel.MapMode.READ_WRITE, 0, bytes)
                    .order(ByteOrder.LITTLE_ENDIAN)
                m.put(0, 'E'.code.toByte()); m.put(1, 'P'.code.toByte())
                m.put(2, 'D'.code.toByte()); m.put(3, 'P'.code.toByte())
                m.putInt(4, 1)
                m.putShort(8, rect.left.toShort()); m.putShort(10, rect.top.toShort())
                m.putShort(12, rect.width().toShort()); m.putShort(14, rect.height().toShort())
                // Pixels start right after the header.
                m.position(16)
                picture.copyPixelsToBuffer(m)
            }
            // A failed rename reports false, so the flag is not set.
            tmp.renameTo(real)
        } catch (e: Exception) {
            Log.w(TAG, "$name not written: ${e.message}"); false
        }
    }

    companion object {
        private const val TAG = "InkNotes/epd"
        // Layout of the ring file shared with the daemon.
        private const val MAGIC = 0x52445045 // "EPDR" little-endian
        /**
         * Must stay 256 to match the slot index in requestUpdate.
         */
        private const val RING_SLOTS = 256
        private const val SLOT_BYTES = 12
        private const val OFF_MAGIC = 0
        private const val OFF_VERSION = 4
        private const val OFF_HEAD = 8
        private const val OFF_TAIL_SEEN = 12
        private const val OFF_SLOTS = 16
        const val RING_BYTES = OFF_SLOTS + RING_SLOTS * SLOT_BYTES
    }
}

/** The waveform byte written into a ring slot for each quality. */
internal val UpdateQuality.wave: Byte
    get() = when (this) {
        // FAST has its own waveform byte; every other quality shares 2.
        UpdateQuality.FAST -> 4
        UpdateQuality.TEXT, UpdateQuality.CLEAN, UpdateQuality.SCRUB,
        UpdateQuality.DRY, UpdateQuality.RESET -> 2
    }
