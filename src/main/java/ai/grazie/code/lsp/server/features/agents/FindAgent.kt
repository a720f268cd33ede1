/*
 * Builds a find agent for the first workspace folder and runs the query against that same folder,
 * inside executeAndHandle under FIND_AGENT_ID so that events go to handle. It does not pass the
 * API gateway client to its provider.
 */
package ai.grazie.code.lsp.server.features.agents

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.code.lsp.server.features.agents.execution.AgentInteractiveExecutionData
import ai.grazie.code.lsp.server.features.agents.execution.SessionDiffContext
import ai.grazie.code.lsp.server.services.CodeEngineWorkspaceService
import ai.koog.prompt.executor.model.PromptExecutor

class FindAgent(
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

        executeAndHandle(AgentProvider.FIND_AGENT_ID, handle) { handler ->
            val agent = agentProvider.find(
                workspaceFolders.first(),
                handler,
                executor
            )

            // This root comes from the same captured set as the one given to the provider, so both
            // calls use one workspace root.
            agent.execute(query, workspaceFolders.first())
        }
    }
}
