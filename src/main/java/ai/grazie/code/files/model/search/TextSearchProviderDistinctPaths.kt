package ai.grazie.code.files.model.search

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Operator `distinctPaths` provides a way to remove file conflicts from the result of
 * call to [FileSearchProvider.search].
 * Use it when you know that the implementations of your providers
 * may yield duplicate matches.
 *
 * @see FileSearchProvider.search
 */
public fun <Path: Any> Flow<FileSearchProvider.FileMatch<Path>>.distinctPaths(): Flow<FileSearchProvider.FileMatch<Path>> = flow {
    // Paths already emitted, kept for the whole collection, so memory grows with the number of
    // distinct paths and later matches for a seen path are dropped.
    val past = mutableSetOf<Path>()
    collect { match ->
        // Only the first match for each path is passed on
        if (past.add(match.path)) emit(match)
    }
}
