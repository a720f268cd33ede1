package ai.grazie.code.files.model.search.structure.scan

import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.filter.TraversalFilter
import ai.grazie.code.files.model.isDirectory
import ai.grazie.code.files.model.search.FileSearchProvider
import ai.grazie.code.files.model.search.structure.StructureSearchProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Walks the tree depth first below the start folder (or looks at the start file alone) and yields every path the query filter shows;
 * the traversal filter decides which paths are visited at all.
 */
public class FilterStructureSearchProvider<Path>(
    private val select: FileSystemProvider.Select<Path>,
) : StructureSearchProvider.Filter<Path> {
    override suspend fun search(
        query: TraversalFilter<Path>,
        path: Path,
        filter: TraversalFilter<Path>,
    ): Flow<FileSearchProvider.FileMatch<Path>> = flow {
        suspend fun visit(current: Path) {
            // A hidden path is skipped together with its whole subtree.
            if (filter.hide(current, select)) return
            if (query.show(current, select)) emit(FileSearchProvider.FileMatch(current))
            // A folder the query rejects is still entered; only the traversal filter prunes.
            if (select.isDirectory(current)) for (child in select.list(current)) visit(child)
        }
        // A start directory itself is neither filtered nor matched; a start file goes through both
        // filters.
        if (select.isDirectory(path)) for (child in select.list(path)) visit(child) else visit(path)
    }
}
