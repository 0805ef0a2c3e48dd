package com.dorlarex.inknotes.epd

import android.content.Context
import android.util.Log
import java.io.File

/**
 * Holds a few times and reports them, which is the whole of it.
 *
 * Three things are timed.
 *
 * *  How long a stroke takes to commit.
 * *  How long it takes to put a whole page onto the screen.
 * *  How long the first stroke takes after the page opens.
 *
 */
object Metrics {
    private const val TAG = "InkNotes/metrics"
    private const val CAP = 512

    /**
     * Keeps the most recent 512 samples. Once full, the oldest is overwritten.
     */
    class Series(val name: String) {
        private val v = DoubleArray(CAP)
        private var n = 0
        private var next = 0

        fun add(ms: Double) {
            v[next] = ms
            // Once 512 samples are in, count stays at 512 and the writes wrap around.
            next = (next + 1) % CAP
            if (n < CAP) n++
        }

        val count get() = n

        fun pct(p: Double): Double {
            if (n == 0) return 0.0
            // Sorts a copy each time, so the order of the samples is kept.
            val a = v.copyOf(n).also { it.sort() }
            // Truncating rank. For example, with n=10 and p=0.95 the index is 8, and p=1.0 gives
            // the maximum.
            return a[((n - 1) * p).toInt().coerceIn(0, n - 1)]
        }

        fun line(): String {
            if (n == 0) return "$name: nothing measured"
            return "%s: n=%d p50=%.1fms p95=%.1fms max=%.1fms"
                .format(name, n, pct(0.5), pct(0.95), pct(1.0))
        }

        /**
         * Old values remain but are hidden once n is 0.
         */
        fun reset() { n = 0; next = 0 }
    }

    /** Time to commit a stroke. */
    val strokeCommit = Series("stroke commit")
    /** A whole page onto the screen. */
    val fullPageRender = Series("full page render")
    /** The first stroke after a page is opened. */
    val firstStroke = Series("first stroke after opening")

    private val all = listOf(strokeCommit, fullPageRender, firstStroke)

    inline fun <T> time(s: Series, block: () -> T): T {
        val t0 = System.nanoTime()
        try {
            return block()
        } finally {
            // Recorded even when the block throws.
            s.add((System.nanoTime() - t0) / 1e6)
        }
    }

    fun report(): String = all.joinToString("\n") { it.line() }

    fun resetAll() = all.forEach { it.reset() }

    /** Write the report to metrics.txt and to the log. */
    fun dump(ctx: Context) {
        try {
            val f = File(ctx.createDeviceProtectedStorageContext().filesDir, "metrics.txt")
            f.writeText(report() + "\n")
            Log.i(TAG, report())
        } catch (e: Exception) {
            Log.w(TAG, "could not write metrics: ${e.message}")
        }
    }
}
