/*
 * Builds TaskCallData for the "data-explain-dataframe" task. It encodes
 * DataExplainDataframeTaskParams with the default Json instance, insists on a JSON object, and
 * wraps it with asDataHolder under the descriptor name.
 */
package ai.grazie.gen.tasks.data.explainDataframe

import ai.grazie.model.task.TaskCallData
import ai.grazie.model.task.id.TaskName
import ai.grazie.model.task.id.TaskNameDescriptor
import ai.grazie.utils.data.asDataHolder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

public object DataExplainDataframeTaskDescriptor : TaskNameDescriptor {

    override val name: TaskName = TaskName("data-explain-dataframe")

    public fun createCallData(parameters: DataExplainDataframeTaskParams): TaskCallData {
        val jsonElement: JsonElement = Json.encodeToJsonElement(DataExplainDataframeTaskParams.serializer(), parameters)
        // The encoded parameters must be a JSON object; otherwise check throws
        // IllegalStateException before any TaskCallData is built.
        check(jsonElement is JsonObject) { "Serialized `DataExplainDataframeTaskParams` is not a JsonObject" }
        return TaskCallData(
            name,
            jsonElement.asDataHolder()
        )
    }
}
