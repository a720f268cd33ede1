// Stand-in for the agent framework's tool registry: the tools an agent may call, by name.
// Written from the callers in this tree.
package ai.koog.agents.core.tools

class ToolRegistry private constructor(val tools: List<Tool<*, *>>) {
    fun getToolOrNull(name: String): Tool<*, *>? = tools.firstOrNull { it.name == name }

    class Builder {
        private val tools = mutableListOf<Tool<*, *>>()

        fun tool(tool: Tool<*, *>) {
            tools.add(tool)
        }

        fun build(): ToolRegistry = ToolRegistry(tools.toList())
    }

    companion object {
        operator fun invoke(init: Builder.() -> Unit): ToolRegistry = Builder().apply(init).build()
    }
}
