/*
 * Exposes regex content search as an agent tool with paging. execute compiles the pattern and runs
 * it through a RegexContentSearchProvider built over the given scan provider, with no traversal
 * narrowing. RegexExcerptCollector, which receives the tool itself, turns each content match into
 * file entries with two lines of context. skip and limit then page over those entries, and Result
 * renders them as a markdown report headed by the regex.
 */
package ai.grazie.code.files.tool.search.regex

import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.filter.TraversalFilter
import ai.grazie.code.files.model.search.content.ContentSearchProvider
import ai.grazie.code.files.model.search.content.scan.RegexContentSearchProvider
import ai.jetbrains.code.prompt.concepts.file.FileSystemEntry
import ai.jetbrains.code.prompt.concepts.file.prompt.entry
import ai.koog.agents.core.tools.Tool
import ai.koog.agents.core.tools.ToolDescriptor
import ai.koog.agents.core.tools.ToolParameterDescriptor
import ai.koog.agents.core.tools.ToolParameterType
import ai.koog.agents.core.tools.ToolResult
import ai.koog.agents.core.tools.fail
import ai.koog.prompt.markdown.markdown
import ai.koog.prompt.text.text
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/** Finds files under a path whose text matches a regular expression, with snippets around each match. */
class RegexSearchTool<Path>(
    content: ContentSearchProvider.Scan<Path>,
    internal val fs: FileSystemProvider.ReadOnly<Path>,
) : Tool<RegexSearchTool.Args, RegexSearchTool.Result>() {
    /**
     * Wraps the scan provider passed in; from here on this field shadows the constructor
     * parameter.
     */
    private val content = RegexContentSearchProvider(content)

    /**
     * These field names, case_sensitive included, are the JSON keys the agent sends, so they must
     * match the descriptor's parameter names.
     */
    @Serializable
    data class Args(
        val regex: String,
        val path: String,
        val limit: Int = 25,
        val skip: Int = 0,
        val case_sensitive: Boolean = true,
    ) : Tool.Args

    @Serializable
    data class Result(val entries: List<FileSystemEntry.File>, val regex: String) : ToolResult.JSONSerializable<Result> {
        override fun getSerializer(): KSerializer<Result> = serializer()

        override fun toStringDefault(): String = markdown {
            h2("Search Results")
            line { bold("Regex request:").space().code(regex) }
            // An empty list prints this line in place of the Matches heading.
            if (entries.isEmpty()) +"No matches found"
            else {
                h3("Matches")
                entries.forEach { entry(it) }
            }
        }

        override fun toString(): String = toStringDefault()
    }

    override val argsSerializer: KSerializer<Args> = Args.serializer()
    override val descriptor: ToolDescriptor = Companion.descriptor

    override suspend fun execute(args: Args): Result {
        // MULTILINE is always added, so "^" and "$" match at line breaks, as the descriptor
        // states.
        val options = if (args.case_sensitive) emptySet() else setOf(RegexOption.IGNORE_CASE)
        // A bad pattern throws IllegalArgumentException, which PatternSyntaxException extends, and
        // becomes a tool failure carrying the parser's message.
        val regex = try {
            Regex(args.regex, options + RegexOption.MULTILINE)
        } catch (e: IllegalArgumentException) {
            fail("Invalid regular expression ${args.regex}: ${e.message}")
        }
        val path = fs.fromAbsoluteString(args.path)
        // TraversalFilter.Any shows every path, so this argument narrows nothing.
        val found = content.search(regex, path, TraversalFilter.Any())
        // The flow is cold, and take stops collection once skip plus limit entries have passed;
        // for example, skip 25 with limit 25 returns entries 26 to 50.
        val entries = flow { found.collect(RegexExcerptCollector(this, this@RegexSearchTool, linesAroundSnippet = 2)) }
            .drop(args.skip).take(args.limit).toList()
        return Result(entries, args.regex)
    }

    companion object {
        /**
         * The defaults named in these descriptions repeat the Args defaults and must change along
         * with them.
         */
        val descriptor = ToolDescriptor(
            name = "search_by_regex",
            description = text {
                +"Searches the content of the files under a path for a regular expression (Java syntax, '^' and '$' match at line ends). "
                +"Returns the matching files with a snippet of lines around every match."
            },
            requiredParameters = listOf(
                ToolParameterDescriptor("regex", "The regular expression to search for.", ToolParameterType.String),
                ToolParameterDescriptor("path", "The absolute path of the folder (or file) to search in.", ToolParameterType.String),
            ),
            optionalParameters = listOf(
                ToolParameterDescriptor("limit", "Maximum number of files to return (default 25).", ToolParameterType.Integer),
                ToolParameterDescriptor("skip", "Number of matching files to skip, for the next page of results.", ToolParameterType.Integer),
                ToolParameterDescriptor("case_sensitive", "Whether letter case must match (default true).", ToolParameterType.Boolean),
            ),
        )
    }
}
