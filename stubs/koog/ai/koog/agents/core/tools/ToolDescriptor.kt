// Stand-in for the agent framework's tool descriptors: the name, description and parameter
// schema a model is shown for each tool. Written from the callers in this tree.
package ai.koog.agents.core.tools

data class ToolDescriptor(
    val name: String,
    val description: String,
    val requiredParameters: List<ToolParameterDescriptor> = emptyList(),
    val optionalParameters: List<ToolParameterDescriptor> = emptyList(),
)

data class ToolParameterDescriptor(
    val name: String,
    val description: String,
    val type: ToolParameterType,
)

/**
 * Only four types here; the framework has more, such as Float, Enum and Object.
 */
sealed class ToolParameterType(val name: kotlin.String) {
    data object String : ToolParameterType("string")
    data object Integer : ToolParameterType("integer")
    data object Boolean : ToolParameterType("boolean")
    data class List(val itemsType: ToolParameterType) : ToolParameterType("array")
}
