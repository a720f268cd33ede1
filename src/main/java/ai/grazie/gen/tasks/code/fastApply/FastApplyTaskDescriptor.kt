package ai.grazie.gen.tasks.code.fastApply

import ai.grazie.model.task.api.TaskCall
import ai.grazie.model.task.api.TaskCallDescriptor
import ai.grazie.model.task.mpp.TaskJsExport
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * A descriptor object for a specific task named "fast-apply".
 */
@TaskJsExport
public object FastApplyTaskDescriptor: TaskCallDescriptor {
    private val taskName = "fast-apply"
    override fun getTaskName(): String = taskName

    public fun createCallData(parameters: FastApplyTaskParams): TaskCall {
        val jsonElement = Json.Default.encodeToJsonElement(FastApplyTaskParams.serializer(), parameters)
        // Fails with IllegalStateException if the parameters do not encode to a JSON object,
        // before the cast below.
        check(jsonElement is JsonObject) { "Serialized `FastApplyTaskParams` is not a JsonObject" }
        // A JsonObject already is a map of JSON values, so this cast only changes the static type.
        return TaskCall(getTaskName(), @Suppress("UNCHECKED_CAST") (jsonElement as JsonObject) as Map<String, JsonElement>)
    }
}
