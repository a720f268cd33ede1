/*
 * Exposes glob-based path search as an agent tool. execute compiles the glob with the requested
 * case sensitivity, resolves the start path through the read-only file system provider, and builds
 * a filter that accepts a path when either its name or its absolute path matches. It then streams
 * hits from the structure search provider, turns them into entries, pages them with skip and
 * limit, and wraps them with the glob in a Result. Result renders as Markdown by default or as
 * XML, and sorts entries by path in both forms.
 */
package ai.grazie.code.files.tool.search.glob

import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.filter.GlobPattern
import ai.grazie.code.files.model.filter.absolute
import ai.grazie.code.files.model.filter.glob
import ai.grazie.code.files.model.filter.name
import ai.grazie.code.files.model.filter.or
import ai.grazie.code.files.model.filter.TraversalFilter
import ai.grazie.code.files.model.search.structure.StructureSearchProvider
import ai.jetbrains.code.prompt.concepts.file.FileSystemEntry
import ai.jetbrains.code.prompt.concepts.file.prompt.entry
import ai.koog.agents.core.tools.Tool
import ai.koog.agents.core.tools.ToolDescriptor
import ai.koog.agents.core.tools.ToolParameterDescriptor
import ai.koog.agents.core.tools.ToolParameterType
import ai.koog.agents.core.tools.ToolResult
import ai.koog.prompt.markdown.markdown
import ai.koog.prompt.text.text
import ai.koog.prompt.xml.xml
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * Search and fs are used together: fs turns the path string into a Path, and search walks from
 * that Path.
 */
class GlobSearchTool<Path>(
    private val search: StructureSearchProvider.Filter<Path>,
    internal val fs: FileSystemProvider.ReadOnly<Path>
) : Tool<GlobSearchTool.Args, GlobSearchTool.Result>() {

    /**
     * The serializer kotlinx.serialization generates for Args, exposed so tool-call arguments can
     * be decoded into Args.
     */
    override val argsSerializer = Args.serializer()

    /**
     * Delegates to the companion's shared instance, so every GlobSearchTool reports the same
     * schema, and the descriptor can be read without an instance.
     */
    override val descriptor: ToolDescriptor = Companion.descriptor

    companion object {
        /**
         * Parameter names here must equal the Args property names, including the snake_case
         * case_sensitive, or decoded arguments would not line up with the fields.
         */
        val descriptor = ToolDescriptor(
            name = "search_paths_by_glob",
            description = text {
                +"Searches through file and folder paths using a glob expression. "
                +"The tool traverses the file system, matching paths against the provided glob pattern, and it returns absolute path strings for all matches found. "
                +"By default, the search is case insensitive unless overridden by the parameter."
                +"This tool is designed solely for searching and does not modify any files or directories. "
                +"In cases where no paths match the criteria or an error occurs, a helpful message is returned instead."
            },
            requiredParameters = listOf(
                ToolParameterDescriptor(
                    name = "glob",
                    description = text {
                        +"Specifies the glob expression for matching file and directory paths."
                        +"Glob will be applied both to the absolute path or the filename, "
                    },
                    type = ToolParameterType.String
                ),
                ToolParameterDescriptor(
                    name = "path",
                    description = text {
                        +"Specifies the starting path for the search operation. "
                        +"Example: '/data/regex_search'"
                    },
                    type = ToolParameterType.String
                )
            ),
            optionalParameters = listOf(
                ToolParameterDescriptor(
                    name = "limit",
                    description = text {
                        +"Defines the maximum number of matching results to return. "
                        +"It must be provided as a positive integer."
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
                    name = "case_sensitive",
                    description = text {
                        +"A flag that determines if the search should be case sensitive. "
                        +"Set to 'true' for case sensitive matching, or 'false' for case insensitive matching. "
                        +"Default value is 'false'."
                    },
                    type = ToolParameterType.Boolean
                )
            )
        )
    }

    /**
     * Defaults fill in omitted optional parameters. For example, skip=25 with the default limit=25
     * returns the 26th to 50th matches in search order.
     */
    @Serializable
    data class Args(
        val glob: String,
        val path: String,
        val limit: Int = 25,
        val skip: Int = 0,
        val case_sensitive: Boolean = false
    ) : Tool.Args

    @Serializable
    data class Result(
        val entries: List<FileSystemEntry>,
        val glob: String,
    ) : ToolResult.JSONSerializable<Result> {
        override fun getSerializer(): KSerializer<Result> = serializer()

        /**
         * The tag always gets exactly one attribute, glob, because the only pair is never null.
         * Sorting by path makes the output independent of traversal order, but only within the
         * page already chosen by execute.
         */
        fun toXML(): String = xml {
            tag("glob_matches", linkedMapOf(*listOfNotNull("glob" to glob).toTypedArray())) {
                entries.sortedBy { it.path }.forEach {
                    entry(it)
                }
            }
        }

        fun toMarkdown(): String = markdown {
            h2("Search Results")
            // The glob is echoed in a code span so wildcard characters are shown literally rather
            // than read as Markdown emphasis.
            line { bold("Glob request:").space().code(glob)}

            // An empty page, including one where skip passes every match, prints a message instead
            // of an empty Matches section.
            if (entries.isEmpty()) {
                +"No matches found"
            } else {
                h3("Matches")
                entries.sortedBy { it.path }.forEach {
                    entry(it)
                }
            }
        }

        /**
         * Markdown is the default text form; toString routes through it, so string templates also
         * yield Markdown.
         */
        override fun toStringDefault(): String = toMarkdown()

        override fun toString(): String = toStringDefault()
    }

    /**
     * Executes the logic defined for the tool using the provided arguments.
     *
     * @param args The arguments required for the execution of the tool.
     * @return A `Result` holding the matching entries and the requested glob.
     */
    override suspend fun execute(args: Args): Result {
        // The case flag is fixed at compile time, so one compiled pattern serves both the name and
        // absolute-path checks.
        val globPattern = GlobPattern.compile(args.glob, args.case_sensitive)
        // The start path must be absolute, because it is parsed with fromAbsoluteString.
        val path = fs.fromAbsoluteString(args.path)

        // match either the file name or the absolute path
        val filter: TraversalFilter<Path> = name<Path>(glob(globPattern)) or absolute(glob(globPattern))

        // The third argument is TraversalFilter.Any, so no further condition is placed on that
        // parameter.
        val found = search.search(filter,
            path,
            TraversalFilter.Any<Path>()
        )

        // Paths for which FileSystemEntry.of returns null are dropped before paging, so skip
        // counts only resolved entries. Because take sits before toList, collection stops once
        // limit entries have been gathered.
        return Result(
            found
                .map { it.path }
                .mapNotNull { FileSystemEntry.of(it, fs) }
                .drop(args.skip).take(args.limit).toList(), args.glob
        )
    }
}
