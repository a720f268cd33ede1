package ai.grazie.gen.tasks.code.fastApply

import ai.grazie.model.task.api.TaskCall
import ai.grazie.model.task.api.TaskCallDescriptor
import ai.grazie.model.task.mpp.TaskJsExport
import kotlinx.serialization.json.Json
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
        // before the call is built.
        check(jsonElement is JsonObject) { "Serialized `FastApplyTaskParams` is not a JsonObject" }
        return TaskCall(getTaskName(), jsonElement)
    }
}
