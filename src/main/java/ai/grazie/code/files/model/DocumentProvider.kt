package ai.grazie.code.files.model

import kotlinx.serialization.Serializable

/** Gives the document open at a path and its current text. */
public interface DocumentProvider<Path, Document> {
    /**
     * Null when the provider has no document at the path.
     */
    public suspend fun document(path: Path): Document?
    public suspend fun text(document: Document): CharSequence

    /** Zero-based line and column. */
    @Serializable
    public data class Position(val line: Int, val column: Int)

    /** From [start] inclusive to [end] exclusive. */
    @Serializable
    public data class DocumentRange(val start: Position, val end: Position) {
        /**
         * A range ending at column 0 of the next line still counts as multiline.
         */
        val isMultiline: Boolean get() = start.line != end.line

        /**
         * Positions past the text are clamped by toOffset. A start after the end still makes
         * subSequence throw.
         */
        public fun substring(text: CharSequence): String =
            text.subSequence(Documents.toOffset(start, text), Documents.toOffset(end, text)).toString()
    }

    public interface Edit<Path, Document> {
        /** Replaces [range] with [text]; a null range replaces the whole document. */
        public suspend fun setText(document: Document, text: String, range: DocumentRange?)
    }
}
