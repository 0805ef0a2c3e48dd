package com.dorlarex.inknotes.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Serialises background work per key.
 * Work for *different* keys still runs concurrently; work for the
 * *same* key runs one at a time, in the order it was queued.
 */
internal class SerialJobs(private val scope: CoroutineScope) {

    private val last = HashMap<String, Job>()

    /** Queue [work] behind the previous job for [key]. */
    fun enqueue(key: String, work: suspend () -> Unit): Job = synchronized(last) {
        val prev = last[key]
        // The job starts lazily, only after it is stored as the key's latest and its cleanup is
        // registered.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            prev?.join()
            work()
        }
        last[key] = job
        job.invokeOnCompletion {
            // The entry is removed only if this job is still the latest, so later jobs keep
            // chaining behind it.
            synchronized(last) { if (last[key] === job) last.remove(key) }
        }
        job.start()
        job
    }

    /** Number of keys with a tracked job. */
    internal val pendingKeys: Int get() = synchronized(last) { last.size }
}
