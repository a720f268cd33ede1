/*
 * Builds the request for the text-split-actionable-items task: the parameters are encoded with the
 * default Json instance and wrapped, with this descriptor's task name, into TaskCallData.
 */
package ai.grazie.gen.tasks.text.splitActionableItems

import ai.grazie.model.task.TaskCallData
import ai.grazie.model.task.id.TaskName
import ai.grazie.model.task.id.TaskNameDescriptor
import ai.grazie.utils.data.asDataHolder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

object TextSplitActionableItemsTaskDescriptor : TaskNameDescriptor {
    override val name: TaskName = TaskName("text-split-actionable-items")

    fun createCallData(parameters: TextSplitActionableItemsTaskParams): TaskCallData {
        val element = Json.encodeToJsonElement(parameters)
        // The payload must be a JSON object; any other encoding makes check throw
        // IllegalStateException.
        check(element is JsonObject) { "Serialized `TextSplitActionableItemsTaskParams` is not a JsonObject" }
        return TaskCallData(name, element.asDataHolder())
    }
}
