/*
 * Turns each content match into an excerpt-only file entry, as the regex collector does, but first
 * requires the file to have metadata. It then keeps only ranges and excerpts that meet the tool
 * arguments.
 */
package ai.grazie.code.files.tool.search.tokens

import ai.grazie.code.files.model.search.content.ContentSearchProvider
import ai.grazie.code.files.model.text
import ai.grazie.code.files.tool.utils.excerpt
import ai.jetbrains.code.prompt.concepts.file.FileSystemEntry
import ai.koog.agents.core.tools.validateNotNull

import kotlinx.coroutines.flow.FlowCollector

class TokensExcerptCollector<T, Path>(
    private val downstream: FlowCollector<FileSystemEntry.File>,
    private val tool: TokensSearchTool<Path>,
    private val args: TokensSearchTool.Args,
    private val linesAroundSnippet: Int,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val document = value as ContentSearchProvider.ContentMatch<Path>
        // The file must have metadata. If it doesn't, validateNotNull fails with the text from
        // TokensMetadataMessage.
        val metadata = tool.fs.metadata(document.file).validateNotNull(TokensMetadataMessage(document))
        val content = tool.fs.text(document.file)

        // Multiline ranges are dropped unless multi_line is set. Size is checked after widening,
        // so surrounding lines count, and the check is strict: with max_snippet_size 500, a
        // 500-character excerpt is dropped.
        val snippets = document.matches
            .filter { !it.isMultiline || args.multi_line }
            .map { range -> content.excerpt(range, linesBefore = linesAroundSnippet, linesAfter = linesAroundSnippet) }
            .filter { it.text.length < args.max_snippet_size }

        // If every range is filtered out, the file is skipped rather than emitted with no
        // excerpts.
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
