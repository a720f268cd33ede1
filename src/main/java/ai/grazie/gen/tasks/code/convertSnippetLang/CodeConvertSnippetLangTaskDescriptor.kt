/*
 * Builds the call data for "code-convert-snippet-lang" from CodeConvertSnippetLangTaskParams by
 * encoding it to JSON and combining it with the fixed task name.
 */
package ai.grazie.gen.tasks.code.convertSnippetLang

import ai.grazie.model.task.TaskCallData
import ai.grazie.model.task.id.TaskName
import ai.grazie.model.task.id.TaskNameDescriptor
import ai.grazie.utils.data.asDataHolder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

public object CodeConvertSnippetLangTaskDescriptor : TaskNameDescriptor {

    /**
     * The caller never chooses the name; every call data this object builds carries this same
     * value.
     */
    override val name: TaskName = TaskName("code-convert-snippet-lang")

    public fun createCallData(parameters: CodeConvertSnippetLangTaskParams): TaskCallData {
        val serializedParameters = Json.encodeToJsonElement(CodeConvertSnippetLangTaskParams.serializer(), parameters)

        // Any element that is not a JSON object ends the call with IllegalStateException.
        check(serializedParameters is JsonObject) {
            "Serialized `CodeConvertSnippetLangTaskParams` is not a JsonObject"
        }

        return TaskCallData(name, serializedParameters.asDataHolder())
    }

}
