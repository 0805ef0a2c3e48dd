package com.dorlarex.inknotes.recognize

/** Plain text in reading order, blank line between paragraphs. */
fun List<RecognizedLine>.asText(): String {
    val out = StringBuilder()
    for (line in this) {
        if (line.text.isNotBlank()) out.append(line.text)
        // Blank lines still add a newline; trim drops them at the ends.
        out.append('\n')
        if (line.paragraphBreakAfter) out.append('\n')
    }
    return out.toString().trim()
}
