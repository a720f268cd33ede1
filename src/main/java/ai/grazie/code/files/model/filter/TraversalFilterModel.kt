package ai.grazie.code.files.model.filter

import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.isDirectory
import ai.grazie.code.files.model.isFile as isFileIn

/** Decides which paths a traversal shows; a hidden folder is not entered. */
public fun interface TraversalFilter<Path> {
    public suspend fun show(path: Path, select: FileSystemProvider.Select<Path>): Boolean

    /**
     * hide is always the negation of show, so an implementation only defines show.
     */
    public suspend fun hide(path: Path, select: FileSystemProvider.Select<Path>): Boolean = !show(path, select)

    /** Shows every path. */
    public class Any<Path> : TraversalFilter<Path> {
        // Serves as the neutral start value when filters are chained with and.
        override suspend fun show(path: Path, select: FileSystemProvider.Select<Path>): Boolean = true
    }
}

/** Decides on one string taken from a path (its name, extension or absolute form). */
public fun interface PathFilter {
    public fun show(value: String): Boolean
}

/**
 * The pattern is compiled case-sensitively.
 */
public fun glob(pattern: String): PathFilter = glob(GlobPattern.compile(pattern))

public fun glob(pattern: GlobPattern): PathFilter = PathFilter { pattern.matches(it) }

/** Shows a string that holds every token, ignoring case. */
public fun tokens(tokens: Set<String>): PathFilter = PathFilter { value -> tokens.all { value.contains(it, ignoreCase = true) } }

/** The two-argument forms of [and] and [or]. */
public fun <Path> and(first: TraversalFilter<Path>, second: TraversalFilter<Path>): TraversalFilter<Path> = first and second

public fun <Path> or(first: TraversalFilter<Path>, second: TraversalFilter<Path>): TraversalFilter<Path> = first or second

internal suspend fun <Path> FileSystemProvider.Select<Path>.isFolder(path: Path): Boolean = isDirectory(path)

/**
 * Imported as isFileIn because this function shares the name; calling isFile here would call
 * itself.
 */
internal suspend fun <Path> FileSystemProvider.Select<Path>.isFile(path: Path): Boolean = isFileIn(path)
