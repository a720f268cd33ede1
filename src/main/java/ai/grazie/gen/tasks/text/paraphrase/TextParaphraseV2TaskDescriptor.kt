/*
 * Encodes V2 paraphrase parameters to a JSON object and pairs them with the name
 * text-paraphrase-v2, which differs from the text-paraphrase name used by the other descriptor in
 * this package.
 */
package ai.grazie.gen.tasks.text.paraphrase

import ai.grazie.model.task.TaskCallData
import ai.grazie.model.task.id.TaskName
import ai.grazie.model.task.id.TaskNameDescriptor
import ai.grazie.utils.data.asDataHolder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

public object TextParaphraseV2TaskDescriptor : TaskNameDescriptor {
  public override val name: TaskName = TaskName("text-paraphrase-v2")

  public fun createCallData(parameters: TextParaphraseV2TaskParams): TaskCallData {
    // A non-object result throws IllegalStateException, and no call data is returned.
    val json = Json.encodeToJsonElement(TextParaphraseV2TaskParams.serializer(), parameters) as? JsonObject ?:
        error("Serialized `TextParaphraseV2TaskParams` is not a JsonObject")
    return TaskCallData(name, json.asDataHolder())
  }
}
