package ai.grazie.code.features.edit.patch

/**
 * A search/replace edit of one file: [original] is replaced by [replacement]. An empty original
 * rewrites the whole file; an empty replacement deletes the original.
 */
public data class FilePatch(val original: String, val replacement: String) {
    /**
     * The three flags never overlap. An empty original counts as a rewrite even when the
     * replacement is empty too, which empties the file.
     */
    val isRewrite: Boolean get() = original.isEmpty()
    val isDelete: Boolean get() = original.isNotEmpty() && replacement.isEmpty()
    val isReplace: Boolean get() = original.isNotEmpty() && replacement.isNotEmpty()
}
