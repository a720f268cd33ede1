/*
 * Builds TaskCallData for the text-translate-v2 task, a task name separate from text-translate, by
 * encoding TextTranslateV2TaskParams with the default Json instance.
 */
package ai.grazie.gen.tasks.text.translate

import ai.grazie.model.task.TaskCallData
import ai.grazie.model.task.id.TaskName
import ai.grazie.model.task.id.TaskNameDescriptor
import ai.grazie.utils.data.asDataHolder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

object TextTranslateV2TaskDescriptor : TaskNameDescriptor {
    override val name: TaskName = TaskName("text-translate-v2")

    fun createCallData(parameters: TextTranslateV2TaskParams): TaskCallData {
        val element = Json.encodeToJsonElement(parameters)
        // An encoding other than a JsonObject throws IllegalStateException, so the caller gets no
        // call data in that case.
        check(element is JsonObject) { "Serialized `TextTranslateV2TaskParams` is not a JsonObject" }
        return TaskCallData(name, element.asDataHolder())
    }
}
