// Stand-in for the agent framework's agent: runs a strategy on an input with a prompt, a model,
// the tools of a registry and an iteration limit, reporting to the event-handler feature.
// Written from the callers in this tree.
package ai.koog.agents.core.agent

import ai.koog.agents.core.agent.context.AIAgentContextBase
import ai.koog.agents.core.agent.context.AIAgentLLMContext
import ai.koog.agents.core.agent.entity.AIAgentStrategy
import ai.koog.agents.core.environment.ToolRegistryEnvironment
import ai.koog.agents.core.tools.ToolRegistry
import ai.koog.agents.features.eventHandler.feature.EventHandlerConfig
import ai.koog.prompt.dsl.Prompt
import ai.koog.prompt.executor.model.PromptExecutor
import ai.koog.prompt.llm.LLModel

class AIAgent(
    private val promptExecutor: PromptExecutor,
    private val strategy: AIAgentStrategy,
    private val prompt: Prompt,
    private val model: LLModel,
    private val toolRegistry: ToolRegistry,
    private val maxIterations: Int,
    installEventHandler: EventHandlerConfig.() -> Unit,
) {
    private val events = EventHandlerConfig().apply(installEventHandler)

    /** Each run starts from [prompt]; the result is the text the strategy finishes with. */
    suspend fun run(input: String): String {
        val llm = AIAgentLLMContext(prompt, model, toolRegistry.tools.map { it.descriptor }, promptExecutor)
        val context = AIAgentContextBase(ToolRegistryEnvironment(toolRegistry, events), llm, maxIterations)
        val result = try {
            strategy.execute(context, input)
        } catch (e: Throwable) {
            events.onAgentRunError(strategy.name, null, e)
            throw e
        }
        events.onAgentFinished(strategy.name, result)
        return result
    }
}
