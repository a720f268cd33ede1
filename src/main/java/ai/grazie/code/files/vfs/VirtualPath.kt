package ai.grazie.code.files.vfs

/**
 * An absolute "/"-separated path in a virtual tree; the root has no segments. Empty segments are
 * dropped, so "a/b", "/a/b/" and ["", "a", "b"] are all "/a/b".
 */
public class VirtualPath(segments: List<String>) {
    /**
     * Filtering here means every constructor and resolve result drops empty segments, so equality
     * compares normalized lists.
     */
    public val segments: List<String> = segments.filter { it.isNotEmpty() }

    public constructor(path: String) : this(path.split('/'))

    /**
     * The root has no segments, so its name is "".
     */
    public val name: String get() = segments.lastOrNull() ?: ""
    /**
     * Only the last dot counts: "a.tar.gz" gives "gz", and "Makefile" gives "".
     */
    public val extension: String get() = name.substringAfterLast('.', "")

    /** Resolves a "/"-separated relative path; "." is skipped and ".." goes one level up. */
    public fun resolve(path: String): VirtualPath {
        val result = segments.toMutableList()
        // A leading "/" only adds an empty part, so "/a".resolve("/x") is "/a/x". Extra ".." at
        // the root does nothing: "/a".resolve("../../b") is "/b".
        for (part in path.split('/')) when (part) {
            "", "." -> {}
            ".." -> result.removeLastOrNull()
            else -> result += part
        }
        return VirtualPath(result)
    }

    /** True when this path is [root] or lies below it. */
    public fun isChildOf(root: VirtualPath): Boolean =
        segments.size >= root.segments.size && segments.subList(0, root.segments.size) == root.segments

    /**
     * The root prints as "/".
     */
    override fun toString(): String = "/" + segments.joinToString("/")
    override fun equals(other: Any?): Boolean = other is VirtualPath && other.segments == segments
    override fun hashCode(): Int = segments.hashCode()

    public companion object {
        public val ROOT: VirtualPath = VirtualPath(emptyList<String>())
    }
}
