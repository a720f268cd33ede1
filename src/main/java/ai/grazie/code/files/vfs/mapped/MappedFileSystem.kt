/*
 * Presents another filesystem under VirtualPath paths, pairing a mappedRoot with the backing
 * provider's originalRoot. Each operation converts incoming virtual paths with toOriginalPath,
 * calls the backing provider, and converts returned paths back with toMappedPath. ReadWriteImpl
 * handles reads through a ReadOnlyImpl built from the same roots and provider, so both use one
 * mapping; serialization goes to VfsSerializationProvider.
 */
package ai.grazie.code.files.vfs.mapped

import ai.grazie.code.files.model.FileMetadata
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.vfs.VirtualPath
import ai.grazie.code.files.vfs.provider.VfsSerializationProvider
import kotlinx.io.Sink
import kotlinx.io.Source

public object MappedFileSystem {
    public interface ReadOnly<InputPath> : FileSystemProvider.ReadOnly<VirtualPath>,
        PathMapping<InputPath, VirtualPath>

    public class ReadOnlyImpl<InputPath>(
        override val originalRoot: InputPath,
        override val mappedRoot: VirtualPath,
        public val fs: FileSystemProvider.ReadOnly<InputPath>,
    ) : PathMapping.Virtual<InputPath>(fs),
        ReadOnly<InputPath>,
        FileSystemProvider.Serialization<VirtualPath> by VfsSerializationProvider {
        override suspend fun read(path: VirtualPath): ByteArray = fs.read(path.toOriginalPath())
        override suspend fun source(path: VirtualPath): Source = fs.source(path.toOriginalPath())
        override suspend fun size(path: VirtualPath): Long = fs.size(path.toOriginalPath())
        /**
         * When toOriginalPath yields null, null is returned and originalSelect is not queried.
         */
        override suspend fun metadata(path: VirtualPath): FileMetadata? = path.toOriginalPath()?.let { originalSelect.metadata(it) }
        /**
         * Children whose toMappedPath is null are dropped from the list.
         */
        override suspend fun list(path: VirtualPath): List<VirtualPath> =
            originalSelect.list(path.toOriginalPath()).mapNotNull { it.toMappedPath() }
        /**
         * Null results if the original parent is null or if it has no mapped path.
         */
        override suspend fun parent(path: VirtualPath): VirtualPath? = originalSelect.parent(path.toOriginalPath())?.toMappedPath()
        /**
         * Relativizes the two original paths, so the string describes their relation in the
         * backing filesystem.
         */
        override suspend fun relativize(root: VirtualPath, path: VirtualPath): String? = originalSelect.relativize(
            root.toOriginalPath(),
            path.toOriginalPath(),
        )

        override suspend fun exists(path: VirtualPath): Boolean = originalSelect.exists(path.toOriginalPath())
    }

    public interface ReadWrite<InputPath> : FileSystemProvider.ReadWrite<VirtualPath>,
        PathMapping<InputPath, VirtualPath>

    /**
     * Only mutations are written here; every read member comes from the delegated ReadOnlyImpl.
     */
    public class ReadWriteImpl<InputPath>(
        override val originalRoot: InputPath,
        override val mappedRoot: VirtualPath,
        private val fs: FileSystemProvider.ReadWrite<InputPath>,
    ) : ReadWrite<InputPath>,
        ReadOnly<InputPath> by ReadOnlyImpl(originalRoot, mappedRoot, fs) {
        /**
         * Only the parent is mapped; name is passed to the backing provider unchanged, as in
         * delete.
         */
        override suspend fun create(parent: VirtualPath, name: String, type: FileMetadata.FileType) {
            fs.create(toOriginalPath(parent), name, type)
        }

        override suspend fun write(path: VirtualPath, content: ByteArray) {
            fs.write(toOriginalPath(path), content)
        }

        override suspend fun sink(path: VirtualPath, append: Boolean): Sink =
            fs.sink(toOriginalPath(path), append)

        /**
         * Both ends are mapped, so the move happens entirely within the backing filesystem.
         */
        override suspend fun move(source: VirtualPath, target: VirtualPath) {
            fs.move(
                toOriginalPath(source),
                toOriginalPath(target),
            )
        }

        override suspend fun delete(parent: VirtualPath, name: String) {
            fs.delete(toOriginalPath(parent), name)
        }
    }
}
