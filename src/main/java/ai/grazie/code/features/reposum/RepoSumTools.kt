/*
 * Exposes repository summarization to an agent as two tools, one for a single file and one for a
 * folder, added to a ToolRegistry.Builder by the file and folder extension functions. Each tool
 * decodes its arguments into a path string and an optional free-text request. It turns the string
 * into a Path with the injected serialization helper, passes both to RepoSum.summarize and returns
 * the summary text. The two tools differ only in name, descriptions and failure message, and hold
 * no state beyond the injected service and serializer.
 */
package ai.grazie.code.features.reposum

import ai.grazie.code.files.model.FileSystemProvider
import ai.koog.agents.core.tools.Tool
import ai.koog.agents.core.tools.ToolDescriptor
import ai.koog.agents.core.tools.ToolParameterDescriptor
import ai.koog.agents.core.tools.ToolParameterType
import ai.koog.agents.core.tools.ToolRegistry
import ai.koog.agents.core.tools.ToolResult
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.Serializable

/**
 * Tools for summarizing files and folders in a repository.
 */
public object RepoSumTools {
    /**
     * Adds tool that summarizes content of a file.
     *
     * @param reposum The repository summarization service
     * @param serialization Serialization utility for path operations
     */
    public fun <Path> ToolRegistry.Builder.file(
        reposum: RepoSum<Path>,
        serialization: FileSystemProvider.Serialization<Path>
    ) {
        // Each call builds a new tool instance bound to the given service and serializer.
        tool(SummarizeFileTool(reposum, serialization))
    }

    /**
     * Adds tool that summarizes content of a folder.
     *
     * @param reposum The repository summarization service
     * @param serialization Serialization utility for path operations
     */
    public fun <Path> ToolRegistry.Builder.folder(
        reposum: RepoSum<Path>,
        serialization: FileSystemProvider.Serialization<Path>
    ) {
        tool(SummarizeFolderTool(reposum, serialization))
    }

    /**
     * Summarizes one file; generic over the same Path type as the RepoSum it wraps.
     */
    public class SummarizeFileTool<Path>(
        private val reposum: RepoSum<Path>,
        private val serialization: FileSystemProvider.Serialization<Path>
    ) : Tool<SummarizeFileTool.Args, ToolResult.Text>() {
        /**
         * Property names must match the descriptor's parameter names "path" and "request". The
         * null default lets callers omit request.
         */
        @Serializable
        public data class Args(
            public val path: String,
            public val request: String? = null
        ) : Tool.Args

        override val argsSerializer = Args.serializer()

        /**
         * Describes the tool to the agent: only path is required, and request is offered as an
         * optional focus hint.
         */
        override val descriptor = ToolDescriptor(
            name = "summarize-file",
            description = "Summarizes content of a file",
            requiredParameters = listOf(
                ToolParameterDescriptor(
                    name = "path",
                    description = "Path to the file to summarize",
                    type = ToolParameterType.String
                )
            ),
            optionalParameters = listOf(
                ToolParameterDescriptor(
                    name = "request",
                    description = "Optional request specifying additional details or focus areas for the summary",
                    type = ToolParameterType.String
                )
            )
        )

        override suspend fun execute(args: Args): ToolResult.Text =
            try {
                // The request is passed through unchanged, so it is null when the caller omitted
                // it.
                val summary = reposum.summarize(serialization.fromAbsoluteString(args.path), args.request)
                ToolResult.Text(summary.summary)
            } catch (e: CancellationException) {
                // Rethrowing keeps coroutine cancellation propagating; otherwise the catch-all
                // below would swallow it and return a text result instead.
                throw e
            } catch (e: Exception) {
                // Failures from either path parsing or summarizing come back as text rather than a
                // thrown error. A null message renders as "Failed to summarize file: null".
                ToolResult.Text("Failed to summarize file: ${e.message}")
            }
    }

    /**
     * Folder counterpart of SummarizeFileTool, with the same argument shape and flow.
     */
    public class SummarizeFolderTool<Path>(
        private val reposum: RepoSum<Path>,
        private val serialization: FileSystemProvider.Serialization<Path>
    ) : Tool<SummarizeFolderTool.Args, ToolResult.Text>() {
        @Serializable
        public data class Args(
            public val path: String,
            public val request: String? = null
        ) : Tool.Args

        override val argsSerializer = Args.serializer()

        override val descriptor = ToolDescriptor(
            name = "summarize-folder",
            description = "Summarizes content of a folder",
            requiredParameters = listOf(
                ToolParameterDescriptor(
                    name = "path",
                    description = "Path to the folder to summarize",
                    type = ToolParameterType.String
                )
            ),
            optionalParameters = listOf(
                ToolParameterDescriptor(
                    name = "request",
                    description = "Optional request specifying additional details or focus areas for the summary",
                    type = ToolParameterType.String
                )
            )
        )

        override suspend fun execute(args: Args): ToolResult.Text =
            try {
                val summary = reposum.summarize(serialization.fromAbsoluteString(args.path), args.request)
                ToolResult.Text(summary.summary)
            } catch (e: CancellationException) {
                // Same cancellation passthrough as in the file tool.
                throw e
            } catch (e: Exception) {
                // Same error-to-text handling as the file tool, with a folder-specific prefix.
                ToolResult.Text("Failed to summarize folder: ${e.message}")
            }
    }
}
