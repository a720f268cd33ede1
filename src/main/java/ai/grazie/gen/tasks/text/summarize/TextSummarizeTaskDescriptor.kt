/*
 * Turns TextSummarizeTaskParams into TaskCallData for the text-summarize task by encoding them
 * with the default Json instance and pairing the result with this task name.
 */
package ai.grazie.gen.tasks.text.summarize

import ai.grazie.model.task.TaskCallData
import ai.grazie.model.task.id.TaskName
import ai.grazie.model.task.id.TaskNameDescriptor
import ai.grazie.utils.data.asDataHolder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

object TextSummarizeTaskDescriptor : TaskNameDescriptor {
    override val name: TaskName = TaskName("text-summarize")

    fun createCallData(parameters: TextSummarizeTaskParams): TaskCallData {
        val element = Json.encodeToJsonElement(parameters)
        // An encoding that is not an object fails here with IllegalStateException and never
        // reaches TaskCallData.
        check(element is JsonObject) { "Serialized `TextSummarizeTaskParams` is not a JsonObject" }
        return TaskCallData(name, element.asDataHolder())
    }
}
