package com.dorlarex.inknotes.ui

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Runs work off the main thread but only lets the most recent submission win.
 *
 * Used for search-as-you-type. `submit` bumps a generation, runs the work on a
 * background thread, and delivers the result back on the main thread if it is still
 * the latest. Work that is already stale when it starts is skipped. A fast typer issues
 * a burst of queries, but only the last result reaches the screen.
 *
 * If the work throws, nothing is delivered: the caller keeps what it has on screen
 * rather than operating on a half-formed value.
 */
class LatestOnly(
    private val executor: Executor = defaultExecutor(),
    private val main: Handler = Handler(Looper.getMainLooper()),
) {
    @Volatile
    private var generation = 0

    /**
     * Runs [work] off the main thread; if it is still the latest submission when
     * finished, [deliver] runs on the main thread. Any earlier in-flight submission is
     * abandoned.
     */
    fun <T> submit(work: () -> T, deliver: (T) -> Unit) {
        // Each submit or cancel advances the counter, so only the submission holding the newest
        // value can still match.
        val mine = ++generation
        executor.execute {
            // Queued work that a newer submit has overtaken exits before running its query.
            if (mine != generation) return@execute
            val value =
                try {
                    work()
                } catch (e: Exception) {
                    Log.w(TAG, "search failed, nothing shown", e)
                    return@execute
                }
            main.post {
                // Checked again on the main thread because a cancel or newer submit can land after
                // the post.
                if (mine == generation) deliver(value)
            }
        }
    }

    /**
     * Abandons any in-flight submission so its result is never delivered. Call this
     * from a screen teardown so a still-running query cannot call back into UI that
     * no longer exists.
     */
    fun cancel() {
        generation++
    }

    /**
     * Cancels pending work and shuts down the executor if it is an [ExecutorService].
     */
    fun shutdown() {
        // Queued tasks still run after shutdown, but the bumped generation makes them exit at the
        // stale check.
        cancel()
        (executor as? ExecutorService)?.shutdown()
    }

    private companion object {
        const val TAG = "InkNotes/search"

        /**
         * One daemon thread runs submissions in order and does not keep the process alive.
         */
        fun defaultExecutor(): ExecutorService =
            Executors.newSingleThreadExecutor { runnable ->
                Thread(runnable, "InkNotes-search").apply { isDaemon = true }
            }
    }
}
