/*
 * Gives the model a think tool that performs no action: it hands the thought back as the result,
 * so the reasoning is recorded as a tool call and its result.
 */
package ai.grazie.code.agents.micro.tool

import ai.koog.agents.core.tools.Tool
import ai.koog.agents.core.tools.ToolDescriptor
import ai.koog.agents.core.tools.ToolParameterDescriptor
import ai.koog.agents.core.tools.ToolParameterType
import ai.koog.agents.core.tools.ToolResult
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/** Lets the model write down a thought; the thought is handed back as the result, nothing else happens. */
object ThinkTool : Tool<ThinkTool.Args, ToolResult.Text>() {
    @Serializable
    data class Args(val thought: String) : Tool.Args

    override val argsSerializer: KSerializer<Args> = Args.serializer()

    override val descriptor: ToolDescriptor = ToolDescriptor(
        name = "think",
        description = "Writes down a thought, a plan or a check of what was found so far, without changing anything. " +
            "Use it to reason before acting on complex steps.",
        requiredParameters = listOf(ToolParameterDescriptor("thought", "The thought to write down.", ToolParameterType.String)),
    )

    /**
     * Echoes the argument unchanged: thought "check the tests first" returns "check the tests
     * first".
     */
    override suspend fun execute(args: Args): ToolResult.Text = ToolResult.Text(args.thought)
}
