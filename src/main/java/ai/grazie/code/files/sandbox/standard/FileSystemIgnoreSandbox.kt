/*
 * Builds a file system view limited to one root folder that hides entries matched by
 * gitignore-style ignore files. Every ignore file is read once when the sandbox is created. Each
 * useful line becomes a negated glob filter, and all of them are joined with and, together with a
 * built-in default list. On each query a path is made relative to the root, wrapped as a
 * VirtualPath and checked against that joined filter, with a mapped view of the root answering
 * entry lookups.
 */
package ai.grazie.code.files.sandbox.standard

import ai.grazie.code.files.model.FileSystemProvider.Read
import ai.grazie.code.files.model.FileSystemProvider.ReadOnly
import ai.grazie.code.files.model.FileSystemProvider.ReadWrite
import ai.grazie.code.files.model.FileSystemProvider.Select
import ai.grazie.code.files.model.contains
import ai.grazie.code.files.model.filter.TraversalFilter
import ai.grazie.code.files.model.filter.absolute
import ai.grazie.code.files.model.filter.and
import ai.grazie.code.files.model.filter.glob
import ai.grazie.code.files.model.filter.isFolder
import ai.grazie.code.files.model.filter.name
import ai.grazie.code.files.model.filter.not
import ai.grazie.code.files.sandbox.AiIgnoreFileNamesHolder
import ai.grazie.code.files.vfs.VirtualPath
import ai.grazie.code.files.vfs.filtered.FilteredFileSystem
import ai.grazie.code.files.vfs.filtered.filterByRoot
import ai.grazie.code.files.vfs.mapped.MappedFileSystem
import io.github.oshai.kotlinlogging.KotlinLogging

object FileSystemIgnoreSandbox {
  private val logger = KotlinLogging.logger {  }

  /**
   * Starts from Any and ands in one rejecting filter per pattern, so a path stays visible only if
   * no pattern matches it; blank lines and lines starting with # are dropped first.
   */
  private fun filter(content: String): TraversalFilter<VirtualPath> {
    val lines = content
      .lineSequence()
      .map { it.trim() }
      .filter { it.isNotEmpty() && !it.startsWith("#") }
      .map { normalize(it) }

    var filter: TraversalFilter<VirtualPath> = TraversalFilter.Any()
    for (line in lines) {
      // Negated patterns are logged and skipped, so they never re-include anything.
      if (line.startsWith("!")) {
        logger.error { "Negations are not yet supported: $line. Ignoring." }
        continue
      }
      // Slashes on both ends are stripped, while the original line still decides which case below
      // applies.
      val name = line.trim('/')

      val entryFilter: TraversalFilter<VirtualPath> = when {
        // Anchored to the root
        line.startsWith("/") -> and(
          not(absolute(glob("/$name"))),
          not(absolute(glob("/$name/**")))
        )
        // Folders only, on any level
        line.endsWith("/") -> and(
          not(
            and(
              absolute(glob("**/$name")),
              isFolder()
            )
          ),
          not(absolute(glob("**/$name/**")))
        )
        // A slash inside the pattern, as in src/gen, matches that relative path at any depth and
        // everything below it.
        line.contains("/") -> and(
          not(absolute(glob("**/$name"))),
          not(absolute(glob("**/$name/**")))
        )
        else -> not(name(glob(line)))
      }
      filter = and(filter, entryFilter)
    }
    return filter
  }

  /**
   * Always anded after the user's ignore files, so .git, .gitattributes and the AI ignore files
   * themselves are never shown.
   */
  private val defaultIgnore = """
        .git
        .gitattributes
        ${AiIgnoreFileNamesHolder.FILE_NAMES.joinToString("\n")}
    """.trimIndent()

  private fun normalize(pattern: String): String =
    pattern.trim()
      .let {
        if (it.endsWith("/**")) it.removeSuffix("**")
        else it
      }
      .let {
        if (it.startsWith("**/")) it.removePrefix("**/")
        else it
      }
      .replace("\\", "/")

  private fun String.onAnyLevel(): String = anyLevelBefore(this).anyLevelAfter()

  private fun anyLevelBefore(text: String): String =
    if (text.startsWith("**/")) text
    else "**/$text"

  private fun String.anyLevelAfter(): String =
    if (endsWith("/**")) this
    else "$this/**"

  private fun <Path> toVirtualLike(path: Path, fs: ReadOnly<Path>): VirtualPath =
    fs.toAbsolutePathString(path).split("/").let(::VirtualPath)

  suspend fun <Path> sandbox(
    dotIgnoreRoot: Path,
    ignoreFiles: List<Path>,
    fs: ReadOnly<Path>
  ): FilteredFileSystem.ReadOnly<Path> {
    val filter = ignoreFiles.toFilter(fs)
    // Maps the root to VirtualPath.ROOT so the ignore filter can look up entries, such as whether
    // one is a folder, in root-relative terms.
    val mapped = MappedFileSystem.ReadOnlyImpl(dotIgnoreRoot, VirtualPath.ROOT, fs)
    return FilteredFileSystem.ReadOnlyImpl(
      fs.filterByRoot(dotIgnoreRoot),
      getFilter(dotIgnoreRoot, fs, filter, mapped)
    )
  }

  suspend fun <Path> sandbox(
    dotIgnoreRoot: Path,
    ignoreFiles: List<Path>,
    fs: ReadWrite<Path>
  ): FilteredFileSystem.ReadWrite<Path> {
    val filter = ignoreFiles.toFilter(fs)
    // A read-only mapping is enough here because the filter only inspects entries.
    val mapped = MappedFileSystem.ReadOnlyImpl(dotIgnoreRoot, VirtualPath.ROOT, fs)
    return FilteredFileSystem.ReadWriteImpl(
      fs.filterByRoot(dotIgnoreRoot),
      getFilter(dotIgnoreRoot, fs, filter, mapped)
    )
  }

  private suspend fun <Path> List<Path>.toFilter(fs: Read<Path>): TraversalFilter<VirtualPath> {
    // Reads and decodes every ignore file up front; with an empty list only the default patterns
    // apply.
    val rawFilter = fold<Path, TraversalFilter<VirtualPath>>(TraversalFilter.Any()) { filter, ignoreFile -> and(filter, filter(fs.read(ignoreFile).decodeToString())) }
    return and(rawFilter, filter(defaultIgnore))
  }

  private fun <Path> getFilter(
    dotIgnoreRoot: Path,
    fs: ReadOnly<Path>,
    filter: TraversalFilter<VirtualPath>,
    mapped: MappedFileSystem.ReadOnlyImpl<Path>
  ): TraversalFilter<Path> =
    object : TraversalFilter<Path> {
      override suspend fun show(path: Path, select: Select<Path>): Boolean {
        // Paths for which contains(dotIgnoreRoot) holds are shown without consulting the ignore
        // filter.
        if (path.contains(dotIgnoreRoot, fs)) return true
        // Paths that cannot be made relative to the root are hidden
        val virtual = fs.relativize(dotIgnoreRoot, path)?.let { VirtualPath(it) } ?: return false
        // Patterns are matched against the root-relative path, so a rooted pattern like /dist
        // refers to the sandbox root, not the file system root.
        return filter.show(virtual, mapped)
      }
    }
}
