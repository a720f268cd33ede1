/*
 * Packages CodeGenerateTaskParams as TaskCallData for the "code-generate" task by encoding them to
 * JSON with the default Json instance and wrapping the resulting object with asDataHolder.
 */
package ai.grazie.gen.tasks.code.generate

import ai.grazie.model.task.TaskCallData
import ai.grazie.model.task.id.TaskName
import ai.grazie.model.task.id.TaskNameDescriptor
import ai.grazie.utils.data.asDataHolder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

public object CodeGenerateTaskDescriptor : TaskNameDescriptor {

    /**
     * The same name value is both this descriptor's identity and the first argument of every
     * TaskCallData it builds.
     */
    override val name: TaskName = TaskName("code-generate")

    public fun createCallData(parameters: CodeGenerateTaskParams): TaskCallData {
        val jsonElement: JsonElement = Json.encodeToJsonElement(CodeGenerateTaskParams.serializer(), parameters)
        check(jsonElement is JsonObject) { "Serialized `CodeGenerateTaskParams` is not a JsonObject" }
        return TaskCallData(
            name,
            jsonElement.asDataHolder()
        )
    }
}
