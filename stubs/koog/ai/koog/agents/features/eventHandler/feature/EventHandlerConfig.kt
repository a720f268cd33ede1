// Stand-in for the agent framework's event-handler feature: callbacks the agent calls around
// tool calls and at the end of a run. Written from the callers in this tree.
package ai.koog.agents.features.eventHandler.feature

import ai.koog.agents.core.tools.Tool
import ai.koog.agents.core.tools.ToolResult

class EventHandlerConfig {
    var onToolCall: (tool: Tool<*, *>, toolArgs: Tool.Args) -> Unit = { _, _ -> }
    var onToolCallResult: (tool: Tool<*, *>, toolArgs: Tool.Args, result: ToolResult?) -> Unit = { _, _, _ -> }
    var onToolCallFailure: (tool: Tool<*, *>, toolArgs: Tool.Args, throwable: Throwable) -> Unit = { _, _, _ -> }
    var onToolValidationError: (tool: Tool<*, *>, toolArgs: Tool.Args, error: String) -> Unit = { _, _, _ -> }
    var onAgentFinished: (strategyName: String, result: String?) -> Unit = { _, _ -> }
    var onAgentRunError: (strategyName: String, sessionUuid: String?, throwable: Throwable) -> Unit = { _, _, _ -> }
}
