/*
 * Runs the local agent strategies against a scripted executor that answers each request from the
 * messages it receives and records every prompt, so the tests can check both the final answer and
 * what each request carried. run builds an agent with a fixed system prompt, RepeatTool as its
 * only tool, and hooks that log calls, finishes and errors as strings. The tests cover ReAct tool
 * rounds, history compression, a single call and both prefill hooks.
 */
package ai.grazie.code.agents.local.strategies

import ai.grazie.code.agents.local.strategies.react.ReActStrategy
import ai.grazie.code.agents.micro.prefill.model.PrefillDSL
import ai.koog.agents.core.agent.AIAgent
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

        /**
         * For example, text a with times 2 gives aa, and times 0 gives an empty string.
         */
        override suspend fun execute(args: Args) = ToolResult.Text(args.text.repeat(args.times))
    }

    /** Answers each request with [script]; every prompt it is asked with is kept. */
    class ScriptedExecutor(val script: (Prompt, List<ToolDescriptor>) -> List<Message.Response>) : PromptExecutor {
        /**
         * Prompts are kept in request order, so index 0 is the first request the agent made.
         */
        val prompts = mutableListOf<Prompt>()
        override suspend fun execute(prompt: Prompt, model: LLModel, tools: List<ToolDescriptor>): List<Message.Response> {
            prompts.add(prompt)
            return script(prompt, tools)
        }
    }

    private val model = LLModel(LLMProvider.OpenAI, "test-model")

    /**
     * text is put into the JSON unescaped, so callers pass text without quotes or backslashes.
     */
    private fun call(id: String, text: String, times: Int) =
        Message.Tool.Call(id, "repeat", """{"text":"$text","times":$times}""")

    private fun run(strategy: AIAgentStrategy, executor: PromptExecutor, input: String, events: MutableList<String> = mutableListOf()) =
        runBlocking {
            // Every agent gets the same system message, You help., which the prefill tests see as
            // the first message content.
            AIAgent(executor, strategy, prompt("test") { system("You help.") }, model, ToolRegistry { tool(RepeatTool) }, 50) {
                onToolCall = { tool, args -> events.add("call ${tool.name} $args") }
                onAgentFinished = { name, result -> events.add("finished $name $result") }
                // Errors are logged by exception class name only.
                onAgentRunError = { name, _, e -> events.add("error $name ${e::class.simpleName}") }
            }.run(input)
        }

    @Test
    fun `ReAct agent answers after two rounds of tool calls whose results reach the next request`() {
        val executor = ScriptedExecutor { prompt, tools ->
            assertEquals(listOf("repeat"), tools.map { it.name })
            val results = prompt.messages.filterIsInstance<Message.Tool.Result>()
            when (results.size) {
                // The number of results already in the prompt picks the round: none asks for a
                // times 2, one asks for b times 3, and two ends the run with both results.
                0 -> listOf(call("1", "a", 2))
                1 -> listOf(call("2", "b", 3))
                else -> listOf(Message.Assistant("results: " + results.joinToString { it.content }))
            }
        }
        val events = mutableListOf<String>()
        val answer = run(LocalAgentStrategies.ReAct.standard("react"), executor, "repeat twice", events = events)

        assertEquals("results: aa, bbb", answer)
        assertEquals(3, executor.prompts.size)
        assertEquals(Message.User("repeat twice"), executor.prompts[0].messages.last())
        // Each later request ends with the result of the call made by the previous answer.
        assertEquals(Message.Tool.Result("1", "repeat", "aa"), executor.prompts[1].messages.last())
        assertEquals(Message.Tool.Result("2", "repeat", "bbb"), executor.prompts[2].messages.last())
        assertEquals("finished react results: aa, bbb", events.last())
        // There are two rounds, so there are two call events, and the finish event comes last.
        assertEquals(2, events.count { it.startsWith("call repeat") })
    }

    @Test
    fun `compressing strategy replaces a too big history with a summary`() {
        val executor = ScriptedExecutor { prompt, tools ->
            val rounds = prompt.messages.count { it is Message.Tool.Result }
            when {
                // A request without tools is taken to be the summary request; it reports how many
                // results it was asked to summarize.
                tools.isEmpty() -> listOf(Message.Assistant("summary of ${prompt.messages.count { it is Message.Tool.Result }} results"))
                // Once a summary is in the history, the model stops. Until then, each request asks
                // for another large result, with ids c0, c1 and so on taken from the round count.
                prompt.messages.any { it.content.startsWith("summary") } -> listOf(Message.Assistant("done"))
                else -> listOf(call("c$rounds", "x", 150_000))
            }
        }
        assertEquals("done", run(LocalAgentStrategies.ReAct.compressing("big", HistoryCompressionStrategy.WholeHistory), executor, "task"))

        // Three 150k results make the history too big: before the fourth result is sent, the model
        // summarizes them, and the next request holds the task, that summary and the pending round.
        val summaryRequest = executor.prompts[4]
        // The summary request ends with the strategy's own instruction, which starts with
        // Summarize.
        assertTrue(summaryRequest.messages.last().content.startsWith("Summarize"))
        val after = executor.prompts[5].messages
        assertEquals(
            listOf("You help.", "task", "summary of 3 results", """{"text":"x","times":150000}""", "x".repeat(150_000)),
            after.map { it.content },
        )
    }

    @Test
    fun `single call strategy returns the model's text`() {
        val executor = ScriptedExecutor { prompt, _ -> listOf(Message.Assistant("echo " + prompt.messages.last().content)) }
        // The model echoes the last message, which is the user input.
        assertEquals("echo hello", run(LocalAgentStrategies.Call.single("single"), executor, "hello"))
    }

    @Test
    fun `prefill runs a tool before the first LLM turn and its call and result reach the prompt`() {
        val config = ReActStrategy.Config(
            prefill = ReActStrategy.Config.Prefill(prefill = { environment, prompt, _ ->
                PrefillDSL(environment, prompt).apply { execute(RepeatTool, RepeatTool.Args("p", 2)) }.messages
            })
        )
        val executor = ScriptedExecutor { prompt, _ -> listOf(Message.Assistant(prompt.messages.joinToString("|") { it.content })) }

        val answer = run(LocalAgentStrategies.ReAct.standard("prefilled", config), executor, "go")

        // The scripted model answers at once, so the prefill adds messages without adding a
        // request.
        assertEquals(1, executor.prompts.size)
        val (call, result) = executor.prompts[0].messages.filterIsInstance<Message.Tool>()
        assertEquals("prefill-tool-repeat-1", call.id)
        assertEquals(Message.Tool.Result(call.id, "repeat", "pp"), result)
        // The prefilled call and result sit between the system prompt and the user input.
        assertEquals("""You help.|{"text":"p","times":2}|pp|go""", answer)
    }

    @Test
    fun `the prefill's onToolCall hook adds its messages after the results of a tool round`() {
        val config = ReActStrategy.Config(
            prefill = ReActStrategy.Config.Prefill(onToolCall = { environment, prompt, call, result ->
                PrefillDSL(environment, prompt).apply {
                    // Matches the repeat call and its result, then repeats that result, so aa
                    // becomes aaaa.
                    ifCall(RepeatTool, call, result) { _, repeated -> execute(RepeatTool, RepeatTool.Args(repeated.text, 2)) }
                }.messages
            })
        )
        val executor = ScriptedExecutor { prompt, _ ->
            if (prompt.messages.none { it is Message.Tool.Result }) listOf(call("1", "a", 2))
            else listOf(Message.Assistant(prompt.messages.joinToString("|") { it.content }))
        }

        val answer = run(LocalAgentStrategies.ReAct.standard("hooked", config), executor, "go")

        // The hook's pair follows the round it reacted to, and its own call adds no further pair.
        assertEquals("""You help.|go|{"text":"a","times":2}|aa|{"text":"aa","times":2}|aaaa""", answer)
    }
}
