/*
 * Rebuilds an agent execution tree bottom-up, transforming each child before its parent.
 */
package ai.grazie.code.lsp.server.features.agents.execution

fun AgentInteractiveExecutionData.updateRecursively(update: (InteractiveExecutionData) -> InteractiveExecutionData): AgentInteractiveExecutionData {
    val newChildren = children.map {
        when (it) {
            is AgentInteractiveExecutionData -> it.updateRecursively(update)
            else -> update(it)
        }
    }

    val newData = copy(children = newChildren)
    // The update must keep agent nodes as agent data, or this cast throws.
    return update(newData) as AgentInteractiveExecutionData
}
