/*
 * Records one tool call in an interactive run, holding its id, name, optional description and
 * arguments, with a result only once finished.
 */
package ai.grazie.code.lsp.server.features.agents.execution

import ai.koog.agents.core.tools.Tool
import ai.koog.agents.core.tools.ToolResult
import java.util.UUID

data class ToolInteractiveExecutionData(
    override val uuid: UUID,
    override val name: String,
    override val description: String?,
    override val args: Tool.Args,
    override val result: Result<ToolResult>? = null,
    val isThinkingTool: Boolean = false
) : InteractiveExecutionData {
    /**
     * Returns a copy that holds the result, leaving this instance unchanged, so callers must keep
     * the returned value.
     */
    override fun finish(
        result: Result<ToolResult>
    ): ToolInteractiveExecutionData = this.copy(result = result)
}
