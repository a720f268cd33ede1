/*
 * Tool callback that discards the arguments and the result and always returns null.
 */
package ai.grazie.code.lsp.server.features.agents.execution

import ai.koog.agents.core.tools.Tool
import ai.koog.agents.core.tools.ToolResult

internal object NoOpToolCallback : Function2<Tool.Args, ToolResult, Nothing?> {
    override fun invoke(args: Tool.Args, result: ToolResult): Nothing? = null
}
