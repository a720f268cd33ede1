package ai.grazie.code.agents.micro.base

import ai.grazie.code.agents.local.strategies.LocalAgentStrategies
import ai.grazie.code.agents.local.strategies.react.ReActStrategy
import ai.koog.agents.core.agent.AIAgent
import ai.koog.agents.core.tools.ToolRegistry
import ai.koog.agents.features.eventHandler.feature.EventHandlerConfig
import ai.koog.prompt.dsl.Prompt
import ai.koog.prompt.executor.model.PromptExecutor
import ai.koog.prompt.llm.LLModel
import ai.koog.prompt.text.TextContentBuilder
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.CancellationException

/**
 * A small agent that answers one request by running the ReAct strategy under the name [id]: its
 * [prompt] and [model], the [tools] it may call, at most [maxAgentIterations] steps. Events go to
 * [handler], requests to [executor].
 */
abstract class MicroReactAgent(
    val id: String,
    protected val handler: EventHandlerConfig.() -> Unit,
    protected val executor: PromptExecutor,
) {
    abstract val tools: ToolRegistry
    abstract val model: LLModel
    abstract val prompt: Prompt
    /**
     * The default has neither prefill nor history compression.
     */
    open val react: ReActStrategy.Config = ReActStrategy.Config()
    /**
     * Passed to AIAgent as the cap on its iterations.
     */
    open val maxAgentIterations: Int = 50

    /**
     * Runs the agent on the user message [input] writes; null when the run fails (the handler
     * has been told why).
     */
    suspend fun execute(input: (TextContentBuilder) -> Unit): String? {
        // Built before the try, so an exception thrown by input reaches the caller instead of
        // becoming null.
        val message = TextContentBuilder().also(input).build()
        // A new agent is made per call, and tools, model and prompt are read again each time.
        val agent = AIAgent(
            executor,
            LocalAgentStrategies.ReAct.standard(id, react),
            prompt,
            model,
            tools,
            maxAgentIterations,
            handler,
        )
        return try {
            agent.run(message)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.warn(e) { "Agent $id failed" }
            null
        }
    }

    private companion object {
        val logger = KotlinLogging.logger {}
    }
}
