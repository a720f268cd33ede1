/*
 * Converts tool descriptors into the gateway's tool model, writing the parameters as a JSON Schema
 * style object.
 */
package ai.jetbrains.code.prompt.executor.clients.grazie.koog.converters

import ai.grazie.model.llm.chat.function.LLMFunctionParameters
import ai.grazie.model.llm.chat.tool.LLMTool
import ai.koog.agents.core.tools.ToolDescriptor
import ai.koog.agents.core.tools.ToolParameterType
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

private fun ToolParameterType.schema(): JsonObject = buildJsonObject {
    put("type", name)
    // List types nest their item type's schema under items, recursively for lists of lists.
    if (this@schema is ToolParameterType.List) put("items", itemsType.schema())
}

/** The tool with its parameters as a JSON object schema; a tool without parameters has none. */
fun ToolDescriptor.toLLMTool(): LLMTool {
    val all = requiredParameters + optionalParameters
    val parameters = if (all.isEmpty()) null else LLMFunctionParameters(buildJsonObject {
        put("type", "object")
        putJsonObject("properties") {
            // Each property is the type schema plus the parameter's description, and required and
            // optional parameters share the same properties object.
            for (p in all) put(p.name, JsonObject(p.type.schema() + ("description" to kotlinx.serialization.json.JsonPrimitive(p.description))))
        }
        // Only required names are listed here; the array is empty when every parameter is
        // optional.
        putJsonArray("required") { requiredParameters.forEach { add(it.name) } }
    })
    return LLMTool(name, description, parameters)
}
