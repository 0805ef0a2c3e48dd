package com.dorlarex.inknotes.data

import java.io.File

/**
 * Decides when the library's preview for a page has to be re-rendered:
 * when the cached file does not exist, or the last write was for a
 * different page or a different revision.
 */
class ThumbnailGate {

    /**
     * Pages are compared by identity, and the initial null means the first call always writes.
     */
    private var page: Any? = null
    private var revision = 0

    /** True if the preview must be rendered for [page] at [revision]. */
    @Synchronized
    fun shouldWrite(page: Any, revision: Int, fileExists: Boolean): Boolean =
        !fileExists || page !== this.page || revision != this.revision

    /** Record a successful write so the same inputs are skipped next time. */
    @Synchronized
    fun written(page: Any, revision: Int) {
        this.page = page
        this.revision = revision
    }
}

/**
 * Whether a cached thumbnail is missing or older than the page it previews.
 */
fun thumbnailIsStale(pageFile: File, thumbFile: File): Boolean =
    pageFile.exists() && (!thumbFile.exists() ||
        thumbFile.lastModified() < pageFile.lastModified())
