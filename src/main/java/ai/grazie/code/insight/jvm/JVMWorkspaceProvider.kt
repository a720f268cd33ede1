package ai.grazie.code.insight.jvm

import ai.grazie.code.insight.model.WorkspaceProvider
import java.nio.file.Path

/**
 * The workspace of the given root folders on the local file system. A path is ignored when one of
 * its names below its root (or below the file system root, outside every root) matches
 * [pathsToIgnore].
 */
class JVMWorkspaceProvider(
  override val roots: Set<Path>,
  private val pathsToIgnore: Regex? = null,
) : WorkspaceProvider<Path> {
  override fun isIgnored(path: Path): Boolean {
    val ignore = pathsToIgnore ?: return false
    val absolute = path.toAbsolutePath().normalize()
    // The first root in the set's iteration order that contains the path is used. With nested
    // roots, that order decides what the path is made relative to.
    val root = roots.map { it.toAbsolutePath().normalize() }.firstOrNull { absolute.startsWith(it) }
    val relative = root?.relativize(absolute) ?: absolute
    // Regex.matches needs a whole name to match. The pattern "build" matches the name "build" but
    // not "build2".
    return relative.any { ignore.matches(it.toString()) }
  }
}
