/*
 * Turns CodeRewriteTaskParams into TaskCallData for the "code-rewrite" task. It does this by
 * JSON-encoding the parameters with default settings and wrapping the resulting object alongside
 * the name.
 */
package ai.grazie.gen.tasks.code.rewrite

import ai.grazie.model.task.TaskCallData
import ai.grazie.model.task.id.TaskName
import ai.grazie.model.task.id.TaskNameDescriptor
import ai.grazie.utils.data.asDataHolder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

public object CodeRewriteTaskDescriptor : TaskNameDescriptor {

    override val name: TaskName = TaskName("code-rewrite")

    public fun createCallData(parameters: CodeRewriteTaskParams): TaskCallData {
        val jsonElement: JsonElement = Json.encodeToJsonElement(CodeRewriteTaskParams.serializer(), parameters)
        // Any non-object encoding stops here with IllegalStateException that names the params
        // type, so no malformed call data is returned.
        check(jsonElement is JsonObject) { "Serialized `CodeRewriteTaskParams` is not a JsonObject" }
        return TaskCallData(
            name,
            jsonElement.asDataHolder()
        )
    }
}
