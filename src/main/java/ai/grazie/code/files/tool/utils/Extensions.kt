/*
 * Labels paths and cuts text excerpts: link prefixes an absolute path with "file" or "folder" from
 * its metadata, and excerpt widens a document range by context lines and returns that text with
 * its widened range.
 */
package ai.grazie.code.files.tool.utils

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileMetadata
import ai.grazie.code.files.model.FileSystemProvider
import ai.jetbrains.code.prompt.concepts.file.FileSystemEntry

suspend fun <Path> link(
    path: Path,
    select: FileSystemProvider.Select<Path>
): String = when (select.metadata(path)?.type) {
    // Missing metadata gives the bare absolute path with no prefix.
    null -> select.toAbsolutePathString(path)
    FileMetadata.FileType.File -> "file: " + select.toAbsolutePathString(path)
    FileMetadata.FileType.Directory -> "folder: " + select.toAbsolutePathString(path)
}

fun CharSequence.excerpt(
    range: DocumentProvider.DocumentRange,
    linesBefore: Int = 2,
    linesAfter: Int = 2
): FileSystemEntry.File.Content.Excerpt.Snippet {
    val start = DocumentProvider.Position(maxOf(0, range.start.line - linesBefore), 0)
    // Clamp to the last line; empty text still has one empty line, so endLine is 0.
    val endLine = minOf(range.end.line + linesAfter, lines().size - 1)
    // Ends at the length of endLine, so the last context line is included whole.
    val end = DocumentProvider.Position(endLine, lines()[endLine].length)
    val excerptRange = DocumentProvider.DocumentRange(start, end)
    val excerpt = excerptRange.substring(this)
    return FileSystemEntry.File.Content.Excerpt.Snippet(excerpt, excerptRange)
}
