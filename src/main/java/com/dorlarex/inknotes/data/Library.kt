package com.dorlarex.inknotes.data

import java.io.File
import java.io.FileOutputStream

/** Atomic whole-file write through a temp file and rename. Returns false on failure. */
fun File.writeWhole(text: String): Boolean {
    // The temp file sits beside the target so the rename stays on one filesystem.
    val tmp = File(parentFile, "$name.tmp")
    return try {
        // Sync before the rename, so the renamed file never holds partly written data.
        FileOutputStream(tmp).use { it.write(text.toByteArray(Charsets.UTF_8)); it.fd.sync() }
        if (tmp.renameTo(this)) true else { tmp.delete(); false }
    } catch (e: Exception) { tmp.delete(); false }
}
