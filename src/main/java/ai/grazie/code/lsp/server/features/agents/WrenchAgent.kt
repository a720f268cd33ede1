/*
 * Builds a wrench agent for the first workspace folder and runs the user's query with it under
 * WRENCH_AGENT_ID, reporting events to handle. It is the only agent here that passes the client
 * interaction context and the diff context on to its provider.
 */
package ai.grazie.code.lsp.server.features.agents

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.code.lsp.server.features.agents.execution.AgentInteractiveExecutionData
import ai.grazie.code.lsp.server.features.agents.execution.SessionDiffContext
import ai.grazie.code.lsp.server.services.CodeEngineWorkspaceService
import ai.koog.prompt.executor.model.PromptExecutor

class WrenchAgent(
    private val agentProvider: AgentProvider
) : Agent {
    override suspend fun execute(
        query: String,
        api: SuspendableAPIGatewayClient,
        clientInteractionContext: ClientInteractionContext,
        executor: PromptExecutor,
        diffContext: SessionDiffContext?,
        handle: (AgentInteractiveExecutionData) -> Unit,
    ) {
        val workspaceFolders = CodeEngineWorkspaceService.workspaceFoldersAsSetFiles

        // This agent needs a non-null diffContext, because the !! below throws a
        // NullPointerException inside the block. An empty folder set also makes first() throw
        // there.
        executeAndHandle(AgentProvider.WRENCH_AGENT_ID, handle) { handler ->
            val agent = agentProvider.wrench(
                workspaceFolders.first(),
                true,
                handler,
                api,
                clientInteractionContext,
                executor,
                diffContext!!,
            )

            agent.execute(query)
        }
    }
}
