package ai.grazie.gen.tasks.text.webSearch

import ai.grazie.model.task.exec.TaskCall
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

/**
 * A descriptor object for the task named "web-search"; its answer is a JSON-encoded
 * [ai.grazie.model.task.library.webSearch.WebSearchTaskResult].
 */
public object WebSearchTaskDescriptor {
    /**
     * The parameters must encode to a JSON object; otherwise `jsonObject` throws
     * IllegalArgumentException before any call is built.
     */
    public fun createCallData(parameters: WebSearchTaskParams): TaskCall =
        TaskCall("web-search", Json.Default.encodeToJsonElement(WebSearchTaskParams.serializer(), parameters).jsonObject)
}
