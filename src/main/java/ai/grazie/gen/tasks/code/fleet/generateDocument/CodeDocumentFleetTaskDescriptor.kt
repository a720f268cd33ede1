/*
 * Builds the call data for the "code-document-fleet" task. It serializes
 * CodeDocumentFleetTaskParams to a JsonElement with the default Json configuration and wraps that
 * object, together with the name, in TaskCallData.
 */
package ai.grazie.gen.tasks.code.fleet.generateDocument

import ai.grazie.model.task.TaskCallData
import ai.grazie.model.task.id.TaskName
import ai.grazie.model.task.id.TaskNameDescriptor
import ai.grazie.utils.data.asDataHolder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

public object CodeDocumentFleetTaskDescriptor : TaskNameDescriptor {

    override val name: TaskName = TaskName("code-document-fleet")

    public fun createCallData(parameters: CodeDocumentFleetTaskParams): TaskCallData {
        val jsonElement: JsonElement = Json.encodeToJsonElement(CodeDocumentFleetTaskParams.serializer(), parameters)
        // The smart cast after check is what lets asDataHolder be called on a JsonObject; any
        // other element type ends the call with IllegalStateException.
        check(jsonElement is JsonObject) { "Serialized `CodeDocumentFleetTaskParams` is not a JsonObject" }
        return TaskCallData(
            name,
            jsonElement.asDataHolder()
        )
    }
}
