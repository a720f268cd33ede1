package ai.grazie.code.files.model.search

import ai.grazie.code.files.model.filter.TraversalFilter
import kotlinx.coroutines.flow.Flow

/** Finds files under a path; [Query] is what a file is matched by. */
public interface FileSearchProvider<Query, Path> {
    /** [filter] decides which paths the traversal visits at all. */
    public suspend fun search(query: Query, path: Path, filter: TraversalFilter<Path>): Flow<FileMatch<Path>>

    /**
     * A match holds only the path, nothing about what inside it matched.
     */
    public data class FileMatch<Path>(val path: Path)
}
