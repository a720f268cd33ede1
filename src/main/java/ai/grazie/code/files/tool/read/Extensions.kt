/*
 * Builds a FileSystemEntry tree from a read-only provider by walking down from a path under a
 * depth limit. list adds one to the caller's depth and hands off to listRecursive, which calls
 * itself once per child, so each level raises currentDepth by one.
 */
package ai.grazie.code.files.tool.read

import ai.grazie.code.files.model.FileMetadata
import ai.grazie.code.files.model.FileSystemProvider
import ai.jetbrains.code.prompt.concepts.file.FileSystemEntry

/**
 * For example, depth 1 gives maxDepth 2: the root is at level 0, files at level 2 are kept and
 * files at level 3 are dropped.
 */
suspend fun <Path> FileSystemProvider.ReadOnly<Path>.list(
    path: Path,
    depth: Int,
    unwrapSingleFolderPaths: Boolean = true,
): FileSystemEntry? =
    listRecursive(
        this,
        path,
        unwrapSingleFolderPaths,
        currentDepth = 0,
        maxDepth = depth + 1,
    )

private suspend fun <Path> listRecursive(
    provider: FileSystemProvider.ReadOnly<Path>,
    path: Path,
    unwrapSingleFolderPaths: Boolean,
    currentDepth: Int,
    maxDepth: Int
): FileSystemEntry? {
    val metadata = provider.metadata(path) ?: return null

    val absolutePath = provider.toAbsolutePathString(path)

    val files = when (metadata.type) {
        FileMetadata.FileType.File -> {
            // If this exceeds max depth, exclude the path
            if (currentDepth > maxDepth) return null

            return FileSystemEntry.File.of(path, fileSystemProvider = provider)
        }
        FileMetadata.FileType.Directory -> provider.list(path)
    }

    // Stop processing down this path if it exceeds max depth
    if (currentDepth > maxDepth && (!unwrapSingleFolderPaths || files.size > 1)) return null

    // If we are at maxDepth, don't recurse any folders
    val entries =
        if (currentDepth >= maxDepth && (!unwrapSingleFolderPaths || files.size != 1)) {
            emptyList()
        } else {
            files.mapNotNull {
                listRecursive(provider, it, unwrapSingleFolderPaths, currentDepth = currentDepth + 1, maxDepth = maxDepth)
            }
        }

    return FileSystemEntry.Folder.of(path, entries, provider)
}
