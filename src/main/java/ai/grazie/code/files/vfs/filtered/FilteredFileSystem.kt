package ai.grazie.code.files.vfs.filtered

import ai.grazie.code.files.model.FileMetadata
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.contains
import ai.grazie.code.files.model.filter.TraversalFilter
import kotlinx.io.Sink
import kotlinx.io.Source

/**
 * A file system that only shows the paths a filter shows (with [checkFolders], only those whose
 * folders it shows too, up to where the wrapped provider has no parent): a hidden path has no
 * metadata, does not exist, is left out of listings, and reading, listing or changing it is refused.
 */
public object FilteredFileSystem {
    public interface ReadOnly<Path> : FileSystemProvider.ReadOnly<Path>

    public interface ReadWrite<Path> : ReadOnly<Path>, FileSystemProvider.ReadWrite<Path>

    public open class ReadOnlyImpl<Path>(
        private val fs: FileSystemProvider.ReadOnly<Path>,
        private val filter: TraversalFilter<Path>,
        private val checkFolders: Boolean = true,
    ) : ReadOnly<Path>, FileSystemProvider.Serialization<Path> by fs {
        /**
         * With checkFolders, the path and every ancestor must pass the filter, one call per level.
         * A single hidden folder hides everything below it.
         */
        protected suspend fun shown(path: Path): Boolean {
            if (!checkFolders) return filter.show(path, fs)
            var current: Path? = path
            while (current != null) {
                if (!filter.show(current, fs)) return false
                current = fs.parent(current)
            }
            return true
        }

        protected suspend fun check(path: Path) {
            // Hidden paths are refused with an IllegalArgumentException that names the absolute
            // path.
            if (!shown(path)) throw IllegalArgumentException("Path ${fs.toAbsolutePathString(path)} is not accessible")
        }

        override suspend fun metadata(path: Path): FileMetadata? = if (shown(path)) fs.metadata(path) else null

        override suspend fun list(path: Path): List<Path> {
            check(path)
            // The folder's own chain was checked above, so each child needs only its own check.
            return fs.list(path).filter { filter.show(it, fs) }
        }

        /**
         * A hidden parent reads as none, so walking upward stops at the edge of what is shown.
         */
        override suspend fun parent(path: Path): Path? = fs.parent(path)?.takeIf { shown(it) }

        @Deprecated("Use relativize instead", ReplaceWith("relativize(root, path)"))
        override suspend fun relative(root: Path, path: Path): String? = relativize(root, path)

        /**
         * This is passed through unfiltered, so it can relate a hidden path to a shown one.
         */
        override suspend fun relativize(root: Path, path: Path): String? = fs.relativize(root, path)

        /**
         * A hidden path reports false here rather than throwing.
         */
        override suspend fun exists(path: Path): Boolean = shown(path) && fs.exists(path)

        override suspend fun read(path: Path): ByteArray {
            check(path)
            return fs.read(path)
        }

        override suspend fun source(path: Path): Source {
            check(path)
            return fs.source(path)
        }

        override suspend fun size(path: Path): Long {
            check(path)
            return fs.size(path)
        }
    }

    public class ReadWriteImpl<Path>(
        private val fs: FileSystemProvider.ReadWrite<Path>,
        filter: TraversalFilter<Path>,
        checkFolders: Boolean = true,
    ) : ReadOnlyImpl<Path>(fs, filter, checkFolders), ReadWrite<Path> {
        override suspend fun create(parent: Path, name: String, type: FileMetadata.FileType) {
            // The new child's path is checked, not only its parent, so a hidden name cannot be
            // created under a shown folder.
            check(fs.fromRelativeString(parent, name))
            fs.create(parent, name, type)
        }

        override suspend fun write(path: Path, content: ByteArray) {
            check(path)
            fs.write(path, content)
        }

        override suspend fun sink(path: Path, append: Boolean): Sink {
            check(path)
            return fs.sink(path, append)
        }

        override suspend fun move(source: Path, target: Path) {
            check(source)
            // Both ends are checked before moving, so nothing can be moved out of or into a hidden
            // place.
            check(target)
            fs.move(source, target)
        }

        override suspend fun delete(parent: Path, name: String) {
            check(fs.fromRelativeString(parent, name))
            fs.delete(parent, name)
        }
    }
}

/** Shows [root] and what lies below it, nothing else: the root has no parent here. */
public fun <Path> FileSystemProvider.ReadOnly<Path>.filterByRoot(root: Path): FilteredFileSystem.ReadOnly<Path> =
    FilteredFileSystem.ReadOnlyImpl(this, rootFilter(root), checkFolders = false)

public fun <Path> FileSystemProvider.ReadWrite<Path>.filterByRoot(root: Path): FilteredFileSystem.ReadWrite<Path> =
    FilteredFileSystem.ReadWriteImpl(this, rootFilter(root), checkFolders = false)

/**
 * Only the given path and what lies under it pass. Because checkFolders is off, the hidden folders
 * above the root do not hide it.
 */
private fun <Path> rootFilter(root: Path) = TraversalFilter<Path> { path, select -> root.contains(path, select) }
