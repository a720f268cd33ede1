/*
 * Converts CodeDocumentTaskParams into TaskCallData named "code-document". The parameters go
 * through the default kotlinx Json encoder, must come out as a JSON object, and are then wrapped
 * by asDataHolder.
 */
package ai.grazie.gen.tasks.code.generateDocument

import ai.grazie.model.task.TaskCallData
import ai.grazie.model.task.id.TaskName
import ai.grazie.model.task.id.TaskNameDescriptor
import ai.grazie.utils.data.asDataHolder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

public object CodeDocumentTaskDescriptor : TaskNameDescriptor {

    override val name: TaskName = TaskName("code-document")

    public fun createCallData(parameters: CodeDocumentTaskParams): TaskCallData {
        val jsonElement: JsonElement = Json.encodeToJsonElement(CodeDocumentTaskParams.serializer(), parameters)
        // Fails fast with IllegalStateException if serialization produced an array, primitive or
        // null instead of an object.
        check(jsonElement is JsonObject) { "Serialized `CodeDocumentTaskParams` is not a JsonObject" }
        return TaskCallData(
            name,
            jsonElement.asDataHolder()
        )
    }
}
