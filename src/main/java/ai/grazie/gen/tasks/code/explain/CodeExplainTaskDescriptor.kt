/*
 * Builds the call data for "code-explain" by encoding CodeExplainTaskParams with the default Json
 * instance and joining the result to the fixed task name.
 */
package ai.grazie.gen.tasks.code.explain

import ai.grazie.model.task.TaskCallData
import ai.grazie.model.task.id.TaskName
import ai.grazie.model.task.id.TaskNameDescriptor
import ai.grazie.utils.data.asDataHolder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

public object CodeExplainTaskDescriptor : TaskNameDescriptor {

    override val name: TaskName = TaskName("code-explain")

    public fun createCallData(parameters: CodeExplainTaskParams): TaskCallData {
        val serializedParameters = Json.encodeToJsonElement(CodeExplainTaskParams.serializer(), parameters)

        // Only an object may be wrapped; a non-object encoding throws IllegalStateException
        // instead of returning call data.
        check(serializedParameters is JsonObject) {
            "Serialized `CodeExplainTaskParams` is not a JsonObject"
        }

        return TaskCallData(name, serializedParameters.asDataHolder())
    }

}
