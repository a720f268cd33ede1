// Stand-in for the agent framework's environment: runs the tool calls the model asks for and
// returns their results as messages for the next request. Written from the callers in this tree.
package ai.koog.agents.core.environment

import ai.koog.agents.core.tools.Tool
import ai.koog.agents.core.tools.ToolException
import ai.koog.agents.core.tools.ToolRegistry
import ai.koog.agents.core.tools.ToolResult
import ai.koog.agents.features.eventHandler.feature.EventHandlerConfig
import ai.koog.prompt.dsl.PromptBuilder
import ai.koog.prompt.message.Message
import kotlinx.coroutines.CancellationException

interface AIAgentEnvironment {
    suspend fun executeTools(toolCalls: List<Message.Tool.Call>): List<ReceivedToolResult>
}

suspend fun AIAgentEnvironment.executeTool(toolCall: Message.Tool.Call): ReceivedToolResult =
    executeTools(listOf(toolCall)).single()

/** [content] is what the model reads; [result] is null when the call failed. */
data class ReceivedToolResult(
    val id: String?,
    val tool: String,
    val content: String,
    val result: ToolResult?,
) {
    fun toMessage(): Message.Tool.Result = Message.Tool.Result(id, tool, content)
}

fun PromptBuilder.ToolMessageBuilder.result(toolResult: ReceivedToolResult) {
    result(toolResult.toMessage())
}

/** Runs calls one after another against [registry], reporting each step to [events]. */
class ToolRegistryEnvironment(
    private val registry: ToolRegistry,
    private val events: EventHandlerConfig,
) : AIAgentEnvironment {
    override suspend fun executeTools(toolCalls: List<Message.Tool.Call>): List<ReceivedToolResult> =
        toolCalls.map { execute(it) }

    private suspend fun execute(call: Message.Tool.Call): ReceivedToolResult {
        fun failed(message: String) = ReceivedToolResult(call.id, call.tool, message, null)

        val tool: Tool<*, *> = registry.getToolOrNull(call.tool)
            ?: return failed("Tool \"${call.tool}\" is not available")
        val args = try {
            tool.decodeArgsFromString(call.content)
        } catch (e: IllegalArgumentException) {
            return failed("Invalid arguments for tool \"${call.tool}\": ${e.message}")
        }

        events.onToolCall(tool, args)
        return try {
            val result = tool.executeUnsafe(args)
            events.onToolCallResult(tool, args, result)
            ReceivedToolResult(call.id, call.tool, result.toStringDefault(), result)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ToolException) {
            events.onToolValidationError(tool, args, e.message.orEmpty())
            failed("Tool \"${call.tool}\" failed: ${e.message}")
        } catch (e: Exception) {
            events.onToolCallFailure(tool, args, e)
            failed("Tool \"${call.tool}\" failed: ${e.message}")
        }
    }
}
