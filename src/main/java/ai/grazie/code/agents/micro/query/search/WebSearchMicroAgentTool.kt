/*
 * Exposes WebSearchMicroAgent as the deep_web_search tool, decoding the model's single query
 * argument and returning the agent's answer as text.
 */
package ai.grazie.code.agents.micro.query.search

import ai.koog.agents.core.tools.Tool
import ai.koog.agents.core.tools.ToolDescriptor
import ai.koog.agents.core.tools.ToolParameterDescriptor
import ai.koog.agents.core.tools.ToolParameterType
import ai.koog.agents.core.tools.ToolResult
import ai.koog.prompt.text.text
import kotlinx.serialization.Serializable

/**
 * Hands a question to [WebSearchMicroAgent] and returns its answer.
 */
class WebSearchMicroAgentTool(private val agent: WebSearchMicroAgent) : Tool<WebSearchMicroAgentTool.Args, ToolResult.Text>() {
    @Serializable
    data class Args(val query: String) : Tool.Args

    override val argsSerializer = Args.serializer()

    /**
     * Every instance shares the companion's descriptor.
     */
    override val descriptor: ToolDescriptor = Companion.descriptor

    /**
     * A failed run becomes text rather than an error, e.g. query "kotlin news" yields "Web search
     * failed for query: kotlin news".
     */
    override suspend fun execute(args: Args): ToolResult.Text =
        ToolResult.Text(agent.execute(args.query) ?: "Web search failed for query: ${args.query}")

    companion object {
        // The one required parameter is named like Args.query, which the serializer decodes.
        val descriptor = ToolDescriptor(
            name = "deep_web_search",
            description = text {
                +"Delegates research on the web to an agent that runs several searches and summarizes what it found."
                +"Use it for current facts, library versions and documentation that the project does not hold."
            },
            requiredParameters = listOf(
                ToolParameterDescriptor(
                    name = "query",
                    description = "The question to research, in natural language.",
                    type = ToolParameterType.String,
                ),
            ),
        )
    }
}
