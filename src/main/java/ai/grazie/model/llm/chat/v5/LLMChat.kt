package ai.grazie.model.llm.chat.v5

import kotlinx.serialization.Serializable

/** One message of a chat sent to the LLM. [functionName] names the function of a call or of a result. */
@Serializable
data class LLMChatMessage(
    val role: Role,
    val content: String,
    val functionName: String? = null,
) {
    enum class Role { System, User, Assistant, FunctionCall, FunctionResult }
}

@Serializable
data class LLMChat(val messages: List<LLMChatMessage>) {
    class Builder {
        private val messages = mutableListOf<LLMChatMessage>()

        fun system(text: String) = add(LLMChatMessage(LLMChatMessage.Role.System, text))
        fun user(text: String) = add(LLMChatMessage(LLMChatMessage.Role.User, text))
        /**
         * Plain assistant text; a function call from the assistant uses [assistant] instead.
         */
        fun assistantText(text: String) = add(LLMChatMessage(LLMChatMessage.Role.Assistant, text))

        /** The assistant calling function [functionName] with the JSON arguments [content]. */
        fun assistant(functionName: String, content: String) =
            add(LLMChatMessage(LLMChatMessage.Role.FunctionCall, content, functionName))

        /** The result of function [functionName]. */
        fun function(functionName: String, result: String) =
            add(LLMChatMessage(LLMChatMessage.Role.FunctionResult, result, functionName))

        private fun add(message: LLMChatMessage) {
            messages += message
        }

        /**
         * Returns a copy, so adding to the builder afterwards leaves an already built chat
         * unchanged.
         */
        fun build() = LLMChat(messages.toList())
    }

    companion object {
        /**
         * Runs [block] on a fresh builder, so messages appear in the order its calls add them.
         */
        fun build(block: Builder.() -> Unit): LLMChat = Builder().apply(block).build()
    }
}
