/*
 * Immutable record of one agent run with its arguments, optional result and nested child
 * executions.
 */
package ai.grazie.code.lsp.server.features.agents.execution

import ai.koog.agents.core.tools.Tool
import ai.koog.agents.core.tools.ToolResult

import java.util.UUID

data class AgentInteractiveExecutionData(
    override val uuid: UUID,
    override val name: String,
    override val description: String?,
    override val args: Tool.Args,
    override val result: Result<ToolResult>? = null,
    val children: List<InteractiveExecutionData> = emptyList()
) : InteractiveExecutionData {
    // Waiting on its own result once every child has finished
    val isThinking = children.all { it.isFinished() } && !isFinished()

    /**
     * Finishing returns a copy, and that copy recomputes isThinking, because isThinking is set at
     * construction rather than by a getter.
     */
    override fun finish(result: Result<ToolResult>): AgentInteractiveExecutionData = copy(result = result)
}
