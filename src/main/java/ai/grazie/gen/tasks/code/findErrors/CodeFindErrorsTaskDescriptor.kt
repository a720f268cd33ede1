/*
 * Builds the call data for "code-find-errors" by encoding CodeFindErrorsTaskParams to a JSON
 * object and pairing it with the fixed task name.
 */
package ai.grazie.gen.tasks.code.findErrors

import ai.grazie.model.task.TaskCallData
import ai.grazie.model.task.id.TaskName
import ai.grazie.model.task.id.TaskNameDescriptor
import ai.grazie.utils.data.asDataHolder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

public object CodeFindErrorsTaskDescriptor : TaskNameDescriptor {

    override val name: TaskName = TaskName("code-find-errors")

    public fun createCallData(parameters: CodeFindErrorsTaskParams): TaskCallData {
        // Under the default Json settings, a language left at its null default is omitted from the
        // encoded object.
        val serializedParameters = Json.encodeToJsonElement(CodeFindErrorsTaskParams.serializer(), parameters)

        check(serializedParameters is JsonObject) {
            "Serialized `CodeFindErrorsTaskParams` is not a JsonObject"
        }

        return TaskCallData(name, serializedParameters.asDataHolder())
    }

}
