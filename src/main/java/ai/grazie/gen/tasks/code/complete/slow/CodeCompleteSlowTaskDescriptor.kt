/*
 * Builds the call data for the "code-complete-slow" task by encoding CodeCompleteSlowTaskParams
 * with the default Json instance and attaching the encoded object to the fixed task name.
 */
package ai.grazie.gen.tasks.code.complete.slow

import ai.grazie.model.task.TaskCallData
import ai.grazie.model.task.id.TaskName
import ai.grazie.model.task.id.TaskNameDescriptor
import ai.grazie.utils.data.asDataHolder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

public object CodeCompleteSlowTaskDescriptor : TaskNameDescriptor {

    override val name: TaskName = TaskName("code-complete-slow")

    public fun createCallData(parameters: CodeCompleteSlowTaskParams): TaskCallData {
        val serializedParameters = Json.encodeToJsonElement(CodeCompleteSlowTaskParams.serializer(), parameters)

        // A non-object element, such as a primitive or array, stops the call with
        // IllegalStateException before any call data is built.
        check(serializedParameters is JsonObject) {
            "Serialized `CodeCompleteSlowTaskParams` is not a JsonObject"
        }

        return TaskCallData(name, serializedParameters.asDataHolder())
    }

}
