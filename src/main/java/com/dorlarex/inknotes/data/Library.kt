package com.dorlarex.inknotes.data

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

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

/**
 * On-disk model:
 *
 * .../files/notebooks/
 *   folders.json                 named folders (empty ones belong nowhere else)
 *   nb-<ms>/                     ← id is the dir name
 *     meta.json                  { name, template, pages:[1,2…], createdAt, openedAt, pinned, folder }
 *     page-1.ink
 *     page-2.ink …
 */
class Library(context: Context) {
    private val appContext = context.applicationContext
    private val root = File(context.filesDir, "notebooks").apply { mkdirs() }
    private val foldersFile = File(root, "folders.json")

    /**
     * Fields are mutable, and changes persist only once write() is called.
     */
    class Notebook(
        val dir: File,
        var name: String,
        var template: Template,
        var pages: MutableList<Int>,
        var createdAt: Long,
        var openedAt: Long,
        var pinned: Boolean = false,
        var folder: String = "",
    ) {
        val id get() = dir.name
        fun pageFile(page: Int) = File(dir, "page-$page.ink")
        fun indexFile(page: Int) = File(dir, "index-$page.json")
        fun textFile(page: Int) = File(dir, "text-$page.txt")
        fun thumbFile(page: Int) = File(dir, "thumb2-$page.png")
    }

    /** Newest-opened first, pinned notebooks on top. Recovers notebooks whose
     *  meta.json is missing or unreadable but whose page files survived. */
    fun all(): List<Notebook> = root.listFiles { f -> f.isDirectory && !f.name.startsWith(DELETED) }
        .orEmpty().mapNotNull { read(it) ?: recover(it) }
        .sortedWith(compareByDescending<Notebook> { it.pinned }.thenByDescending { it.openedAt })

    fun create(name: String, template: Template = Template.RULED): Notebook {
        val wanted = uniqueName(name)
        val stamp = System.currentTimeMillis()
        var dir = File(root, "nb-$stamp")
        var n = 0
        // Same-millisecond creates get "nb-<ms>-1", "nb-<ms>-2" and so on. recover() reads the
        // stamp only up to the first '-' after "nb-", so the suffix never spoils it.
        while (dir.exists()) dir = File(root, "nb-$stamp-${++n}")
        dir.mkdirs()
        val nb = Notebook(dir, wanted, template, mutableListOf(1), stamp, stamp)
        write(nb)
        return nb
    }

    /** A name not yet used (case-insensitive) by [books], ignoring the notebook [exceptId]. */
    fun uniqueName(wanted: String, exceptId: String? = null,
                   books: List<Notebook> = all()): String =
        uniqueName(wanted, books.filter { it.id != exceptId }.mapTo(HashSet()) { it.name.lowercase() })

    /** Walks notebooks by creation order and renames any whose name clashes case-insensitively
     *  with an earlier one. True if any rename happened. */
    fun dedupeNames(books: List<Notebook>): Boolean {
        val taken = HashSet<String>()
        var changed = false
        // Oldest first, with id breaking ties, so the earliest notebook keeps its name and
        // repeated runs rename the same ones.
        for (nb in books.sortedWith(compareBy({ it.createdAt }, { it.id }))) {
            val clean = uniqueName(nb.name, taken)
            if (clean != nb.name) { nb.name = clean; write(nb); changed = true }
            // The name actually kept is recorded, so a later clash with a generated "X (1)" is
            // caught too.
            taken += clean.lowercase()
        }
        return changed
    }

    /** null if meta.json missing/corrupt — recover() then rebuilds from page files. */
    fun read(dir: File): Notebook? = parse(dir, File(dir, "meta.json"))

    /** Rebuild from meta.json.tmp if it parses, otherwise from the page files alone.
     *  Persists a fresh meta.json as a side effect. */
    private fun recover(dir: File): Notebook? {
        if (!dir.name.startsWith("nb-")) return null
        val pages = dir.listFiles().orEmpty()
            .mapNotNull { PAGE_FILE.matchEntire(it.name)?.groupValues?.get(1)?.toIntOrNull() }
            .sorted()
        // A directory with no page files is not recovered and simply drops out of all().
        if (pages.isEmpty()) return null
        val nb = parse(dir, File(dir, "meta.json.tmp")) ?: run {
            // For "nb-123-2" the stamp is 123. A missing, non-numeric or zero stamp leaves null,
            // and the name and createdAt fall back below.
            val stamp = dir.name.removePrefix("nb-").substringBefore('-').toLongOrNull()
                ?.takeIf { it > 0 }
            // With no readable meta, the latest page edit stands in for openedAt, and for
            // createdAt when the directory name carries no stamp.
            val newest = pages.maxOf { File(dir, "page-$it.ink").lastModified() }
            val name = stamp?.let { SimpleDateFormat("MM/dd/yyyy", Locale.US).format(Date(it)) }
                ?: "Recovered note"
            Notebook(dir, name, Prefs(appContext).defaultTemplate, pages.toMutableList(),
                stamp ?: newest, newest)
        }
        // Persisting here means the next read() succeeds and recovery runs only once.
        write(nb)
        return nb
    }

    private fun parse(dir: File, meta: File): Notebook? {
        if (!meta.exists()) return null
        return try {
            val o = JSONObject(meta.readText())
            // A missing "pages" array means one page. A non-integer entry throws, so the whole
            // meta counts as unreadable.
            val pages = o.optJSONArray("pages") ?: JSONArray().put(1)
            Notebook(
                dir = dir,
                name = o.optString("name", dir.name),
                template = runCatching { Template.valueOf(o.optString("template", "RULED")) }.getOrDefault(Template.RULED),
                pages = MutableList(pages.length()) { pages.getInt(it) },
                createdAt = o.optLong("createdAt", 0L),
                openedAt = o.optLong("openedAt", 0L),
                pinned = o.optBoolean("pinned", false),
                folder = o.optString("folder", ""),
            )
        } catch (e: Exception) { null }
    }

    fun write(nb: Notebook) {
        val o = JSONObject()
            .put("name", nb.name).put("template", nb.template.name)
            .put("pages", JSONArray().apply { nb.pages.forEach { put(it) } })
            .put("createdAt", nb.createdAt).put("openedAt", nb.openedAt)
            .put("pinned", nb.pinned).put("folder", nb.folder)
        File(nb.dir, "meta.json").writeWhole(o.toString())
    }

    fun addPage(nb: Notebook): Int {
        // max+1 rather than size+1, so a number missing from the list is never handed out again.
        // An empty list gives page 1.
        val n = (nb.pages.maxOrNull() ?: 0) + 1
        nb.pages.add(n)
        write(nb)
        return n
    }

    fun touch(nb: Notebook) {
        nb.openedAt = System.currentTimeMillis()
        write(nb)
    }

    fun delete(nb: Notebook) {
        val tombstone = File(root, DELETED + nb.dir.name)
        // Rename first, so a half-deleted directory is never listed by all().
        if (!nb.dir.renameTo(tombstone)) nb.dir.deleteRecursively() else tombstone.deleteRecursively()
        // Sweep leftover tombstones.
        root.listFiles { f -> f.isDirectory && f.name.startsWith(DELETED) }
            ?.forEach { it.deleteRecursively() }
    }

    fun byId(id: String): Notebook? = File(root, id).let { read(it) ?: recover(it) }

    // ---- folders ------------------------------------------------------
    // Two kinds: "named" folders persist in folders.json (so an empty folder survives); folders
    // that notebooks merely reference are derived from notebook.folder.

    private fun namedFolders(): MutableList<String> = try {
        // A missing or corrupt folders.json reads as no named folders.
        JSONArray(foldersFile.readText()).let { a -> MutableList(a.length()) { a.getString(it) } }
    } catch (_: Exception) { mutableListOf() }

    private fun writeFolders(names: List<String>) {
        foldersFile.writeWhole(JSONArray().apply { names.forEach { put(it) } }.toString())
    }

    /** Every folder, A→Z: named ones plus any a notebook references. */
    fun folders(books: List<Notebook> = all()): List<String> =
        (namedFolders() + books.map { it.folder }.filter { it.isNotEmpty() })
            .distinct().sortedBy { it.lowercase() }

    /** @return false if [name] is blank or already exists (case-insensitive). */
    fun createFolder(name: String): Boolean {
        val clean = name.trim()
        if (clean.isEmpty()) return false
        val namedList = namedFolders()
        // Only named folders are checked here, not folders that notebooks merely reference.
        if (namedList.any { it.equals(clean, true) }) return false
        namedList += clean
        writeFolders(namedList)
        return true
    }

    /** Renames the named entry and repoints the notebooks in [from]. */
    fun renameFolder(from: String, to: String) {
        val clean = to.trim()
        if (clean.isEmpty() || clean == from) return
        // The match is exact and case-sensitive. If [to] is already a named folder, distinct()
        // merges the two entries.
        writeFolders(namedFolders().map { if (it == from) clean else it }.distinct())
        all().filter { it.folder == from }.forEach { it.folder = clean; write(it) }
    }

    /** Notebooks aren't deleted with it — they become misc. */
    fun deleteFolder(name: String) {
        writeFolders(namedFolders().filter { it != name })
        all().filter { it.folder == name }.forEach { it.folder = ""; write(it) }
    }

    /** "" = misc. */
    fun move(nb: Notebook, folder: String) {
        // The trim keeps a blank folder name equal to "", which means misc.
        nb.folder = folder.trim()
        write(nb)
    }

    companion object {
        private const val DELETED = "deleted-"
        private val PAGE_FILE = Regex("page-(\\d+)\\.ink")

        /** Pinned first, then by [order]: 1 = name, 2 = created, otherwise last opened.
         *  Ascending by default only for name order. */
        fun sorted(books: List<Notebook>, order: Int,
                   ascending: Boolean = order == 1): List<Notebook> {
            var primary: Comparator<Notebook> = when (order) {
                1 -> compareBy { it.name.lowercase() }
                2 -> compareBy { it.createdAt }
                else -> compareBy { it.openedAt }
            }
            // Only the chosen key is reversed. Pinned notebooks stay on top in either direction.
            if (!ascending) primary = primary.reversed()
            return books.sortedWith(compareByDescending<Notebook> { it.pinned }.then(primary))
        }

        /** The trimmed name (or "Untitled") if free, otherwise the first free "<stem> (n)";
         *  an existing " (n)" suffix is taken as the counter to continue from. */
        fun uniqueName(wanted: String, taken: Set<String>): String {
            val base = wanted.trim().ifBlank { "Untitled" }
            // The taken set must hold lowercased names; every caller builds it that way.
            if (base.lowercase() !in taken) return base
            // For a taken "Notes (2)" the stem is "Notes" and counting starts at 3. For a taken
            // "Notes" it starts at 1, giving "Notes (1)".
            val m = Regex("^(.*\\S)\\s+\\((\\d+)\\)$").find(base)
            val stem = m?.groupValues?.get(1) ?: base
            var n = (m?.groupValues?.get(2)?.toIntOrNull() ?: 0) + 1
            while ("$stem ($n)".lowercase() in taken) n++
            return "$stem ($n)"
        }
    }
}
