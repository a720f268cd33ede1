/*
 * Builds the chat-title task call with the whole chat as one parameter.
 */
package ai.grazie.model.task.library.v2.text

import ai.grazie.model.llm.chat.v5.LLMChat
import ai.grazie.model.task.exec.TaskCall
import ai.grazie.utils.json.JSON
import kotlinx.serialization.json.JsonElement

/** Names a chat after its messages. */
object TextGenerateChatTitleTask {
    /**
     * The chat is encoded as structured JSON under "chat", not as a text value.
     */
    fun default(chat: LLMChat) =
        TaskCall("text-generate-chat-title:default", mapOf("chat" to JSON.json.encodeToJsonElement(LLMChat.serializer(), chat)))
}
