/*
 * Walks a read-only provider into a FileSystemEntry tree with the same depth and single-folder
 * rules as listRecursive. It differs in two ways: it uses maxDepth as given instead of adding one,
 * and it can filter files by a glob.
 */
package ai.grazie.code.files.tool.read

import ai.grazie.code.files.model.FileMetadata
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.filter.GlobPattern
import ai.jetbrains.code.prompt.concepts.file.FileSystemEntry

suspend fun <Path> listDirectory(
    path: Path,
    fs: FileSystemProvider.ReadOnly<Path>,
    maxDepth: Int,
    unwrapSingleFolderPaths: Boolean = true,
    filter: GlobPattern? = null,
    currentDepth: Int = 0
): FileSystemEntry? {
    val metadata = fs.metadata(path) ?: return null

    val files = when (metadata.type) {
        FileMetadata.FileType.File -> {
            // If this exceeds max depth, exclude the path
            if (currentDepth > maxDepth) return null

            // The glob is checked only against file names, and only after the depth check. Folders
            // are never filtered, so a folder whose files all fail the pattern still appears with
            // no entries.
            if (filter != null && !filter.matches(fs.name(path))) return null

            return FileSystemEntry.File.of(path, fileSystemProvider = fs)
        }
        FileMetadata.FileType.Directory -> fs.list(path)
    }

    // Stop processing down this path if it exceeds max depth
    if (currentDepth > maxDepth && (!unwrapSingleFolderPaths || files.size > 1)) return null

    // If we are at maxDepth, don't recurse any folders
    val entries =
        if (currentDepth >= maxDepth && (!unwrapSingleFolderPaths || files.size != 1)) {
            emptyList()
        } else {
            // mapNotNull drops children that return null: those with missing metadata, those past
            // the depth limit and files that fail the glob.
            files.mapNotNull {
                listDirectory(
                    it,
                    fs,
                    maxDepth,
                    unwrapSingleFolderPaths,
                    filter = filter,
                    currentDepth = currentDepth + 1
                )
            }
        }

    return FileSystemEntry.Folder.of(path, entries, fs)
}
