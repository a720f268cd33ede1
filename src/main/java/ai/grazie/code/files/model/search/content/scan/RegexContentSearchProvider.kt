/*
 * Adapts a Regex query to any Scan provider by turning each non-overlapping match from findAll
 * into a range that runs from its start to one past its last character.
 */
package ai.grazie.code.files.model.search.content.scan

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Documents
import ai.grazie.code.files.model.filter.TraversalFilter
import ai.grazie.code.files.model.search.content.ContentSearchProvider

import kotlinx.coroutines.flow.Flow

public class RegexContentSearchProvider<Path>(
    val scan: ContentSearchProvider.Scan<Path>,
) : ContentSearchProvider.Regex<Path> {
    override suspend fun search(
        query: Regex,
        path: Path,
        filter: TraversalFilter<Path>
    ): Flow<ContentSearchProvider.ContentMatch<Path>> =
        scan.search({ content ->
            query.findAll(content).map { match ->
                val rangeStart = match.range.first
                val rangeEnd = match.range.last + 1  // Position is exclusive
                // A match covering indices 3..5 becomes positions for offsets 3 and 6. A
                // zero-length match at 4 has range 4..3, so both of its ends are offset 4.
                DocumentProvider.DocumentRange(
                    Documents.toPosition(rangeStart, content),
                    Documents.toPosition(rangeEnd, content),
                )
            }.toList()
        }, path, filter)
}
