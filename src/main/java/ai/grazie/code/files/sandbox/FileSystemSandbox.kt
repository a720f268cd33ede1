/*
 * Limits access to a mapped file system to the virtual paths that a TraversalFilter shows.
 * ReadOnly wraps a MappedFileSystem.ReadOnlyImpl and asks filter.show about a path before reading
 * it, sizing it, listing it, resolving its parent, relativizing it or testing whether it exists,
 * and hands hidden paths to notPresentInSandbox. ReadWrite builds a ReadOnly sandbox for all its
 * reading calls and a separate MappedFileSystem.ReadWriteImpl for changes, checking the filter on
 * each path a change touches. Name, extension and path-conversion calls skip the filter and go
 * straight to the wrapped mapping. The create overloads pick the sandbox kind from the static type
 * of the provider passed in.
 */
package ai.grazie.code.files.sandbox

import ai.grazie.code.files.model.FileMetadata
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.filter.TraversalFilter
import ai.grazie.code.files.vfs.VirtualPath
import ai.grazie.code.files.vfs.mapped.MappedFileSystem
import kotlinx.io.Sink
import kotlinx.io.Source

object FileSystemSandbox {
    /**
     * Chosen when the provider's static type is FileSystemProvider.ReadOnly, and the result offers
     * only reading operations.
     */
    fun <Path : Any> create(
        originalRoot: Path,
        mappedRoot: VirtualPath,
        filter: TraversalFilter<VirtualPath>,
        fs: FileSystemProvider.ReadOnly<Path>
    ): ReadOnly<Path> = ReadOnly(originalRoot, mappedRoot, filter, fs)

    /**
     * Kotlin picks this more specific overload for a FileSystemProvider.ReadWrite argument, so
     * callers get a writable sandbox without naming the class.
     */
    fun <Path : Any> create(
        originalRoot: Path,
        mappedRoot: VirtualPath,
        filter: TraversalFilter<VirtualPath>,
        fs: FileSystemProvider.ReadWrite<Path>
    ): ReadWrite<Path> = ReadWrite(originalRoot, mappedRoot, filter, fs)

    /**
     * root is the provider-side path that mappedRoot stands for, and both are passed unchanged to
     * the wrapped mapping. The sandbox's originalRoot and mappedRoot therefore report whatever
     * that mapping holds.
     */
    class ReadOnly<Path : Any>(
        val root: Path,
        mappedRoot: VirtualPath,
        private val filter: TraversalFilter<VirtualPath>,
        fs: FileSystemProvider.ReadOnly<Path>,
    ) : MappedFileSystem.ReadOnly<Path> {
        // Both fields are built from the same root, mappedRoot and provider. Filtered operations
        // go through mapped, which is also the context handed to filter.show, while unfiltered
        // conversions go through delegate.
        private val delegate = MappedFileSystem.ReadOnlyImpl(root, mappedRoot, fs)
        private val mapped = MappedFileSystem.ReadOnlyImpl(this.root, mappedRoot, fs)

        override val originalRoot: Path
            get() = delegate.originalRoot

        override val mappedRoot: VirtualPath
            get() = delegate.mappedRoot

        // Follows the same pattern as the other filtered reads: filter.show is asked first, with
        // the mapping as context, and a hidden path is handed to notPresentInSandbox ahead of
        // mapped.read.
        override suspend fun read(path: VirtualPath): ByteArray {
            if (!filter.show(path, mapped)) notPresentInSandbox(path)
            return mapped.read(path)
        }

        override suspend fun source(path: VirtualPath): Source {
            if (!filter.show(path, mapped)) notPresentInSandbox(path)
            return mapped.source(path)
        }

        override suspend fun size(path: VirtualPath): Long {
            if (!filter.show(path, mapped)) notPresentInSandbox(path)
            return mapped.size(path)
        }

        override suspend fun metadata(path: VirtualPath): FileMetadata? {
            if (!filter.show(path, mapped)) notPresentInSandbox(path)
            return mapped.metadata(path)
        }

        // The directory itself must pass the filter, and then each child is tested on its own, so
        // only visible entries are returned. For example, if a directory has the children a.kt and
        // build and build is hidden, the result is just a.kt.
        override suspend fun list(path: VirtualPath): List<VirtualPath> {
            if (!filter.show(path, mapped)) notPresentInSandbox(path)
            return mapped.list(path).filter { filter.show(it, mapped) }
        }

        override suspend fun parent(path: VirtualPath): VirtualPath? {
            if (!filter.show(path, mapped)) notPresentInSandbox(path)
            return mapped.parent(path)
        }

        // Only path is tested against the filter, and root is passed through to the mapping as
        // given.
        override suspend fun relativize(root: VirtualPath, path: VirtualPath): String? {
            if (!filter.show(path, mapped)) notPresentInSandbox(path)
            return mapped.relativize(root, path)
        }

        override suspend fun exists(path: VirtualPath): Boolean {
            if (!filter.show(path, mapped)) notPresentInSandbox(path)
            return mapped.exists(path)
        }

        @Deprecated("Use toAbsolutePathString instead", ReplaceWith("toAbsolutePathString(path)"))
        override fun toPathString(path: VirtualPath): String = delegate.toPathString(path)

        override fun toAbsolutePathString(path: VirtualPath): String = delegate.toAbsolutePathString(path)

        override fun fromAbsoluteString(path: String): VirtualPath = delegate.fromAbsoluteString(path)

        override fun fromRelativeString(base: VirtualPath, path: String): VirtualPath = delegate.fromRelativeString(base, path)

        // name and extension work on the path alone and are answered without consulting the
        // filter, so they also return results for hidden paths.
        override suspend fun name(path: VirtualPath): String = delegate.name(path)

        override suspend fun extension(path: VirtualPath): String = delegate.extension(path)

        @Deprecated("Use relativize instead", ReplaceWith("relativize(root, path)"))
        override suspend fun relative(root: VirtualPath, path: VirtualPath): String? = delegate.relative(root, path)

        // Conversions between mapped and original paths are unfiltered and translate between the
        // two roots without applying the sandbox rule.
        override suspend fun toOriginalPath(path: VirtualPath): Path = delegate.toOriginalPath(path)

        suspend fun toOriginalPath(path: String): Path = delegate.toOriginalPath(path)

        suspend fun toAbsoluteOriginalPath(path: Path): String? = delegate.toAbsoluteOriginalPath(path)

        suspend fun toMappedPath(path: Path): VirtualPath? = delegate.toMappedPath(path)

        suspend fun toMappedPath(path: String): VirtualPath = delegate.toMappedPath(path)

        override suspend fun toAbsoluteMappedPath(path: VirtualPath): String? = delegate.toAbsoluteMappedPath(path)
    }

    /**
     * mappedRoot defaults to VirtualPath.ROOT, so leaving it out maps root onto the top of the
     * virtual tree.
     */
    class ReadWrite<Path : Any>(
        val root: Path,
        mappedRoot: VirtualPath = VirtualPath.ROOT,
        private val filter: TraversalFilter<VirtualPath>,
        fs: FileSystemProvider.ReadWrite<Path>,
    ) : MappedFileSystem.ReadOnly<Path>, MappedFileSystem.ReadWrite<Path> {
        /**
         * Reads are routed through a full ReadOnly sandbox, so they get the same filter checks and
         * list pruning as a read-only sandbox built on this provider.
         */
        private val delegate = ReadOnly(root, mappedRoot, filter, fs)
        /**
         * Inside this initializer, fs names the constructor parameter rather than this property.
         * The write checks pass this ReadWriteImpl to filter.show as context.
         */
        private val fs = MappedFileSystem.ReadWriteImpl(this.root, mappedRoot, fs)

        override val originalRoot: Path
            get() = delegate.originalRoot

        override val mappedRoot: VirtualPath
            get() = delegate.mappedRoot

        /**
         * Both the parent and the resolved child are tested. The child check covers names that the
         * filter hides even inside a visible directory.
         */
        override suspend fun create(parent: VirtualPath, name: String, type: FileMetadata.FileType) {
            if (!filter.show(parent, fs)) notPresentInSandbox(parent)
            val path = parent.resolve(name)
            if (!filter.show(path, fs)) notPresentInSandbox(path)
            return fs.create(parent, name, type)
        }

        override suspend fun write(path: VirtualPath, content: ByteArray) {
            if (!filter.show(path, fs)) notPresentInSandbox(path)
            return fs.write(path, content)
        }

        override suspend fun sink(path: VirtualPath, append: Boolean): Sink {
            if (!filter.show(path, fs)) notPresentInSandbox(path)
            return fs.sink(path, append)
        }

        /**
         * Each end is tested separately, and a hidden source or a hidden target is passed to
         * notPresentInSandbox ahead of fs.move.
         */
        override suspend fun move(source: VirtualPath, target: VirtualPath) {
            if (!filter.show(source, fs)) notPresentInSandbox(source)
            if (!filter.show(target, fs)) notPresentInSandbox(target)
            return fs.move(source, target)
        }

        /**
         * Mirrors create: the parent and the entry named name under it are each tested with
         * filter.show ahead of fs.delete.
         */
        override suspend fun delete(parent: VirtualPath, name: String) {
            if (!filter.show(parent, fs)) notPresentInSandbox(parent)
            val path = parent.resolve(name)
            if (!filter.show(path, fs)) notPresentInSandbox(path)
            return fs.delete(parent, name)
        }

        @Deprecated("Use toAbsolutePathString instead", ReplaceWith("toAbsolutePathString(path)"))
        override fun toPathString(path: VirtualPath): String = delegate.toPathString(path)

        override fun toAbsolutePathString(path: VirtualPath): String = delegate.toAbsolutePathString(path)

        override fun fromAbsoluteString(path: String): VirtualPath = delegate.fromAbsoluteString(path)

        override fun fromRelativeString(base: VirtualPath, path: String): VirtualPath = delegate.fromRelativeString(base, path)

        override suspend fun name(path: VirtualPath): String = delegate.name(path)

        override suspend fun extension(path: VirtualPath): String = delegate.extension(path)

        /**
         * The reading calls forward to the ReadOnly sandbox, which applies the filter using its
         * own read-only mapping rather than fs.
         */
        override suspend fun metadata(path: VirtualPath): FileMetadata? = delegate.metadata(path)

        override suspend fun list(path: VirtualPath): List<VirtualPath> = delegate.list(path)

        override suspend fun parent(path: VirtualPath): VirtualPath? = delegate.parent(path)

        @Deprecated("Use relativize instead", ReplaceWith("relativize(root, path)"))
        override suspend fun relative(root: VirtualPath, path: VirtualPath): String? = delegate.relative(root, path)

        override suspend fun relativize(root: VirtualPath, path: VirtualPath): String? = delegate.relativize(root, path)

        override suspend fun exists(path: VirtualPath): Boolean = delegate.exists(path)

        override suspend fun read(path: VirtualPath): ByteArray = delegate.read(path)

        override suspend fun source(path: VirtualPath): Source = delegate.source(path)

        override suspend fun size(path: VirtualPath): Long = delegate.size(path)

        override suspend fun toOriginalPath(path: VirtualPath): Path = delegate.toOriginalPath(path)

        suspend fun toOriginalPath(path: String): Path = delegate.toOriginalPath(path)

        suspend fun toAbsoluteOriginalPath(path: Path): String? = delegate.toAbsoluteOriginalPath(path)

        suspend fun toMappedPath(path: Path): VirtualPath? = delegate.toMappedPath(path)

        suspend fun toMappedPath(path: String): VirtualPath = delegate.toMappedPath(path)

        override suspend fun toAbsoluteMappedPath(path: VirtualPath): String? = delegate.toAbsoluteMappedPath(path)
    }
}
