/*
 * Implements the file system provider interfaces over java.nio for the local disk as a chain of
 * classes. Select gives metadata and listing, ReadOnly adds reads and ReadWrite adds writes, each
 * extending the one before, while path serialization is shared by delegation. The constructors are
 * internal, so callers use the singleton objects at the end.
 */
package ai.grazie.code.files.jvm

import ai.grazie.code.files.model.FileMetadata
import ai.grazie.code.files.model.FileSystemProvider
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.invariantSeparatorsPathString
import kotlinx.io.Sink
import kotlinx.io.Source
import kotlinx.io.asSink
import kotlinx.io.asSource
import kotlinx.io.buffered

/** The local file system over java.nio paths. */
public object JVMFileSystemProvider {
    public object Serialization : FileSystemProvider.Serialization<Path> {
        @Deprecated("Use toAbsolutePathString instead", ReplaceWith("toAbsolutePathString(path)"))
        override fun toPathString(path: Path): String = path.toString()
        /**
         * Absolute strings are normalized, so /w/a/./b/../c becomes /w/a/c and equal paths give
         * equal strings.
         */
        override fun toAbsolutePathString(path: Path): String = path.toAbsolutePath().normalize().toString()
        override fun fromAbsoluteString(path: String): Path = Path.of(path).normalize()
        override fun fromRelativeString(base: Path, path: String): Path = base.resolve(path).normalize()
        /**
         * A root path has no file name and gives an empty name; the extension is the text after
         * the last dot, so archive.tar.gz gives gz, and no dot gives empty.
         */
        override suspend fun name(path: Path): String = path.fileName?.toString() ?: ""
        override suspend fun extension(path: Path): String = name(path).substringAfterLast('.', "")
    }

    public open class SelectImpl internal constructor() : FileSystemProvider.Select<Path>,
        FileSystemProvider.Serialization<Path> by Serialization {
        override suspend fun metadata(path: Path): FileMetadata? {
            if (!Files.exists(path)) return null
            // When hiddenness cannot be determined, the path counts as not hidden.
            val hidden = runCatching { Files.isHidden(path) }.getOrDefault(false)
            return if (Files.isDirectory(path)) {
                FileMetadata(FileMetadata.FileType.Directory, hidden, FileMetadata.FileContent.Inapplicable)
            } else {
                // Anything that exists and is not a directory is reported as a file.
                FileMetadata(FileMetadata.FileType.File, hidden, if (isBinary(path)) FileMetadata.FileContent.Binary else FileMetadata.FileContent.Text)
            }
        }

        /** Children sorted by name, so listings are stable. */
        override suspend fun list(path: Path): List<Path> = Files.list(path).use { it.sorted().toList() }

        override suspend fun parent(path: Path): Path? = path.parent

        override suspend fun relativize(root: Path, path: Path): String? {
            val base = root.toAbsolutePath().normalize()
            val target = path.toAbsolutePath().normalize()
            // A path outside the root gives null; inside it, the result uses forward slashes on
            // every platform.
            if (!target.startsWith(base)) return null
            return base.relativize(target).invariantSeparatorsPathString
        }

        override suspend fun exists(path: Path): Boolean = Files.exists(path)

        // A NUL byte in the first 8 KB marks a binary file.
        private fun isBinary(path: Path): Boolean = runCatching {
            Files.newInputStream(path).use { input ->
                val buffer = ByteArray(8192)
                // One read may return fewer bytes than the buffer holds, or -1 for an empty file,
                // which maxOf turns into no bytes checked; an unreadable file counts as text.
                val read = input.read(buffer)
                (0 until maxOf(read, 0)).any { buffer[it] == 0.toByte() }
            }
        }.getOrDefault(false)
    }

    public open class ReadOnlyImpl internal constructor() : SelectImpl(), FileSystemProvider.ReadOnly<Path> {
        override suspend fun read(path: Path): ByteArray = Files.readAllBytes(path)
        override suspend fun source(path: Path): Source = Files.newInputStream(path).asSource().buffered()
        override suspend fun size(path: Path): Long = Files.size(path)
    }

    public open class ReadWriteImpl internal constructor() : ReadOnlyImpl(), FileSystemProvider.ReadWrite<Path> {
        /**
         * Missing parents are created too; creating a file that already exists leaves its content
         * untouched.
         */
        override suspend fun create(parent: Path, name: String, type: FileMetadata.FileType) {
            val path = parent.resolve(name)
            when (type) {
                FileMetadata.FileType.Directory -> Files.createDirectories(path)
                FileMetadata.FileType.File -> {
                    Files.createDirectories(parent)
                    if (!Files.exists(path)) Files.createFile(path)
                }
            }
        }

        override suspend fun write(path: Path, content: ByteArray) {
            // Missing parent directories are created first; the file is then created, or truncated
            // and overwritten.
            path.toAbsolutePath().parent?.let { Files.createDirectories(it) }
            Files.write(path, content)
        }

        override suspend fun sink(path: Path, append: Boolean): Sink {
            path.toAbsolutePath().parent?.let { Files.createDirectories(it) }
            // With append false the file is truncated; the caller must close the returned sink.
            return java.io.FileOutputStream(path.toFile(), append).asSink().buffered()
        }

        override suspend fun move(source: Path, target: Path) {
            target.toAbsolutePath().parent?.let { Files.createDirectories(it) }
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING)
        }

        override suspend fun delete(parent: Path, name: String) {
            val path = parent.resolve(name)
            // A directory is removed with all its contents; a missing path makes Files.delete
            // throw.
            if (Files.isDirectory(path)) {
                check(path.toFile().deleteRecursively()) { "Failed to delete $path" }
            } else {
                Files.delete(path)
            }
        }
    }

    public object Select : SelectImpl()
    public object ReadOnly : ReadOnlyImpl()
    public object Read : FileSystemProvider.Read<Path> by ReadOnly
    public object ReadWrite : ReadWriteImpl()
}
