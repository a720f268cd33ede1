/*
 * Turns TextTranslateTaskParams into TaskCallData for the text-translate task: the parameters are
 * encoded as a JSON object and attached to this descriptor's name.
 */
package ai.grazie.gen.tasks.text.translate

import ai.grazie.model.task.TaskCallData
import ai.grazie.model.task.id.TaskName
import ai.grazie.model.task.id.TaskNameDescriptor
import ai.grazie.utils.data.asDataHolder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

object TextTranslateTaskDescriptor : TaskNameDescriptor {
    override val name: TaskName = TaskName("text-translate")

    fun createCallData(parameters: TextTranslateTaskParams): TaskCallData {
        val element = Json.encodeToJsonElement(parameters)
        // check throws IllegalStateException if encoding yields anything but a JsonObject, so the
        // payload passed on is always an object of named fields.
        check(element is JsonObject) { "Serialized `TextTranslateTaskParams` is not a JsonObject" }
        return TaskCallData(name, element.asDataHolder())
    }
}
