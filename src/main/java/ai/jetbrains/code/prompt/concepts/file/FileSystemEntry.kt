package ai.jetbrains.code.prompt.concepts.file

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileMetadata
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.search.content.ContentSearchProvider
import ai.grazie.code.files.model.text
import ai.grazie.code.files.tool.utils.excerpt
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A file or folder as shown to a model: its absolute path, and the content or entries taken. */
@Serializable
public sealed class FileSystemEntry {
    /**
     * The absolute path string from the file system provider, not the path as given.
     */
    public abstract val path: String
    public abstract val name: String
    public abstract val hidden: Boolean

    /** Calls [visitor] on this entry and on the entries below it, down to [depth] levels. */
    public suspend fun visit(depth: Int, visitor: suspend (FileSystemEntry) -> Unit) {
        // Pre-order: the visitor sees a folder before its entries. Depth 0 visits only this entry,
        // and a folder not expanded has no entries to visit.
        visitor(this)
        if (depth > 0 && this is Folder) entries.forEach { it.visit(depth - 1, visitor) }
    }

    @Serializable
    @SerialName("file")
    public data class File(
        override val path: String,
        override val name: String,
        val extension: String,
        override val hidden: Boolean = false,
        val content: Content = Content.None,
    ) : FileSystemEntry() {
        /**
         * Serialized polymorphically with the SerialName values as type tags, so renaming them
         * changes the JSON that is read and written.
         */
        @Serializable
        public sealed class Content {
            /** The content was not taken. */
            @Serializable
            @SerialName("none")
            public data object None : Content()

            @Serializable
            @SerialName("text")
            public data class Text(val text: String) : Content()

            @Serializable
            @SerialName("excerpt")
            public data class Excerpt(val snippets: List<Snippet>) : Content() {
                @Serializable
                public data class Snippet(val text: String, val range: DocumentProvider.DocumentRange)
            }

            public companion object {
                /** The whole text, or the [takeLines] lines after the first [skipLines] as one excerpt. */
                public fun of(text: String, skipLines: Int = 0, takeLines: Int = Int.MAX_VALUE): Content {
                    val lines = text.lines()
                    // The whole text stays Text only when nothing is skipped and every line fits;
                    // 10 lines with takeLines 20 stay Text.
                    if (skipLines <= 0 && lines.size <= takeLines) return Text(text)
                    // A negative skipLines counts as 0; skipping past the end gives an empty
                    // excerpt.
                    val first = skipLines.coerceIn(0, lines.size)
                    val taken = lines.drop(first).take(takeLines)
                    if (taken.isEmpty()) return Excerpt(emptyList())
                    val last = first + taken.size - 1
                    val range = DocumentProvider.DocumentRange(
                        DocumentProvider.Position(first, 0),
                        DocumentProvider.Position(last, taken.last().length),
                    )
                    // lines() also splits on "\r\n" and "\r", so the snippet always joins with
                    // "\n".
                    return Excerpt(listOf(Excerpt.Snippet(taken.joinToString("\n"), range)))
                }
            }
        }

        public companion object {
            /** The file without its content. */
            public suspend fun <Path> of(path: Path, fileSystemProvider: FileSystemProvider.Select<Path>): File =
                File(
                    path = fileSystemProvider.toAbsolutePathString(path),
                    name = fileSystemProvider.name(path),
                    extension = fileSystemProvider.extension(path),
                    hidden = fileSystemProvider.metadata(path)?.isHidden ?: false,
                )

            /** Null when no file is at [path]. */
            public suspend fun <Path> of(path: Path, content: Content, fs: FileSystemProvider.Select<Path>): File? {
                // A directory or a missing path gives null, not a File.
                if (fs.metadata(path)?.type != FileMetadata.FileType.File) return null
                return of(path, fs).copy(content = content)
            }

            /**
             * The excerpts around a content match: multiline ranges only when [multiLine] is set,
             * snippets of [maxSnippetSize] characters or more dropped; null when none is left.
             */
            public suspend fun <Path> of(
                match: ContentSearchProvider.ContentMatch<Path>,
                fs: FileSystemProvider.ReadOnly<Path>,
                multiLine: Boolean,
                linesAround: Int,
                maxSnippetSize: Int,
            ): File? {
                // The whole file is read even when only snippets are kept.
                val text = fs.text(match.file)
                // Length is checked after the context lines are added, so linesAround counts
                // toward maxSnippetSize.
                val snippets = match.matches
                    .filter { multiLine || !it.isMultiline }
                    .map { text.excerpt(it, linesBefore = linesAround, linesAfter = linesAround) }
                    .filter { it.text.length < maxSnippetSize }
                if (snippets.isEmpty()) return null
                return of(match.file, Content.Excerpt(snippets), fs)
            }
        }
    }

    @Serializable
    @SerialName("folder")
    public data class Folder(
        override val path: String,
        override val name: String,
        override val hidden: Boolean = false,
        /** The entries listed; empty when the folder was not expanded. */
        val entries: List<FileSystemEntry> = emptyList(),
    ) : FileSystemEntry() {
        public companion object {
            public suspend fun <Path> of(path: Path, entries: List<FileSystemEntry>, fs: FileSystemProvider.Select<Path>): Folder =
                Folder(
                    path = fs.toAbsolutePathString(path),
                    name = fs.name(path),
                    hidden = fs.metadata(path)?.isHidden ?: false,
                    entries = entries,
                )
        }
    }

    public companion object {
        /** The file (without content) or the folder (without entries) at [path]; null when nothing is there. */
        public suspend fun <Path> of(path: Path, fs: FileSystemProvider.Select<Path>): FileSystemEntry? =
            when (fs.metadata(path)?.type) {
                null -> null
                FileMetadata.FileType.File -> File.of(path, fileSystemProvider = fs)
                // Folders come back unexpanded; entries are filled only through Folder.of.
                FileMetadata.FileType.Directory -> Folder.of(path, emptyList(), fs)
            }
    }
}
