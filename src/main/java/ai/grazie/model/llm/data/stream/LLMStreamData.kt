package ai.grazie.model.llm.data.stream

/** One chunk of a streamed LLM answer. */
sealed class LLMStreamData

/** A piece of the answer's text. */
data class LLMStreamText(val content: String) : LLMStreamData()

/** A piece of a function call: the name comes with the first piece, the arguments follow. */
data class LLMStreamFunctionCall(val name: String?, val content: String) : LLMStreamData()

/** A piece of a tool call; [id] pairs it with the tool's result. */
data class LLMStreamToolCall(val id: String?, val name: String?, val content: String) : LLMStreamData()

/** Data about the answer rather than part of it, such as [LLMStreamUsageData]. */
sealed class LLMStreamMetaData : LLMStreamData()
