/*
 * Builds a project-context agent for the first workspace folder and sends it the user's query,
 * with that folder's URI on a leading line. The run is wrapped in executeAndHandle so that agent
 * events reach handle. Here the id is a string literal rather than an AgentProvider constant.
 */
package ai.grazie.code.lsp.server.features.agents

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.code.lsp.server.features.agents.execution.AgentInteractiveExecutionData
import ai.grazie.code.lsp.server.features.agents.execution.SessionDiffContext
import ai.grazie.code.lsp.server.services.CodeEngineWorkspaceService
import ai.koog.prompt.executor.model.PromptExecutor

class ProjectContextAgent(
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
        val workspaceFolders = CodeEngineWorkspaceService.workspaceFoldersAsSetFiles

        executeAndHandle("agent-project-context", handle) { handler ->
            val agent = agentProvider.projectContext(
                workspaceFolders.first(),
                handler,
                api,
                executor
            )

            // Prefix the query with the workspace root.
            // A bare "/context" query asks for the project summary.
            val augmented = buildString {
                appendLine("Workspace root: ${workspaceFolders.first().toUri()}")
                // Only an exact match is replaced. A query such as "/context " with a trailing
                // space, or "/context" followed by more text, is sent on as typed.
                if (query == "/context") {
                    append("Provide the project summary")
                } else {
                    append(query)
                }
            }

            // The agent sees two lines: first the root URI line, then either the summary request
            // or the query unchanged.
            agent.execute(augmented)
        }
    }
}
