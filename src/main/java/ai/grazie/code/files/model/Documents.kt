package ai.grazie.code.files.model

/** Conversions between offsets and line/column positions, lines ending at '\n'. */
public object Documents {
    /** Offsets past the end map to the end of the text. */
    public fun toPosition(offset: Int, text: CharSequence): DocumentProvider.Position {
        var line = 0
        var lineStart = 0
        // Negative offsets clamp to 0.
        val end = offset.coerceIn(0, text.length)
        for (i in 0 until end) {
            if (text[i] == '\n') {
                line++
                lineStart = i + 1
            }
        }
        return DocumentProvider.Position(line, end - lineStart)
    }

    /** A column past its line's end stops at the line end; a line past the last maps to the text end. */
    public fun toOffset(position: DocumentProvider.Position, text: CharSequence): Int {
        var lineStart = 0
        repeat(position.line) {
            val next = text.indexOf('\n', lineStart)
            // A line past the last one maps to the text length.
            if (next < 0) return text.length
            lineStart = next + 1
        }
        val lineEnd = text.indexOf('\n', lineStart).let { if (it < 0) text.length else it }
        // Columns count UTF-16 chars. In CRLF text the '\r' is the last column of its line.
        return (lineStart + position.column).coerceAtMost(lineEnd)
    }

    /** Null when the provider has no document at [path]. */
    public suspend fun <Path, Document> textByPath(provider: DocumentProvider<Path, Document>, path: Path): CharSequence? =
        provider.document(path)?.let { provider.text(it) }
}
