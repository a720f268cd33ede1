/*
 * Creates TaskCallData for the "test-generation" task. TestGenerationTaskParams are encoded by the
 * default kotlinx Json instance, checked to be a JSON object, and wrapped with asDataHolder next
 * to the name.
 */
package ai.grazie.gen.tasks.code.testGeneration

import ai.grazie.model.task.TaskCallData
import ai.grazie.model.task.id.TaskName
import ai.grazie.model.task.id.TaskNameDescriptor
import ai.grazie.utils.data.asDataHolder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

public object TestGenerationTaskDescriptor : TaskNameDescriptor {

    override val name: TaskName = TaskName("test-generation")

    public fun createCallData(parameters: TestGenerationTaskParams): TaskCallData {
        val jsonElement: JsonElement = Json.encodeToJsonElement(TestGenerationTaskParams.serializer(), parameters)
        // check raises IllegalStateException carrying the lazily built message when the encoded
        // parameters are not a JsonObject.
        check(jsonElement is JsonObject) { "Serialized `TestGenerationTaskParams` is not a JsonObject" }
        return TaskCallData(
            name,
            jsonElement.asDataHolder()
        )
    }
}
