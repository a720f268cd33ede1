// Stand-in for the agent framework's LLM sessions: a read session sees the prompt, a write
// session also changes it and asks the model. Written from the callers in this tree.
package ai.koog.agents.core.agent.session

import ai.koog.agents.core.dsl.extension.HistoryCompressionStrategy
import ai.koog.agents.core.tools.ToolDescriptor
import ai.koog.prompt.dsl.Prompt
import ai.koog.prompt.dsl.PromptBuilder
import ai.koog.prompt.dsl.prompt
import ai.koog.prompt.executor.model.PromptExecutor
import ai.koog.prompt.llm.LLModel
import ai.koog.prompt.message.Message

open class AIAgentLLMReadSession(
    open val prompt: Prompt,
    val model: LLModel,
    val tools: List<ToolDescriptor>,
)

class AIAgentLLMWriteSession(
    override var prompt: Prompt,
    model: LLModel,
    tools: List<ToolDescriptor>,
    private val executor: PromptExecutor,
) : AIAgentLLMReadSession(prompt, model, tools) {

    fun updatePrompt(body: PromptBuilder.() -> Unit) {
        prompt = prompt(prompt, body)
    }

    /** Asks the model with the tools on offer; its responses are appended to the prompt. */
    suspend fun requestLLMMultiple(): List<Message.Response> {
        val responses = executor.execute(prompt, model, tools)
        check(responses.isNotEmpty()) { "The model returned no response" }
        updatePrompt { messages(responses) }
        return responses
    }

    suspend fun requestLLM(): Message.Response = requestLLMMultiple().first()

    /**
     * Replaces the history with a summary the model writes. System messages and the first user
     * message stay; tool calls at the end, whose results are still to come, stay after the summary.
     */
    suspend fun replaceHistoryWithTLDR(strategy: HistoryCompressionStrategy) {
        // The strategy argument is never read here, so the whole history is always summarized,
        // unlike the framework, where the strategy picks which messages the summary is written
        // from.
        val messages = prompt.messages
        val pendingCalls = messages.takeLastWhile { it is Message.Tool.Call }
        val history = messages.dropLast(pendingCalls.size)
        val system = history.filterIsInstance<Message.System>()
        val task = history.firstOrNull { it is Message.User }

        val request = Prompt(
            system + history.filter { it !is Message.System } + Message.User(SUMMARY_REQUEST),
            prompt.id,
            prompt.params,
        )
        val summary = executor.execute(request, model, emptyList())
            .filterIsInstance<Message.Assistant>().joinToString("\n") { it.content }

        prompt = prompt.copy(messages = system + listOfNotNull(task) + Message.Assistant(summary) + pendingCalls)
    }

    private companion object {
        const val SUMMARY_REQUEST =
            "Summarize the conversation so far in a TLDR: the task, what was done, what was found " +
                "(with file paths and key facts) and what remains. Do not call tools."
    }
}
