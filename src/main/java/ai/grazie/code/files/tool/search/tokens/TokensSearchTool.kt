/*
 * Implements an agent tool that finds file system entries matching a set of text tokens under a
 * starting path. `execute` runs two independent searches: a structure search over file names and
 * absolute paths, and a content scan through `TokensContentSearchProvider`. Each search's matches
 * are mapped to `FileSystemEntry` values, paged with `skip` and `limit` on their own, and then
 * concatenated into a `Result`. The result renders as Markdown by default, and an XML form is also
 * available. The companion descriptor advertises parameters whose names match the `Args`
 * properties.
 */
package ai.grazie.code.files.tool.search.tokens

import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.filter.TraversalFilter
import ai.grazie.code.files.model.filter.absolute
import ai.grazie.code.files.model.filter.name
import ai.grazie.code.files.model.filter.or
import ai.grazie.code.files.model.filter.tokens
import ai.grazie.code.files.model.search.content.ContentSearchProvider
import ai.grazie.code.files.model.search.content.scan.TokensContentSearchProvider
import ai.grazie.code.files.model.search.structure.StructureSearchProvider
import ai.jetbrains.code.prompt.concepts.file.FileSystemEntry
import ai.jetbrains.code.prompt.concepts.file.prompt.entry
import ai.koog.agents.core.tools.Tool
import ai.koog.agents.core.tools.ToolDescriptor
import ai.koog.agents.core.tools.ToolParameterDescriptor
import ai.koog.agents.core.tools.ToolParameterType
import ai.koog.agents.core.tools.ToolResult
import ai.koog.agents.core.tools.validate
import ai.koog.prompt.markdown.markdown
import ai.koog.prompt.text.text
import ai.koog.prompt.xml.xml
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * `fs` both turns the argument string into a `Path` and builds the entries for every match, so all
 * three collaborators must work over the same `Path` type.
 */
public class TokensSearchTool<Path>(
    content: ContentSearchProvider.Scan<Path>,
    private val structure: StructureSearchProvider.Filter<Path>,
    internal val fs: FileSystemProvider.ReadOnly<Path>,
) : Tool<TokensSearchTool.Args, TokensSearchTool.Result>() {
    public companion object {
        /**
         * Each parameter name here is spelled exactly like the matching `Args` property, including
         * `multi_line` and `max_snippet_size`, so serialized arguments decode straight into
         * `Args`. The defaults for the optional parameters live in `Args`, not here.
         */
        public val descriptor: ToolDescriptor = ToolDescriptor(
            name = "search_by_tokens",
            description = text {
                +"Searches file content for the presence of specified text tokens."
                +"Finds files containing ALL 'tokens' within single line by default or mutiple lines if 'multi_line' parameter is set to true."
                +"Returns a list of matching file paths, contents and snippets"
                +"The search starting point is defined by the 'path' parameter."
            },
            requiredParameters = listOf(
                ToolParameterDescriptor(
                    name = "tokens",
                    description = text {
                        +"A list of tokens where ALL must be present in the file content for a match."
                    },
                    type = ToolParameterType.List(ToolParameterType.String)
                ),
                ToolParameterDescriptor(
                    name = "path",
                    description = text {
                        +"The starting directory path for the search (absolute path recommended)."
                    },
                    type = ToolParameterType.String
                )
            ),
            optionalParameters = listOf(
                ToolParameterDescriptor(
                    name = "limit",
                    description = text {
                        +"Maximum number of results to return."
                    },
                    type = ToolParameterType.Integer
                ),
                ToolParameterDescriptor(
                    name = "skip",
                    description = text {
                        +"Number of matching results to skip before returning. "
                        +"Use this parameter for pagination to get the next page of results. "
                        +"Example: '25'"
                    },
                    type = ToolParameterType.Integer
                ),
                ToolParameterDescriptor(
                    name = "multi_line",
                    description = text {
                        +"A flag that determines if the search should be performed across multiple lines."
                    },
                    type = ToolParameterType.Boolean
                ),
                ToolParameterDescriptor(
                    name = "max_snippet_size",
                    description = text {
                        +"Maximum number of characters in the snippet that will be returned."
                    },
                    type = ToolParameterType.Integer
                ),
            )
        )
    }

    /**
     * This property shadows the constructor parameter of the same name, so from here on `content`
     * in the class body means the token-scanning wrapper, not the raw `Scan` provider.
     */
    private val content = TokensContentSearchProvider(content, true)

    override val argsSerializer: KSerializer<Args> = Args.serializer()

    override val descriptor: ToolDescriptor = Companion.descriptor

    /**
     * With the defaults (limit 25, skip 0), one call can return up to 50 entries, because the
     * limit is applied to the name search and the content search separately.
     */
    @Serializable
    public data class Args(
        val tokens: List<String>,
        val path: String,
        val limit: Int = 25,
        val skip: Int = 0,
        val multi_line: Boolean = false,
        val max_snippet_size: Int = 500,
    ) : Tool.Args

    /**
     * `tokens` echoes the request so that the Markdown rendering can show which tokens produced
     * these entries.
     */
    @Serializable
    public data class Result(
        val entries: List<FileSystemEntry>,
        val tokens: List<String>,
    ) : ToolResult.JSONSerializable<Result> {
        override fun getSerializer(): KSerializer<Result> = serializer()

        /**
         * Each entry becomes a child of a single `token_matches` tag, in list order. With no
         * entries, the tag has no children.
         */
        public fun toXML(): String = xml {
            tag("token_matches") {
                for (fileEntry in entries) {
                    entry(fileEntry)
                }
            }
        }

        /**
         * Renders a heading, then the requested tokens joined by commas, then two blank lines.
         * After that comes either a no-match sentence or a bulleted list with one item per entry.
         */
        public fun toMarkdown(): String = markdown {
            h2("Search Results")
            line {
                bold("Tokens request:").space()
                code(tokens.joinToString(", "))
            }
            newline()
            newline()
            if (entries.isEmpty()) {
                +"No matches found"
            }
            else {
                h3("Matches")
                bulleted {
                    for (fileEntry in entries) {
                        item {
                            entry(fileEntry)
                        }
                    }
                }
            }
        }

        /**
         * Both the default string form and `toString` resolve to the Markdown rendering.
         */
        override fun toStringDefault(): String = toMarkdown()

        override fun toString(): String = toStringDefault()
    }

    @Suppress("detekt.LongMethod")
    override suspend fun execute(args: Args): Result {
        // Fails with this message when the token list is empty, before the path is resolved or any
        // search starts.
        validate(args.tokens.isNotEmpty()) { "No required tokens were provided" }

        // Rough number of lines around snippet
        // when reporting a snippet of content that
        // matched some tokens.
        val linesAroundSnippet = 2

        // The argument is always parsed as an absolute path string, whatever the caller passed.
        val path = fs.fromAbsoluteString(args.path)

        // Search for files that have names or absolute paths containing the tokens.
        val filter: TraversalFilter<Path> = or(
            absolute(tokens(args.tokens.toSet())),
            name(tokens(args.tokens.toSet()))
        )
        // The structure search matches any entry whose name or absolute path satisfies the tokens
        // filter. `mapNotNull` drops paths for which no entry can be built, before paging is
        // applied. For example, skip=25 and limit=25 yield the 26th to 50th buildable name
        // matches, independent of the content matches. The content search below pages the same
        // way, and builds snippets of at most `max_snippet_size` characters with about two lines
        // of context.
        val structureMatchedEntries = structure.search(filter, path, TraversalFilter.Any())
            .mapNotNull { found -> FileSystemEntry.of(found.path, fs) }
            .drop(args.skip).take(args.limit).toList()

        // Search contents for the matches of all the tokens.
        val contentMatchedEntries = content.search(args.tokens, path, TraversalFilter.Any())
            .mapNotNull { match ->
                FileSystemEntry.File.of(
                    match,
                    fs,
                    args.multi_line,
                    linesAroundSnippet,
                    args.max_snippet_size,
                )
            }
            .drop(args.skip).take(args.limit).toList()

        // Name matches come first, then content matches. The lists are concatenated without
        // deduplication, so a file matching both by name and by content appears twice.
        return Result(
            entries = structureMatchedEntries + contentMatchedEntries,
            tokens = args.tokens,
        )
    }
}
