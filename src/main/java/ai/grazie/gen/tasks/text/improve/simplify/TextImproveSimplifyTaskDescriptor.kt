/*
 * Builds call data for the simplify task by serializing its parameters to a JSON object and
 * attaching the constant name text-improve-simplify.
 */
package ai.grazie.gen.tasks.text.improve.simplify

import ai.grazie.model.task.TaskCallData
import ai.grazie.model.task.id.TaskName
import ai.grazie.model.task.id.TaskNameDescriptor
import ai.grazie.utils.data.asDataHolder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

public object TextImproveSimplifyTaskDescriptor : TaskNameDescriptor {
  public override val name: TaskName = TaskName("text-improve-simplify")

  public fun createCallData(parameters: TextImproveSimplifyTaskParams): TaskCallData {
    // The as? cast followed by error turns an unexpected JSON shape into an IllegalStateException
    // rather than a ClassCastException.
    val json = Json.encodeToJsonElement(TextImproveSimplifyTaskParams.serializer(), parameters) as? JsonObject ?:
        error("Serialized `TextImproveSimplifyTaskParams` is not a JsonObject")
    return TaskCallData(name, json.asDataHolder())
  }
}
