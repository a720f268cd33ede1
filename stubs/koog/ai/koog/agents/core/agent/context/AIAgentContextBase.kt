// Stand-in for the agent framework's run context: what a node sees while the agent runs (the LLM
// with its prompt, the tool environment) and the iteration count that bounds the run.
// Written from the callers in this tree.
package ai.koog.agents.core.agent.context

import ai.koog.agents.core.agent.session.AIAgentLLMReadSession
import ai.koog.agents.core.agent.session.AIAgentLLMWriteSession
import ai.koog.agents.core.environment.AIAgentEnvironment
import ai.koog.agents.core.tools.ToolDescriptor
import ai.koog.prompt.dsl.Prompt
import ai.koog.prompt.executor.model.PromptExecutor
import ai.koog.prompt.llm.LLModel

class AIAgentContextBase(
    val environment: AIAgentEnvironment,
    val llm: AIAgentLLMContext,
    val maxIterations: Int,
) {
    private var iterations = 0

    /** Each node run is one iteration; the run stops once there are more than [maxIterations]. */
    fun countIteration(node: String) {
        if (++iterations > maxIterations) error("Agent reached its limit of $maxIterations iterations in node $node")
    }
}

/** The conversation so far, the model and tools it is asked with, and the executor that asks it. */
class AIAgentLLMContext(
    var prompt: Prompt,
    val model: LLModel,
    val tools: List<ToolDescriptor>,
    val executor: PromptExecutor,
) {
    suspend fun <T> readSession(block: suspend AIAgentLLMReadSession.() -> T): T =
        AIAgentLLMReadSession(prompt, model, tools).block()

    /** Changes the session makes to its prompt become the context's prompt, even when it fails. */
    suspend fun <T> writeSession(block: suspend AIAgentLLMWriteSession.() -> T): T {
        val session = AIAgentLLMWriteSession(prompt, model, tools, executor)
        try {
            return session.block()
        } finally {
            prompt = session.prompt
        }
    }
}
