/*
 * Finds every occurrence of a literal query in each file's text, optionally ignoring case. It does
 * this by handing a scanning function to a ScanContentSearchProvider built from the constructor's
 * file system and filter. Occurrences may overlap, so "aa" in "aaa" yields ranges 0–2 and 1–3.
 */
package ai.grazie.code.files.model.search.content.scan

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Documents
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.filter.TraversalFilter
import ai.grazie.code.files.model.search.content.ContentSearchProvider

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/**
 * Uses [String.indexOf] internally.
 */
public class PlainContentSearchProvider<Path>(
    select: FileSystemProvider.ReadOnly<Path>,
    filter: TraversalFilter<Path> = TraversalFilter.Any(),
    private val ignoreCase: Boolean = false,
) : ContentSearchProvider.Plain<Path> {
    /**
     * Owns the traversal, and it joins the filter given to search with the constructor filter.
     */
    private val scanProvider = ScanContentSearchProvider(select, filter)

    override suspend fun search(
        query: String,
        path: Path,
        filter: TraversalFilter<Path>
    ): Flow<ContentSearchProvider.ContentMatch<Path>> {
        // An empty query is rejected up front, because indexOf would otherwise report an empty
        // range at every offset.
        if (query.isEmpty()) return emptyFlow()

        return scanProvider.search(
            { content ->
                val ranges = mutableListOf<DocumentProvider.DocumentRange>()
                var startIndex = 0
                while (startIndex < content.length) {
                    val index = content.indexOf(query, startIndex, ignoreCase)
                    if (index == -1) break

                    val rangeStart = index
                    val rangeEnd = index + query.length
                    ranges.add(DocumentProvider.DocumentRange(
                        Documents.toPosition(rangeStart, content),
                        Documents.toPosition(rangeEnd, content),
                    ))

                    // Advancing by one rather than by the query length is what lets matches
                    // overlap.
                    startIndex = index + 1
                }
                ranges
            },
            path,
            filter,
        )
    }
}
