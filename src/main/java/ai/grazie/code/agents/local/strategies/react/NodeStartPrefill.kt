/*
 * Reads tool messages in a read session, then in a separate write session adds them to the prompt
 * after the input.
 */
package ai.grazie.code.agents.local.strategies.react

import ai.koog.agents.core.agent.context.AIAgentContextBase

internal class NodeStartPrefill(private val config: ReActStrategy.Config) :
    suspend AIAgentContextBase.(String) -> String {

    override suspend fun invoke(context: AIAgentContextBase, input: String): String {
        val tools = context.llm.readSession { readTools(config, context, input) }
        context.llm.writeSession(NodeStartPrefillWriter(input, tools))
        // Input passes through unchanged.
        return input
    }
}
