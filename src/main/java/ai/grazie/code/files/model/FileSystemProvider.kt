package ai.grazie.code.files.model

import kotlinx.io.Sink
import kotlinx.io.Source

/**
 * A file system seen through paths of type [Path]: Serialization converts paths to and from
 * strings, Select walks the tree, Read reads files, Write changes them.
 */
public object FileSystemProvider {
    /**
     * The path string conversions are plain functions, while name and extension suspend.
     */
    public interface Serialization<Path> {
        @Deprecated("Use toAbsolutePathString instead", ReplaceWith("toAbsolutePathString(path)"))
        public fun toPathString(path: Path): String
        public fun toAbsolutePathString(path: Path): String
        public fun fromAbsoluteString(path: String): Path
        public fun fromRelativeString(base: Path, path: String): Path
        public suspend fun name(path: Path): String
        /** The part of the name after its last dot, empty when there is none. */
        public suspend fun extension(path: Path): String
    }

    public interface Select<Path> : Serialization<Path> {
        /** Null when nothing exists at [path]. */
        public suspend fun metadata(path: Path): FileMetadata?
        public suspend fun list(path: Path): List<Path>
        public suspend fun parent(path: Path): Path?
        @Deprecated("Use relativize instead", ReplaceWith("relativize(root, path)"))
        public suspend fun relative(root: Path, path: Path): String? = relativize(root, path)
        /** The "/"-separated path of [path] below [root], or null when it is not inside [root]. */
        public suspend fun relativize(root: Path, path: Path): String?
        public suspend fun exists(path: Path): Boolean
    }

    public interface Read<Path> : Serialization<Path> {
        /**
         * The whole file comes back as one array; source streams it instead.
         */
        public suspend fun read(path: Path): ByteArray
        public suspend fun source(path: Path): Source
        public suspend fun size(path: Path): Long
    }

    /**
     * Select and Read both extend Serialization, so one implementation serves all three.
     */
    public interface ReadOnly<Path> : Select<Path>, Read<Path>

    public interface Write<Path> : Serialization<Path> {
        /** A directory is created with its missing ancestors. */
        public suspend fun create(parent: Path, name: String, type: FileMetadata.FileType)
        /** Creates missing parent directories and overwrites the file. */
        public suspend fun write(path: Path, content: ByteArray)
        /**
         * append defaults to false, so a plain sink(path) call does not ask to keep existing
         * content.
         */
        public suspend fun sink(path: Path, append: Boolean = false): Sink
        public suspend fun move(source: Path, target: Path)
        /** A directory is deleted with everything in it. */
        public suspend fun delete(parent: Path, name: String)
    }

    /**
     * A ReadWrite is also a ReadOnly, so it can be passed wherever a ReadOnly is expected.
     */
    public interface ReadWrite<Path> : ReadOnly<Path>, Write<Path>
}
