/*
 * Turns virtual paths into strings and back through VirtualPath alone; parsing goes through
 * resolve, so "." and ".." are folded and empty segments dropped.
 */
package ai.grazie.code.files.vfs.provider

import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.vfs.VirtualPath

/** Virtual paths are written as "/a/b"; relative strings resolve against their base. */
public object VfsSerializationProvider : FileSystemProvider.Serialization<VirtualPath> {
    @Deprecated("Use toAbsolutePathString instead", ReplaceWith("toAbsolutePathString(path)"))
    override fun toPathString(path: VirtualPath): String = path.toString()
    override fun toAbsolutePathString(path: VirtualPath): String = path.toString()
    /**
     * Resolving from ROOT: "/a/../b/" gives "/b", and a ".." at the root is ignored.
     */
    override fun fromAbsoluteString(path: String): VirtualPath = VirtualPath.ROOT.resolve(path)
    override fun fromRelativeString(base: VirtualPath, path: String): VirtualPath = base.resolve(path)
    override suspend fun name(path: VirtualPath): String = path.name
    override suspend fun extension(path: VirtualPath): String = path.extension
}
