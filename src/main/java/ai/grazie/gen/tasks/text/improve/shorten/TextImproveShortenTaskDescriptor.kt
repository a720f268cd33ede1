/*
 * Turns shorten-task parameters into call data: the parameters are serialized to JSON, required to
 * be a JSON object, and paired with the fixed task name.
 */
package ai.grazie.gen.tasks.text.improve.shorten

import ai.grazie.model.task.TaskCallData
import ai.grazie.model.task.id.TaskName
import ai.grazie.model.task.id.TaskNameDescriptor
import ai.grazie.utils.data.asDataHolder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

public object TextImproveShortenTaskDescriptor : TaskNameDescriptor {
  public override val name: TaskName = TaskName("text-improve-shorten")

  public fun createCallData(parameters: TextImproveShortenTaskParams): TaskCallData {
    // If the serializer yields a non-object element such as a primitive or array, error throws
    // IllegalStateException.
    val json = Json.encodeToJsonElement(TextImproveShortenTaskParams.serializer(), parameters) as? JsonObject ?:
        error("Serialized `TextImproveShortenTaskParams` is not a JsonObject")
    return TaskCallData(name, json.asDataHolder())
  }
}
