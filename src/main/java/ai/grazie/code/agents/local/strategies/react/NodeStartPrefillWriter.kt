/*
 * Appends the stage input as a user message to the session prompt, then each given message in list
 * order.
 */
package ai.grazie.code.agents.local.strategies.react

import ai.koog.agents.core.agent.session.AIAgentLLMWriteSession
import ai.koog.prompt.message.Message

internal class NodeStartPrefillWriter(
    private val stageInput: String,
    private val tools: List<Message>,
) : suspend AIAgentLLMWriteSession.() -> Unit {
    override suspend fun invoke(session: AIAgentLLMWriteSession) {
        session.updatePrompt {
            user(stageInput)
            // An empty tools list adds only the user message.
            for (msg in tools) {
                message(msg)
            }
        }
    }
}
