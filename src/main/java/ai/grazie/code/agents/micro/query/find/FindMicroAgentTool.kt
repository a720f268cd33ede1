/*
 * Exposes FindMicroAgent as the find_in_codebase tool. The model's JSON arguments are decoded into
 * Args, the path string is turned into the file system's path type, and the agent's answer comes
 * back as text.
 */
package ai.grazie.code.agents.micro.query.find

import ai.grazie.code.files.model.FileSystemProvider
import ai.koog.agents.core.tools.Tool
import ai.koog.agents.core.tools.ToolDescriptor
import ai.koog.agents.core.tools.ToolParameterDescriptor
import ai.koog.agents.core.tools.ToolParameterType
import ai.koog.agents.core.tools.ToolResult
import ai.koog.prompt.text.text
import kotlinx.serialization.Serializable

/**
 * Hands a search to [FindMicroAgent] and returns its answer.
 */
class FindMicroAgentTool<Path>(
    private val agent: FindMicroAgent<Path>,
    private val fs: FileSystemProvider.ReadOnly<Path>,
) : Tool<FindMicroAgentTool.Args, ToolResult.Text>() {
    @Serializable
    data class Args(val query: String, val path: String) : Tool.Args

    override val argsSerializer = Args.serializer()

    /**
     * Every instance shares the one descriptor built in the companion.
     */
    override val descriptor: ToolDescriptor = Companion.descriptor

    /**
     * The path string is converted with fromAbsoluteString; the agent already substitutes a
     * failure message, so the result is never null.
     */
    override suspend fun execute(args: Args): ToolResult.Text =
        ToolResult.Text(agent.execute(args.query, fs.fromAbsoluteString(args.path)))

    companion object {
        // Both parameters are required and are named like the Args properties the serializer
        // decodes.
        val descriptor = ToolDescriptor(
            name = "find_in_codebase",
            description = text {
                +"Delegates a search through the codebase to a search agent that looks up paths, contents and code elements."
                +"Describe in natural language what to find; the answer lists the paths and excerpts found."
            },
            requiredParameters = listOf(
                ToolParameterDescriptor(
                    name = "query",
                    description = "What to find, in natural language, e.g. \"where HTTP routes are registered\".",
                    type = ToolParameterType.String,
                ),
                ToolParameterDescriptor(
                    name = "path",
                    description = "Absolute path of the folder to search in.",
                    type = ToolParameterType.String,
                ),
            ),
        )
    }
}
