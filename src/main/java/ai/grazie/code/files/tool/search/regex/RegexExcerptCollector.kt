/*
 * Turns each content match into a file entry that holds only excerpts around the matched ranges,
 * each widened by linesAroundSnippet lines before and after, and emits it downstream.
 */
package ai.grazie.code.files.tool.search.regex

import ai.grazie.code.files.model.search.content.ContentSearchProvider
import ai.grazie.code.files.model.text
import ai.grazie.code.files.tool.utils.excerpt
import ai.jetbrains.code.prompt.concepts.file.FileSystemEntry

import kotlinx.coroutines.flow.FlowCollector

class RegexExcerptCollector<T, Path>(
    private val downstream: FlowCollector<FileSystemEntry.File>,
    private val tool: RegexSearchTool<Path>,
    private val linesAroundSnippet: Int,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Unchecked cast: the upstream flow must emit ContentSearchProvider.ContentMatch values
        // for this path type, or a ClassCastException is thrown here.
        val document = value as ContentSearchProvider.ContentMatch<Path>
        val content = tool.fs.text(document.file)
        val snippets = document.matches.map { range ->
            content.excerpt(range, linesBefore = linesAroundSnippet, linesAfter = linesAroundSnippet)
        }

        // A match with no ranges gives no entry; a null from either takeIf or File.of means
        // nothing is emitted for that file.
        val file = snippets.takeIf { it.isNotEmpty() }?.let {
            FileSystemEntry.File.of(
                path = document.file,
                content = FileSystemEntry.File.Content.Excerpt(snippets = snippets),
                fs = tool.fs
            )
        }

        file?.let { downstream.emit(it) }
    }
}
