/*
 * Packs paraphrase parameters, including the selection, into call data under the name
 * text-paraphrase; serialization must produce a JSON object or the call throws.
 */
package ai.grazie.gen.tasks.text.paraphrase

import ai.grazie.model.task.TaskCallData
import ai.grazie.model.task.id.TaskName
import ai.grazie.model.task.id.TaskNameDescriptor
import ai.grazie.utils.data.asDataHolder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

public object TextParaphraseTaskDescriptor : TaskNameDescriptor {
  public override val name: TaskName = TaskName("text-paraphrase")

  public fun createCallData(parameters: TextParaphraseTaskParams): TaskCallData {
    val json = Json.encodeToJsonElement(TextParaphraseTaskParams.serializer(), parameters) as? JsonObject ?:
        error("Serialized `TextParaphraseTaskParams` is not a JsonObject")
    // The name sent is this object's own name property, so editing the TaskName string changes the
    // task name carried by every call built here.
    return TaskCallData(name, json.asDataHolder())
  }
}
