package ai.grazie.gen.tasks.text.webSearch

import ai.grazie.model.task.exec.TaskCall
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * A descriptor object for the task named "web-search"; its answer is a JSON-encoded
 * [ai.grazie.model.task.library.webSearch.WebSearchTaskResult].
 */
public object WebSearchTaskDescriptor {
    private val taskName = "web-search"
    fun getTaskName(): String = taskName

    public fun createCallData(parameters: WebSearchTaskParams): TaskCall {
        val jsonElement = Json.Default.encodeToJsonElement(WebSearchTaskParams.serializer(), parameters)
        check(jsonElement is JsonObject) { "Serialized `WebSearchTaskParams` is not a JsonObject" }
        return TaskCall(getTaskName(), jsonElement)
    }
}
