package com.dorlarex.inknotes.data

import android.graphics.RectF

/**
 * Search across handwriting, typed text and notebook titles.
 *
 * Handwriting comes from the recognition index.
 * Typed text comes from the typed boxes themselves.
 * Pages with content but no index yet are counted as not yet read.
 */
object Search {

    /**
     * pageNumber is the entry from nb.pages and pageIndexInNotebook is its position. Title hits
     * have empty bounds and index 0.
     */
    class Hit(
        val notebook: Library.Notebook,
        val pageNumber: Int,
        val pageIndexInNotebook: Int,
        val lineText: String,
        val bounds: RectF,
        val kind: Kind = Kind.HANDWRITING
    )

    /** Where the match came from. */
    enum class Kind { HANDWRITING, TYPED, TITLE }

    class Result(
        val hits: List<Hit>,
        val pagesSearched: Int,
        /** Pages with content that has not been indexed yet. */
        val pagesNotYetRead: Int,
        /** Notebooks whose title was searched. */
        val titlesSearched: Int = 0
    )

    /**
     * A blank query returns an empty result without reading the library. Scanning stops once hits
     * reach limit, so the counts then cover only what was scanned.
     */
    fun find(library: Library, query: String, limit: Int = 200,
             kinds: Set<Kind> = Kind.values().toSet()): Result {
        val q = query.trim()
        if (q.isEmpty()) return Result(emptyList(), 0, 0)
        val hits = ArrayList<Hit>()
        var searched = 0
        var notRead = 0
        var titles = 0

        for (nb in library.all()) {
            // Titles search their own kind: a notebook called "Minutes" is
            // found by typing "min" even when its pages say nothing.
            if (Kind.TITLE in kinds) {
                titles++
                if (nb.name.contains(q, ignoreCase = true)) {
                    // A notebook with no pages still gets a title hit, pointing at page 1.
                    hits.add(Hit(nb, nb.pages.firstOrNull() ?: 1, 0, nb.name, RectF(),
                        Kind.TITLE))
                    if (hits.size >= limit) return Result(hits, searched, notRead, titles)
                }
            }

            nb.pages.forEachIndexed { idx, page ->
                var counted = false

                // Typed text: read the boxes themselves, always current.
                val pageFile = nb.pageFile(page)
                // Files no longer than the log header are treated as having no content and are not opened.
                if (Kind.TYPED in kinds && pageFile.exists() && pageFile.length() > PageLog.HEADER) {
                    val typed = Page(pageFile, template = nb.template)
                    try {
                        typed.load()
                        counted = true
                        for (t in typed.texts) {
                            if (t.text.contains(q, ignoreCase = true)) {
                                val line = t.text.lineSequence()
                                    .firstOrNull { it.contains(q, ignoreCase = true) } ?: t.text
                                hits.add(Hit(nb, page, idx, line, t.bounds(), Kind.TYPED))
                                // The + 1 counts the current page, which has not been added to
                                // searched yet.
                                if (hits.size >= limit) return Result(hits, searched + 1, notRead, titles)
                            }
                        }
                    } catch (e: Exception) {
                        // A damaged page contributes nothing.
                    } finally {
                        // The page is closed even when load throws.
                        typed.close()
                    }
                }

                // Handwriting: the recognition index.
                if (Kind.HANDWRITING in kinds) {
                    val index = PageIndex(nb.indexFile(page)).load()
                    // A page with content but no index counts as not yet read. It can still count
                    // as searched if its typed boxes were read.
                    if (index.lines.isEmpty()) {
                        if (pageFile.exists() && pageFile.length() > PageLog.HEADER) notRead++
                    } else {
                        counted = true
                        for (line in index.lines) {
                            if (line.text.contains(q, ignoreCase = true)) {
                                hits.add(Hit(nb, page, idx, line.text, RectF(line.bounds)))
                                if (hits.size >= limit) {
                                    return Result(hits, searched + 1, notRead, titles)
                                }
                            }
                        }
                    }
                }

                // A page counts once, even when both typed and handwriting were searched.
                if (counted) searched++
            }
        }
        return Result(hits, searched, notRead, titles)
    }
}
