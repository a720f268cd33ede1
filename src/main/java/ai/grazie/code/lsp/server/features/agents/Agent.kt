package ai.grazie.code.lsp.server.features.agents

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.code.lsp.server.features.agents.execution.AgentInteractiveExecutionData
import ai.grazie.code.lsp.server.features.agents.execution.InteractiveEventHandler
import ai.grazie.code.lsp.server.features.agents.execution.InteractiveToolDescription
import ai.grazie.code.lsp.server.features.agents.execution.SessionDiffContext
import ai.koog.agents.core.tools.Tool
import ai.koog.agents.features.eventHandler.feature.EventHandlerConfig
import ai.koog.prompt.executor.model.PromptExecutor
import java.util.UUID
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch

/**
 * Interface to abstractly run any complex operation with agents that requires interactive handling of execution steps.
 */
internal interface Agent {
    /**
     * Executes user's request through the agent.
     *
     * @param query Query for the agent to process.
     * @param api Client to handle communications with model gateway.
     * @param clientInteractionContext Context for interactive agent steps inside client.
     * @param executor Executor used to run prompts against the models.
     * @param diffContext Optional context for computing session diffs.
     * @param handle Handler for interactive execution data updates.
     */
    suspend fun execute(
        query: String,
        api: SuspendableAPIGatewayClient,
        clientInteractionContext: ClientInteractionContext,
        executor: PromptExecutor,
        diffContext: SessionDiffContext?,
        handle: (AgentInteractiveExecutionData) -> Unit,
    )

    /**
     * Runs the agent with an interactive event handler configuration and passes every
     * execution state update to [handleExecutionData] until the execution is finished.
     */
    suspend fun executeAndHandle(
        agentName: String,
        handleExecutionData: (AgentInteractiveExecutionData) -> Unit,
        executeAgent: suspend (EventHandlerConfig.() -> Unit) -> Unit,
    ) {
        // A fresh random id per call keeps separate runs of the same agent apart. The tool name is
        // null when the agent has no interactive tool description.
        val execution = AgentInteractiveExecutionData(
            uuid = UUID.randomUUID(),
            name = agentName,
            description = InteractiveToolDescription.all[agentName]?.name,
            args = Tool.EmptyArgs
        )
        // StateFlow conflates, so fast intermediate updates may be skipped, and it only re-emits a
        // value that differs from the current one.
        val flow = MutableStateFlow(execution)
        val eventHandler = InteractiveEventHandler.create(flow)

        // coroutineScope returns only after the launched agent run completes, even when collection
        // has already stopped. An exception in the run cancels the collector and propagates to the
        // caller.
        coroutineScope {
            launch {
                executeAgent(eventHandler)
            }

            val isAgentDone = MutableStateFlow(false)

            // Each update to either flow emits the latest pair, so every state the agent reports
            // is handed on until the flag flips. Once the flag is set, the next pair ends
            // collection through takeWhile.
            combine(flow, isAgentDone) { execution, isDone -> Pair(execution, isDone) }
                .takeWhile { (_, isDone) -> !isDone }
                .collect { pair ->
                    val execution = pair.first
                    handleExecutionData(execution)
                    // The finished state itself is still handled before the flag is set, so the
                    // caller always sees the final update.
                    if (execution.isFinished()) {
                        isAgentDone.value = true
                    }
                }
        }
    }
}
