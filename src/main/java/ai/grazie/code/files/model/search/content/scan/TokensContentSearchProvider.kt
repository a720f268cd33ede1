package ai.grazie.code.files.model.search.content.scan

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Documents
import ai.grazie.code.files.model.filter.TraversalFilter
import ai.grazie.code.files.model.search.content.ContentSearchProvider
import kotlinx.coroutines.flow.Flow

/**
 * Finds files whose text holds every token. Each line holding all tokens gives a range from the
 * first token start to the last token end on it; a file holding all tokens only across lines gives
 * one multiline range from the earliest to the latest of the first occurrences.
 */
public class TokensContentSearchProvider<Path>(
    private val scan: ContentSearchProvider.Scan<Path>,
    private val ignoreCase: Boolean = false,
) : ContentSearchProvider<List<String>, Path> {
    override suspend fun search(
        query: List<String>,
        path: Path,
        filter: TraversalFilter<Path>,
    ): Flow<ContentSearchProvider.ContentMatch<Path>> = scan.search({ content -> ranges(query, content) }, path, filter)

    private fun ranges(tokens: List<String>, content: String): List<DocumentProvider.DocumentRange> {
        // Empty tokens are dropped; a query holding only empty tokens matches nothing.
        val wanted = tokens.filter { it.isNotEmpty() }
        if (wanted.isEmpty()) return emptyList()
        val firsts = wanted.map { content.indexOf(it, ignoreCase = ignoreCase) }
        // A file missing any token anywhere yields no ranges, so the scan emits nothing for it.
        if (firsts.any { it < 0 }) return emptyList()

        val result = mutableListOf<DocumentProvider.DocumentRange>()
        var lineStart = 0
        // The split is on '\n' only; a '\r' stays at the end of its line and counts toward
        // offsets.
        for (line in content.split('\n')) {
            val starts = wanted.map { line.indexOf(it, ignoreCase = ignoreCase) }
            if (starts.all { it >= 0 }) {
                val from = starts.min()
                // The end is the furthest token end, e.g. "abcd" at 2 and "x" at 4 give 2 until 6.
                val to = wanted.indices.maxOf { starts[it] + wanted[it].length }
                // Only the first occurrence of each token on the line counts, so a line gives at
                // most one range.
                result += range(lineStart + from, lineStart + to, content)
            }
            // The +1 stands for the '\n' the split removed, which keeps lineStart an offset into
            // content.
            lineStart += line.length + 1
        }
        if (result.isEmpty()) {
            // Used only when no single line holds every token; the range spans from the earliest
            // to the furthest first occurrence.
            result += range(firsts.min(), wanted.indices.maxOf { firsts[it] + wanted[it].length }, content)
        }
        return result
    }

    private fun range(start: Int, end: Int, content: String) =
        DocumentProvider.DocumentRange(Documents.toPosition(start, content), Documents.toPosition(end, content))
}
