package com.dorlarex.inknotes.ui

import com.dorlarex.inknotes.data.Page
import com.dorlarex.inknotes.data.PageExport

import java.io.File

/**
 * Write a rendered snapshot to [dest] and, if that succeeded, tell the gate
 * which page and revision the file now represents.
 */
internal fun writeThumbnail(
    activity: NoteActivity, snapshot: PageExport.Snapshot, dest: File,
    page: Page, revision: Int,
) {
    if (PageExport.writeThumbnail(snapshot, dest)) {
        // Reached only when the write reports success, so a failed write never records this page
        // and revision.
        activity.thumbGate.written(page, revision)
    }
}
