package ai.grazie.gen.chatTasks.resharperChatTask

import ai.grazie.model.task.TaskCallData
import ai.grazie.model.task.id.TaskName
import ai.grazie.model.task.id.TaskNameDescriptor
import ai.grazie.utils.data.asDataHolder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

public object ResharperChatTaskTaskDescriptor : TaskNameDescriptor {

    override val name: TaskName = TaskName("resharper-chat-task")

    public fun createCallData(parameters: ResharperChatTaskTaskParams): TaskCallData {
        val serializedParameters = Json.encodeToJsonElement(ResharperChatTaskTaskParams.serializer(), parameters)

        // Only a JSON object is accepted as the payload; any other encoded element fails here with
        // IllegalStateException.
        check(serializedParameters is JsonObject) {
            "Serialized `ResharperChatTaskTaskParams` is not a JsonObject"
        }

        return TaskCallData(name, serializedParameters.asDataHolder())
    }

}
