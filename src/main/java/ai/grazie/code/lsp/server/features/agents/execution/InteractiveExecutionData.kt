/*
 * Describes one interactive tool call and its outcome; a null result means the call has not
 * finished yet.
 */
package ai.grazie.code.lsp.server.features.agents.execution

import ai.koog.agents.core.tools.Tool
import ai.koog.agents.core.tools.ToolResult
import java.util.UUID

sealed interface InteractiveExecutionData {
    val uuid: UUID
    val name: String
    val description: String?
    val args: Tool.Args
    val result: Result<ToolResult>?

    fun isFinished(): Boolean = result != null

    /**
     * Callers replace the item with the returned one.
     */
    fun finish(result: Result<ToolResult>): InteractiveExecutionData
}
