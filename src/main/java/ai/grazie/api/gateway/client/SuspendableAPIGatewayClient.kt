/*
 * Talks to an LLM gateway over the shared SuspendableHTTPClient. Task calls and chat requests are
 * serialized to JSON and posted to streaming endpoints. Each line that comes back is parsed as an
 * Event and turned into a stream item. Every path is built on one trimmed base URL, and tasks go
 * to the gateway only when no SuspendableTasksService was passed in.
 */
package ai.grazie.api.gateway.client

import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.model.auth.AuthType
import ai.grazie.model.llm.chat.v5.LLMChat
import ai.grazie.model.llm.data.stream.LLMStreamData
import ai.grazie.model.llm.data.stream.LLMStreamFunctionCall
import ai.grazie.model.llm.data.stream.LLMStreamText
import ai.grazie.model.llm.data.stream.LLMStreamToolCall
import ai.grazie.model.llm.profile.LLMProfile
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.llm.prompt.LLMPromptID
import ai.grazie.model.task.SuspendableTasksService
import ai.grazie.model.task.data.TaskStreamData
import ai.grazie.model.task.data.TaskStreamText
import ai.grazie.model.task.exec.TaskCall
import ai.grazie.utils.attributes.Attributes
import ai.grazie.utils.json.JSON
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

/**
 * Client of the LLM gateway at [serverUrl]: chat with a model, run tasks, list the models.
 * A [tasksService] given here answers tasks instead of the gateway.
 */
class SuspendableAPIGatewayClient(
    val serverUrl: String,
    val httpClient: SuspendableHTTPClient,
    val authType: AuthType,
    private val tasksService: SuspendableTasksService? = null,
) {
    /** One line of a streamed answer on the wire. */
    @Serializable
    internal data class Event(
        val type: String,
        val content: String = "",
        val name: String? = null,
        val id: String? = null,
    )

    /**
     * Body of the v7 chat request; prompt and profile travel as their plain id strings.
     */
    @Serializable
    internal data class ChatRequest(val prompt: String, val profile: String, val chat: LLMChat, val parameters: Attributes)

    private val base = serverUrl.trimEnd('/')

    fun llm() = LLM()

    /**
     * Returns the given service when there is one; otherwise a new object that posts the
     * serialized TaskCall to the v5 task stream.
     */
    fun tasksWithStreamData(): SuspendableTasksService = tasksService ?: object : SuspendableTasksService {
        /**
         * Only each event's content is kept, as a text delta; its type, name and id are dropped,
         * and a line without content yields an empty delta.
         */
        override fun execute(call: TaskCall): Flow<TaskStreamData> =
            httpClient.streamLines("$base/v5/task/stream", JSON.string(call)).map { line ->
                TaskStreamText.Delta(JSON.parse(Event.serializer(), line).content)
            }
    }

    inner class LLM {
        fun v7() = V7()
    }

    inner class V7 {
        /** Streams the answer of model [profile] to [chat]; [parameters] may offer functions. */
        fun chat(prompt: LLMPromptID, profile: LLMProfileID, chat: LLMChat, parameters: Attributes): Flow<LLMStreamData> =
            httpClient.streamLines("$base/v7/llm/chat/stream", JSON.string(ChatRequest(prompt.id, profile.id, chat, parameters)))
                .map { line ->
                    val event = JSON.parse(Event.serializer(), line)
                    // Anything but the two call types, unknown types included, becomes text; e.g.
                    // type "function_call", name "f", content "{}" gives
                    // LLMStreamFunctionCall("f", "{}").
                    when (event.type) {
                        "tool_call" -> LLMStreamToolCall(event.id, event.name, event.content)
                        "function_call" -> LLMStreamFunctionCall(event.name, event.content)
                        else -> LLMStreamText(event.content)
                    }
                }

        /** The models the gateway offers. */
        suspend fun profiles(): List<LLMProfile> =
            JSON.parse(ListSerializer(LLMProfile.serializer()), httpClient.get("$base/v7/llm/profiles"))
    }
}
