/*
 * Adapts an in-memory VirtualFileSystem to the generic file-system provider interfaces, with
 * VirtualPath as the path type. Path text conversions work on VirtualPath alone, while metadata,
 * listing, reads, writes, creation, moves and deletion query or change the shared fs instance.
 * Serialization is delegated to VfsSerializationProvider, and streaming goes through VirtualSource
 * and VirtualSink wrapped in kotlinx-io buffers.
 */
package ai.grazie.code.files.vfs.provider

import ai.grazie.code.files.model.FileMetadata
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.vfs.VirtualPath
import ai.grazie.code.files.vfs.VirtualSink
import ai.grazie.code.files.vfs.VirtualSource
import ai.grazie.code.files.vfs.memory.VirtualFileSystem
import ai.grazie.code.files.vfs.memory.writeFile

import kotlinx.io.Sink
import kotlinx.io.Source
import kotlinx.io.buffered

public class VfsFileSystemProvider(
    private val fs: VirtualFileSystem
) : FileSystemProvider.Serialization<VirtualPath> by VfsSerializationProvider,
    FileSystemProvider.Select<VirtualPath>, FileSystemProvider.ReadWrite<VirtualPath> {
    @Deprecated("Use toAbsolutePathString instead", ReplaceWith("toAbsolutePathString(path)"))
    override fun toPathString(path: VirtualPath): String = path.toString()
    override fun toAbsolutePathString(path: VirtualPath): String = path.toString()
    override suspend fun name(path: VirtualPath): String? = path.name
    override suspend fun extension(path: VirtualPath): String? = path.extension

    override fun fromAbsoluteString(path: String): VirtualPath = VirtualPath.of(path)
    override fun fromRelativeString(base: VirtualPath, path: String): VirtualPath = base.resolve(path)

    override suspend fun metadata(path: VirtualPath): FileMetadata? {
        // Both lookups run, but the file check comes first in the when, so a path found as a file
        // is reported as a text file; if neither lookup succeeds the result is null.
        val file = fs.getFile(path)
        val folder = fs.getFolder(path)
        return when {
            file != null -> FileMetadata(
                type = FileMetadata.FileType.File,
                isHidden = path.isHidden,
                content = FileMetadata.FileContent.Text
            )
            folder != null -> FileMetadata(
                type = FileMetadata.FileType.Directory,
                isHidden = path.isHidden,
                content = FileMetadata.FileContent.Inapplicable
            )
            else -> null
        }
    }

    override suspend fun list(path: VirtualPath): List<VirtualPath> {
        // Listing a missing folder throws IllegalStateException instead of returning an empty
        // list.
        val folder = fs.getFolder(path) ?: error("Directory not found: $path")
        // Each entry is mapped to its own path, in the order the folder returns them.
        return folder.entries.map { it.path }
    }

    override suspend fun parent(path: VirtualPath): VirtualPath? {
        return path.parent
    }

    @Deprecated("Use relativize instead", ReplaceWith("relativize(root, path)"))
    override suspend fun relative(root: VirtualPath, path: VirtualPath): String? {
        return relativize(root, path)
    }

    override suspend fun relativize(root: VirtualPath, path: VirtualPath): String? {
        // Paths not under root give null; otherwise the root prefix and then one leading slash are
        // stripped, so root /a and path /a/b/c give b/c.
        if (!path.isChildOf(root)) return null
        return path.toString().removePrefix("$root").removePrefix("/")
    }

    override suspend fun exists(path: VirtualPath): Boolean {
        return fs.getFile(path) != null || fs.getFolder(path) != null
    }

    override suspend fun read(path: VirtualPath): ByteArray? {
        // A missing file reads as an empty array, so this never returns null.
        return fs.getFile(path)?.content ?: ByteArray(0)
    }

    override suspend fun size(path: VirtualPath): Long? {
        // Likewise, a missing file reports size 0.
        return (fs.getFile(path)?.content?.size ?: 0).toLong()
    }

    override suspend fun create(parent: VirtualPath, name: String, type: FileMetadata.FileType) {
        // The name is resolved against parent, and the requested type picks between creating a
        // file and creating folders at that path.
        val path = parent.resolve(name)
        when (type) {
            FileMetadata.FileType.File -> fs.createFile(path)
            FileMetadata.FileType.Directory -> fs.createFolders(path)
        }
    }

    override suspend fun source(path: VirtualPath): Source? {
        // Each call wraps a new VirtualSource over fs in a kotlinx-io buffer, and the result is
        // never null.
        return VirtualSource(fs, path).buffered()
    }

    override suspend fun sink(path: VirtualPath, append: Boolean): Sink? {
        // The append flag is passed to VirtualSink, and buffered bytes reach fs only when the
        // buffer is flushed or closed.
        return VirtualSink(fs, path, append).buffered()
    }

    override suspend fun write(path: VirtualPath, content: ByteArray) {
        fs.writeFile(path, content)
    }

    override suspend fun move(source: VirtualPath, target: VirtualPath) {
        fs.move(source, target)
    }

    override suspend fun delete(parent: VirtualPath, name: String) {
        // The target is built by resolving name against parent, the same way create builds its
        // path.
        fs.delete(parent.resolve(name))
    }
}
