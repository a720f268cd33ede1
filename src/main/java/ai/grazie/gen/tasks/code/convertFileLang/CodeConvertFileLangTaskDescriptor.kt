/*
 * Builds the call data for "code-convert-file-lang" by encoding CodeConvertFileLangTaskParams to a
 * JSON element and wrapping that element together with the fixed task name.
 */
package ai.grazie.gen.tasks.code.convertFileLang

import ai.grazie.model.task.TaskCallData
import ai.grazie.model.task.id.TaskName
import ai.grazie.model.task.id.TaskNameDescriptor
import ai.grazie.utils.data.asDataHolder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

public object CodeConvertFileLangTaskDescriptor : TaskNameDescriptor {

    override val name: TaskName = TaskName("code-convert-file-lang")

    public fun createCallData(parameters: CodeConvertFileLangTaskParams): TaskCallData {
        val serializedParameters = Json.encodeToJsonElement(CodeConvertFileLangTaskParams.serializer(), parameters)

        // The smart cast from this check lets the next line treat the element as a JsonObject;
        // other shapes throw IllegalStateException.
        check(serializedParameters is JsonObject) {
            "Serialized `CodeConvertFileLangTaskParams` is not a JsonObject"
        }

        return TaskCallData(name, serializedParameters.asDataHolder())
    }

}
