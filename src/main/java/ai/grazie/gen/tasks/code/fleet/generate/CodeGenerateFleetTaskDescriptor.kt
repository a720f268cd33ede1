/*
 * Builds the call data for the "code-generate-fleet" task. It encodes CodeGenerateFleetTaskParams
 * with the default kotlinx Json instance, then pairs that JSON object with this descriptor's name.
 */
package ai.grazie.gen.tasks.code.fleet.generate

import ai.grazie.model.task.TaskCallData
import ai.grazie.model.task.id.TaskName
import ai.grazie.model.task.id.TaskNameDescriptor
import ai.grazie.utils.data.asDataHolder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

public object CodeGenerateFleetTaskDescriptor : TaskNameDescriptor {

    override val name: TaskName = TaskName("code-generate-fleet")

    public fun createCallData(parameters: CodeGenerateFleetTaskParams): TaskCallData {
        val jsonElement: JsonElement = Json.encodeToJsonElement(CodeGenerateFleetTaskParams.serializer(), parameters)
        // check throws IllegalStateException when the encoding is not a JSON object, because only
        // an object is passed to asDataHolder.
        check(jsonElement is JsonObject) { "Serialized `CodeGenerateFleetTaskParams` is not a JsonObject" }
        return TaskCallData(
            name,
            jsonElement.asDataHolder()
        )
    }
}
