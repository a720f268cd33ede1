package ai.grazie.code.agents.local.strategies

import ai.koog.agents.core.agent.AIAgent
import ai.koog.agents.core.agent.context.AgentMaxIterationsException
import ai.koog.agents.core.agent.entity.AIAgentStrategy
import ai.koog.agents.core.dsl.extension.HistoryCompressionStrategy
import ai.koog.agents.core.tools.Tool
import ai.koog.agents.core.tools.ToolDescriptor
import ai.koog.agents.core.tools.ToolParameterDescriptor
import ai.koog.agents.core.tools.ToolParameterType
import ai.koog.agents.core.tools.ToolRegistry
import ai.koog.agents.core.tools.ToolResult
import ai.koog.prompt.dsl.Prompt
import ai.koog.prompt.dsl.prompt
import ai.koog.prompt.executor.model.PromptExecutor
import ai.koog.prompt.llm.LLMProvider
import ai.koog.prompt.llm.LLModel
import ai.koog.prompt.message.Message
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class LocalAgentStrategiesTest {
    /** Repeats [text] [times] times; the model sees the repeated text. */
    object RepeatTool : Tool<RepeatTool.Args, ToolResult.Text>() {
        @Serializable
        data class Args(val text: String, val times: Int) : Tool.Args

        override val argsSerializer = Args.serializer()
        override val descriptor = ToolDescriptor(
            "repeat", "Repeats text",
            listOf(
                ToolParameterDescriptor("text", "text", ToolParameterType.String),
                ToolParameterDescriptor("times", "count", ToolParameterType.Integer),
            ),
        )

        override suspend fun execute(args: Args) = ToolResult.Text(args.text.repeat(args.times))
    }

    /** Answers each request with [script]; every prompt it is asked with is kept. */
    class ScriptedExecutor(val script: (Prompt, List<ToolDescriptor>) -> List<Message.Response>) : PromptExecutor {
        val prompts = mutableListOf<Prompt>()
        override suspend fun execute(prompt: Prompt, model: LLModel, tools: List<ToolDescriptor>): List<Message.Response> {
            prompts.add(prompt)
            return script(prompt, tools)
        }
    }

    private val model = LLModel(LLMProvider.OpenAI, "test-model")

    private fun call(id: String, text: String, times: Int) =
        Message.Tool.Call(id, "repeat", """{"text":"$text","times":$times}""")

    private fun run(strategy: AIAgentStrategy, executor: PromptExecutor, input: String, maxIterations: Int = 50, events: MutableList<String> = mutableListOf()) =
        runBlocking {
            AIAgent(executor, strategy, prompt("test") { system("You help.") }, model, ToolRegistry { tool(RepeatTool) }, maxIterations) {
                onAgentRunError = { name, _, e -> events.add("error $name ${e::class.simpleName}") }
            }.run(input)
        }

    @Test
    fun `compressing strategy replaces a too big history with a summary`() {
        val executor = ScriptedExecutor { prompt, tools ->
            val rounds = prompt.messages.count { it is Message.Tool.Result }
            when {
                tools.isEmpty() -> listOf(Message.Assistant("summary of ${prompt.messages.count { it is Message.Tool.Result }} results"))
                prompt.messages.any { it.content.startsWith("summary") } -> listOf(Message.Assistant("done"))
                else -> listOf(call("c$rounds", "x", 150_000))
            }
        }
        assertEquals("done", run(LocalAgentStrategies.ReAct.compressing("big", HistoryCompressionStrategy.WholeHistory), executor, "task"))

        // Three 150k results make the history too big: before the fourth result is sent, the model
        // summarizes them, and the next request holds the task, that summary and the pending round.
        val summaryRequest = executor.prompts[4]
        assertTrue(summaryRequest.messages.last().content.startsWith("Summarize"))
        val after = executor.prompts[5].messages
        assertEquals(
            listOf("You help.", "task", "summary of 3 results", """{"text":"x","times":150000}""", "x".repeat(150_000)),
            after.map { it.content },
        )
    }

    @Test
    fun `iteration limit stops a loop that never ends`() {
        val executor = ScriptedExecutor { prompt, _ -> listOf(call("${prompt.messages.size}", "z", 1)) }
        val events = mutableListOf<String>()
        assertThrows<AgentMaxIterationsException> {
            run(LocalAgentStrategies.ReAct.standard("endless"), executor, "loop", maxIterations = 7, events = events)
        }
        assertEquals("error endless AgentMaxIterationsException", events.last())
    }
}
