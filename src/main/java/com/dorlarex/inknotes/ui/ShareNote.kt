package com.dorlarex.inknotes.ui

import android.content.Intent

import com.dorlarex.inknotes.data.Page
import com.dorlarex.inknotes.data.PageExport
import com.dorlarex.inknotes.ink.Stroke

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Exports the note to a cache file, saves it to Downloads and, when [send] is
 * set, offers it through a share chooser. Export and save run on the I/O dispatcher.
 */
suspend fun shareNote(
    activity: NoteActivity,
    format: Int,
    base: String,
    send: Boolean,
    pages: List<Int>,
    scope: Int,
    selected: List<Stroke>,
) {
    // Format 0 is PDF and 1 is PNG. Any other value falls back to plain text.
    val (fileName, mime) = when (format) {
        0 -> "$base.pdf" to "application/pdf"
        1 -> "$base.png" to "image/png"
        else -> "$base.txt" to "text/plain"
    }
    val cacheFile = File(activity.cacheDir, fileName)

    val rendered = withContext(Dispatchers.IO) {
        try {
            when (format) {
                // Success means at least one page was exported.
                0 -> PageExport.exportPages(activity.notebook, pages, cacheFile, activity.shareTextLayer) > 0
                1 -> {
                    // PNG output covers only the first listed page. An empty page list throws here
                    // and lands in the catch below.
                    val page = Page(activity.notebook.pageFile(pages[0]), template = activity.notebook.template)
                    try {
                        page.load()
                        PageExport.exportPng(page, cacheFile)
                    } finally { page.close() }
                }
                else -> {
                    // Scope 2 is the selection, scope 1 the whole notebook, anything else the page.
                    val text = when {
                        // A selection scope with nothing selected falls through to the current
                        // page.
                        scope == 2 && selected.isNotEmpty() ->
                            activity.selectionText(selected)
                        scope == 1 -> PageExport.notebookText(activity.notebook)
                        else -> PageExport.pageText(activity.notebook, pages[0])
                    }
                    // Blank text is replaced so the shared file is never empty.
                    cacheFile.writeText(text.ifBlank { "(no recognised text)\n" })
                    true
                }
            }
        } catch (e: Exception) {
            // Any export failure becomes false, which the check below reports as a toast.
            false
        }
    }
    if (!rendered) {
        activity.toast("Could not make $fileName.")
        return
    }

    // Save a copy to the shared Downloads folder.
    val savedCopy = withContext(Dispatchers.IO) {
        activity.saveToDownloads(cacheFile, fileName, mime)
    }
    // The cache file is dropped whether or not the save worked.
    cacheFile.delete()
    if (savedCopy == null) {
        activity.toast("Could not save $fileName to Downloads.")
        return
    }

    if (send) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = mime
            putExtra(Intent.EXTRA_STREAM, savedCopy)
            // This lets the receiving app read the Downloads URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // The file is already saved by now, so a failed chooser still reports the save.
        try {
            activity.startActivity(Intent.createChooser(intent, "Share $fileName"))
        } catch (e: Exception) {
            activity.toast("Saved $fileName to Downloads. No app offered to take it.")
        }
    } else {
        activity.toast("Saved $fileName to Downloads.")
    }
}
