package ai.grazie.code.files.vfs.mapped

import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.vfs.VirtualPath

/** Maps paths below [originalRoot] to paths below [mappedRoot] and back. */
public interface PathMapping<InputPath, MappedPath> {
    public val originalRoot: InputPath
    public val mappedRoot: MappedPath

    /**
     * The Virtual implementation throws IllegalArgumentException for a path outside mappedRoot.
     */
    public suspend fun toOriginalPath(path: MappedPath): InputPath

    /** The absolute string of [path] when it lies below [mappedRoot], else null. */
    public suspend fun toAbsoluteMappedPath(path: MappedPath): String?

    /**
     * The mapping onto virtual paths, computed from the original provider's path strings: the
     * original root is the mapped root, and each path below it keeps its relative segments.
     */
    public abstract class Virtual<InputPath>(
        protected val originalSelect: FileSystemProvider.Select<InputPath>,
    ) : PathMapping<InputPath, VirtualPath> {
        /** A virtual path outside [mappedRoot] has no original path. */
        protected fun VirtualPath.toOriginalPath(): InputPath {
            require(isChildOf(mappedRoot)) { "Path $this is outside $mappedRoot" }
            // With mappedRoot /m and path /m/a/b, relative is [a, b], and the result is
            // fromRelativeString(originalRoot, "a/b").
            val relative = segments.drop(mappedRoot.segments.size)
            return if (relative.isEmpty()) originalRoot
            else originalSelect.fromRelativeString(originalRoot, relative.joinToString("/"))
        }

        /** Null for a path outside [originalRoot]. */
        protected fun InputPath.toMappedPath(): VirtualPath? {
            // Both strings get forward slashes and no trailing slash, so "C:\data\" and
            // "C:/data/src" compare on the same form.
            val root = originalSelect.toAbsolutePathString(originalRoot).replace('\\', '/').trimEnd('/')
            val path = originalSelect.toAbsolutePathString(this).replace('\\', '/').trimEnd('/')
            return when {
                path == root -> mappedRoot
                // The "$root/" prefix keeps a sibling like /database from matching root /data.
                // Under root /data, /data/src/A.kt maps to mappedRoot resolved with "src/A.kt".
                path.startsWith("$root/") -> mappedRoot.resolve(path.removePrefix("$root/"))
                else -> null
            }
        }

        override suspend fun toOriginalPath(path: VirtualPath): InputPath = path.toOriginalPath()

        /** Parses a virtual path string and maps it. */
        public suspend fun toOriginalPath(path: String): InputPath = VirtualPath(path).toOriginalPath()

        /** The absolute string of an original [path] when it lies below [originalRoot], else null. */
        public suspend fun toAbsoluteOriginalPath(path: InputPath): String? =
            path.takeIf { it.toMappedPath() != null }?.let { originalSelect.toAbsolutePathString(it) }

        public suspend fun toMappedPath(path: InputPath): VirtualPath? = path.toMappedPath()

        /** Parses an original absolute path string and maps it; fails for a path outside [originalRoot]. */
        public suspend fun toMappedPath(path: String): VirtualPath =
            requireNotNull(originalSelect.fromAbsoluteString(path).toMappedPath()) { "Path $path is outside $originalRoot" }

        // Gives the virtual path's own string, not the original provider's string.
        override suspend fun toAbsoluteMappedPath(path: VirtualPath): String? = path.takeIf { it.isChildOf(mappedRoot) }?.toString()
    }
}
