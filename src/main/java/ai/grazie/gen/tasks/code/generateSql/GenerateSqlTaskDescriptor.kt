/*
 * Produces TaskCallData for the "generate-sql" task. It encodes GenerateSqlTaskParams with the
 * default Json instance, requires a JSON object, and attaches it to the descriptor name through
 * asDataHolder.
 */
package ai.grazie.gen.tasks.code.generateSql

import ai.grazie.model.task.TaskCallData
import ai.grazie.model.task.id.TaskName
import ai.grazie.model.task.id.TaskNameDescriptor
import ai.grazie.utils.data.asDataHolder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

public object GenerateSqlTaskDescriptor : TaskNameDescriptor {

    override val name: TaskName = TaskName("generate-sql")

    public fun createCallData(parameters: GenerateSqlTaskParams): TaskCallData {
        val jsonElement: JsonElement = Json.encodeToJsonElement(GenerateSqlTaskParams.serializer(), parameters)
        // Without this check the value would stay a plain JsonElement, and the smart cast needed
        // by asDataHolder would not apply.
        check(jsonElement is JsonObject) { "Serialized `GenerateSqlTaskParams` is not a JsonObject" }
        return TaskCallData(
            name,
            jsonElement.asDataHolder()
        )
    }
}
