// Stand-in for the agent framework's prompt executor: sends a prompt with the tools on offer to
// a model and returns its responses. Written from the callers in this tree.
package ai.koog.prompt.executor.model

import ai.koog.agents.core.tools.ToolDescriptor
import ai.koog.prompt.dsl.Prompt
import ai.koog.prompt.llm.LLModel
import ai.koog.prompt.message.Message

/**
 * The framework's executor also offers streaming; this stub declares only execute.
 */
interface PromptExecutor {
    suspend fun execute(prompt: Prompt, model: LLModel, tools: List<ToolDescriptor>): List<Message.Response>
}
