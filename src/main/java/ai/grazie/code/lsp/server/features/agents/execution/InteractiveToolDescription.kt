/*
 * Maps tool descriptor names to how a tool call is shown to the user: a label, an agent flag, a
 * message template, the values for that template, and a transform of the tool's result. Callers
 * look up an entry in all by the tool's descriptor name. They pass the call's Tool.Args to action
 * and args, and hand both the args and the ToolResult to result. Path arguments are shortened to
 * their last segment by toPresentablePath. It splits on the delimiter of the OS, which is read
 * once when the companion initializes.
 */
package ai.grazie.code.lsp.server.features.agents.execution

import ai.grazie.code.agents.micro.query.find.FindMicroAgentTool
import ai.grazie.code.agents.micro.query.search.WebSearchMicroAgentTool
import ai.grazie.code.agents.micro.tool.ThinkTool
import ai.grazie.code.exec.jvm.JVMDeviceMetadataProvider
import ai.grazie.code.exec.model.DeviceOS
import ai.grazie.code.exec.tools.ExecuteInProcessTool
import ai.grazie.code.exec.tools.ExecuteInShellTool
import ai.grazie.code.features.edit.EditFileTool
import ai.grazie.code.features.websearch.WebSearchTool
import ai.grazie.code.files.tool.read.ListFolderTool
import ai.grazie.code.files.tool.read.PathExistsTool
import ai.grazie.code.files.tool.read.ReadFilesTool
import ai.grazie.code.files.tool.search.glob.GlobSearchTool
import ai.grazie.code.files.tool.search.regex.RegexSearchTool
import ai.grazie.code.files.tool.search.tokens.TokensSearchTool
import ai.grazie.code.files.tool.write.CreateFolderTool
import ai.grazie.code.files.tool.write.DeleteTool
import ai.grazie.code.files.tool.write.MoveTool
import ai.grazie.code.files.tool.write.WriteFileTool
import ai.koog.agents.core.tools.Tool
import ai.koog.agents.core.tools.ToolResult
import ai.koog.prompt.markdown.markdown

/**
 * Each property is a function of the call's arguments rather than a fixed value, so one
 * description serves every call of its tool.
 */
interface InteractiveToolDescription {
    val name: String
    /**
     * Only the find-in-codebase and deep web search entries set this to true.
     */
    val isAgent: Boolean
    /**
     * Returns a template whose {0} and {1} placeholders line up by index with the list from args.
     * No entry in all makes the template depend on the arguments.
     */
    val action: (Tool.Args) -> String
    /**
     * Values for the placeholders, in order. Every entry casts to its own tool's Args type, so
     * passing it another tool's arguments throws ClassCastException.
     */
    val args: (Tool.Args) -> List<String>
    /**
     * Lets an entry rewrite what is shown for a tool's output. Every entry defined here returns a
     * success.
     */
    val result: (Tool.Args, ToolResult) -> Result<ToolResult>

    /**
     * The default result passes the tool output through unchanged, so only entries that reshape
     * output override it.
     */
    data class Simple(
        override val name: String,
        override val isAgent: Boolean = false,
        override val action: (Tool.Args) -> String,
        override val args: (Tool.Args) -> List<String>,
        override val result: (Tool.Args, ToolResult) -> Result<ToolResult> = { _, res ->
            Result.success(res)
        }
    ) : InteractiveToolDescription

    companion object {

        /**
         * Keyed by descriptor name, so looking up a tool with no entry yields null. The process
         * and shell tools share one label and one template.
         */
        val all: Map<String, InteractiveToolDescription> =
            mapOf(
                PathExistsTool.descriptor.name to Simple(
                    "Check if exists",
                    action = { "Checking if exists {0}" },
                    args = { args -> listOf(toPresentablePath((args as PathExistsTool.Args).path)) }
                ),
                ReadFilesTool.descriptor.name to Simple(
                    "Read file",
                    action = { "Reading file {0}" },
                    args = { args -> listOf(toPresentablePath((args as ReadFilesTool.Args).path)) }
                ),
                ListFolderTool.descriptor.name to Simple(
                    "List folder",
                    action = { "Listing folder {0}" },
                    args = { args -> listOf(toPresentablePath((args as ListFolderTool.Args).path)) }
                ),
                WriteFileTool.descriptor.name to Simple(
                    "Write file",
                    action = { "Writing file {0}" },
                    args = { args -> listOf(toPresentablePath((args as WriteFileTool.Args).path)) },
                    result = { args, result ->
                        Result.success(
                            ToolResult.Text(
                                markdown {
                                    +(result as WriteFileTool.Result).toMarkdown()
                                    // Shows the written content below the tool's own markdown
                                    // summary, in a code block with an empty language tag.
                                    codeblock((args as WriteFileTool.Args).content, "")
                                }
                            )
                        )
                    }
                ),
                CreateFolderTool.descriptor.name to Simple(
                    "Create folder",
                    action = { "Creating folder {0}" },
                    args = { args -> listOf(toPresentablePath((args as CreateFolderTool.Args).path)) }
                ),
                DeleteTool.descriptor.name to Simple(
                    "Delete from file system",
                    action = { "Deleting {0}" },
                    args = { args -> listOf(toPresentablePath((args as DeleteTool.Args).path)) }
                ),
                MoveTool.descriptor.name to Simple(
                    "Move in file system",
                    action = { "Moving {0} to {1}" },
                    args = { args ->
                        listOf(
                            toPresentablePath((args as MoveTool.Args).source_path),
                            toPresentablePath(args.target_path)
                        )
                    }
                ),
                EditFileTool.descriptor.name to Simple(
                    "Edit file",
                    action = { "Editing file {0}" },
                    args = { args -> listOf(toPresentablePath((args as EditFileTool.Args).path)) }
                ),
                ExecuteInProcessTool.descriptor.name to Simple(
                    "Run process",
                    action = { "Running process {0} at {1}" },
                    args = { args ->
                        listOf(
                            (args as ExecuteInProcessTool.Args).command,
                            toPresentablePath(args.working_dir)
                        )
                    }
                ),
                ExecuteInShellTool.descriptor.name to Simple(
                    "Run process",
                    action = { "Running process {0} at {1}" },
                    args = { args ->
                        listOf(
                            (args as ExecuteInShellTool.Args).command,
                            toPresentablePath(args.working_dir)
                        )
                    }
                ),
                RegexSearchTool.descriptor.name to Simple(
                    "Content regex search",
                    action = { "Searching through content {0} in {1}" },
                    args = { args ->
                        listOf(
                            (args as RegexSearchTool.Args).regex,
                            toPresentablePath(args.path)
                        )
                    }
                ),
                GlobSearchTool.descriptor.name to Simple(
                    "Filepath glob search",
                    action = { "Searching through structure {0}" },
                    args = { args -> listOf((args as GlobSearchTool.Args).glob) }
                ),
                TokensSearchTool.descriptor.name to Simple(
                    "Content tokens search",
                    action = { "Searching through content {0} in {1}" },
                    args = { args ->
                        listOf(
                            (args as TokensSearchTool.Args).tokens.joinToString(" "),
                            toPresentablePath(args.path)
                        )
                    }
                ),
                FindMicroAgentTool.descriptor.name to Simple(
                    "Find in codebase",
                    isAgent = true,
                    action = { "Searching through codebase {0}" },
                    args = { args -> listOf((args as FindMicroAgentTool.Args).query) }
                ),
                WebSearchTool.descriptor.name to Simple(
                    "Search in Web",
                    action = { "Searching through web {0}" },
                    args = { args -> listOf((args as WebSearchTool.Args).query) }
                ),
                WebSearchMicroAgentTool.descriptor.name to Simple(
                    "DeepSearch in Web",
                    isAgent = true,
                    action = { "Deep-searching through web {0}" },
                    args = { args -> listOf((args as WebSearchMicroAgentTool.Args).query) }
                ),
                ThinkTool.descriptor.name to Simple(
                    "Think",
                    action = { "Thinking..." },
                    args = { emptyList() },
                    result = { args, res ->
                        Result.success(ToolResult.Text((args as ThinkTool.Args).thought))
                    },
                ),
            )

        /**
         * Read once when the companion initializes. The lambdas in all read it only when they are
         * called, not while the map is built, so its position after all does not affect them.
         */
        private val os: DeviceOS = JVMDeviceMetadataProvider.os()

        // Last segment of the path; when the path ends with a delimiter, the last non-empty segment is used instead.
        private fun toPresentablePath(fullPath: String): String {
            // On Windows only a backslash splits the path, so a path like C:/a/b.txt comes back
            // whole.
            val delimiter = if (os == DeviceOS.WINDOWS) "\\" else "/"
            // With no delimiter present the whole string comes back, so Main.kt stays Main.kt,
            // while /src/Main.kt gives Main.kt.
            val path = fullPath.substringAfterLast(delimiter)

            // The message lambda runs only when the last segment is empty. Because require is
            // inline, its return exits toPresentablePath, so this branch returns a value instead
            // of throwing.
            require(!path.isEmpty()) {
                // Splitting /home/u/src/ gives an empty string, home, u, src and another empty
                // string. Filtering drops the empties and leaves src as the last element.
                val elements = fullPath.split(delimiter).filter { it.isNotEmpty() }
                // An empty path, or one made only of delimiters such as /, has no non-empty
                // segment and falls back to the delimiter itself.
                return elements.lastOrNull() ?: delimiter
            }

            // Reached only when the path does not end with the delimiter.
            return path
        }
    }
}
