/*
 * Runs the search agent with the user's query under SEARCH_AGENT_ID and routes its events to
 * handle through executeAndHandle. It is the only agent here that reads no workspace folders, so
 * it works with none open. It does not use the client interaction context or the diff context.
 */
package ai.grazie.code.lsp.server.features.agents

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.code.lsp.server.features.agents.execution.AgentInteractiveExecutionData
import ai.grazie.code.lsp.server.features.agents.execution.SessionDiffContext
import ai.koog.prompt.executor.model.PromptExecutor

class SearchAgent(
    private val agentProvider: AgentProvider,
) : Agent {
    override suspend fun execute(
        query: String,
        api: SuspendableAPIGatewayClient,
        clientInteractionContext: ClientInteractionContext,
        executor: PromptExecutor,
        diffContext: SessionDiffContext?,
        handle: (AgentInteractiveExecutionData) -> Unit,
    ) {
        executeAndHandle(AgentProvider.SEARCH_AGENT_ID, handle) { handler ->
            val agent = agentProvider.search(handler, api, executor)

            agent.execute(query)
        }
    }
}
