/*
 * Runs tools through the agent environment and records each call with its result as tool messages,
 * paired in call-then-result order. It also reads earlier calls to a tool back out of the prompt
 * and decodes their arguments. Call ids are numbered on from the prompt's message count.
 */
package ai.grazie.code.agents.micro.prefill.model

import ai.grazie.code.agents.micro.utils.call
import ai.koog.agents.core.environment.AIAgentEnvironment
import ai.koog.agents.core.environment.ReceivedToolResult
import ai.koog.agents.core.environment.executeTool
import ai.koog.agents.core.tools.Tool
import ai.koog.agents.core.tools.ToolResult
import ai.koog.prompt.dsl.Prompt
import ai.koog.prompt.message.Message

class PrefillDSL(private val environment: AIAgentEnvironment, private val prompt: Prompt) {
    /**
     * Seeds call ids, so a prompt of 3 messages gives suffixes 3, 4 and so on.
     */
    private var counter = prompt.messages.size

    private val mutableMessages: MutableList<Message.Tool> = mutableListOf()
    val messages: List<Message.Tool> get() = mutableMessages

    @Suppress("UNCHECKED_CAST")
    suspend fun <T : Tool.Args, R: ToolResult> execute(tool: Tool<T, R>, args: T): R? {
        val call = tool.call(args, id = "prefill-tool-${tool.name}-${counter++}")
        val result = environment.executeTool(call)
        mutableMessages.add(call)
        mutableMessages.add(result.toMessage())
        return result.result as R?
    }

    fun <T : Tool.Args> calls(tool: Tool<T, *>): List<T> {
        return prompt.messages
            .filterIsInstance<Message.Tool.Call>()
            .filter { it.tool == tool.name }
            .map { tool.decodeArgsFromString(it.content) }
    }

    @Suppress("UNCHECKED_CAST")
    suspend fun <T : Tool.Args, R: ToolResult> ifCall(
        tool: Tool<T, R>,
        call: Message.Tool.Call,
        result: ReceivedToolResult,
        body: suspend PrefillDSL.(args: T, result: R) -> Unit
    ) {
        if (call.tool != tool.name) return
        if (result.id != call.id) return
        // A null result returns without running body; the cast is unchecked.
        val toolResult = (result.result ?: return) as R
        // Arguments are decoded only after every check passes.
        val args = tool.decodeArgsFromString(call.content)
        body(args, toolResult)
    }
}
