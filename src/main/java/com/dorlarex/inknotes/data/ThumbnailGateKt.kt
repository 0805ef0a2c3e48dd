@file:JvmName("ThumbnailGateKt")

package com.dorlarex.inknotes.data

import java.io.File

/**
 * Whether a cached thumbnail is missing or older than the page it previews.
 */
fun thumbnailIsStale(pageFile: File, thumbFile: File): Boolean =
    pageFile.exists() && (!thumbFile.exists() ||
        thumbFile.lastModified() < pageFile.lastModified())
