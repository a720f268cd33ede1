/*
 * Runs the explore agent from AgentProvider on the first workspace folder, inside executeAndHandle
 * under EXPLORE_AGENT_ID so that its events reach the handle callback. The query, the client
 * interaction context and the diff context fit the Agent signature but are not used here.
 */
package ai.grazie.code.lsp.server.features.agents

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.code.lsp.server.features.agents.execution.AgentInteractiveExecutionData
import ai.grazie.code.lsp.server.features.agents.execution.SessionDiffContext
import ai.grazie.code.lsp.server.services.CodeEngineWorkspaceService
import ai.koog.prompt.executor.model.PromptExecutor

class ExploreAgent(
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
        // The folder set is read once, when execute is called and before the block runs. The
        // first() call inside the block throws if no workspace folder is open.
        val workspaceFolders = CodeEngineWorkspaceService.workspaceFoldersAsSetFiles

        executeAndHandle(AgentProvider.EXPLORE_AGENT_ID, handle) { eventHandler ->
            val path = workspaceFolders.first()
            val agent = agentProvider.explore(
                path,
                eventHandler,
                api,
                executor
            )

            // The explore agent takes no query; it works on the workspace root alone.
            agent.execute()
        }
    }
}
