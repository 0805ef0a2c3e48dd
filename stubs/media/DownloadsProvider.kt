/*
 * Stand-in for the device's media provider (authority "media"), for runs under Robolectric,
 * which keeps nothing written to the shared Downloads collection. It answers the calls that
 * NoteActivity.saveToDownloads makes: insert a download by name and type, open it for writing,
 * and read it back, keeping each file in one folder. The start command and the tests register it
 * as the device would have it: Robolectric.setupContentProvider(DownloadsProvider::class.java, "media").
 */
package com.dorlarex.inknotes.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException

class DownloadsProvider : ContentProvider() {
    private lateinit var dir: File
    private val names = HashMap<Long, Pair<String, String>>()

    override fun onCreate(): Boolean {
        dir = File(context!!.filesDir.parentFile, "Download").apply { mkdirs() }
        return true
    }

    /** The folder the downloads are kept in. */
    fun folder(): File = dir

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val name = values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: return null
        val id = (names.keys.maxOrNull() ?: 0L) + 1
        File(dir, name).writeBytes(ByteArray(0))
        names[id] = name to (values.getAsString(MediaStore.MediaColumns.MIME_TYPE) ?: "")
        return ContentUris.withAppendedId(uri, id)
    }

    private fun fileOf(uri: Uri): File =
        names[ContentUris.parseId(uri)]?.let { File(dir, it.first) } ?: throw FileNotFoundException(uri.toString())

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode))

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val c = MatrixCursor(arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.MIME_TYPE))
        val only = runCatching { ContentUris.parseId(uri) }.getOrDefault(-1L)
        for ((id, v) in names) if (only < 0 || id == only) c.addRow(arrayOf<Any>(id, v.first, v.second))
        return c
    }

    override fun getType(uri: Uri): String? = names[ContentUris.parseId(uri)]?.second

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        names.remove(ContentUris.parseId(uri))?.let { if (File(dir, it.first).delete()) 1 else 0 } ?: 0
}
