package ai.grazie.code.lsp.server.features

/** Wire types of the `chat/` requests (see [ChatHandler]). */
enum class ChatMode { Chat, Edit, Agent }

/**
 * Names an attached file by its URI.
 */
data class ChatFileContextAttachment(val uri: String)

/**
 * id names the stream; chatId names the chat it belongs to.
 */
data class StreamingResponseWithChatId(val id: String, val chatId: String)

/**
 * chatId may be null. The result always carries a chat id.
 */
data class ChatSetSystemPromptParams(val chatId: String?, val prompt: String)

data class ChatSetSystemPromptResult(val chatId: String)

data class ChatHistoryParams(val chatId: String)

data class ChatHistoryResult(val history: List<String>)

data class ChatDeleteParams(val chatId: String)

data class ChatDeleteResult(val success: Boolean)

/**
 * Maps each chat id to its name; a chat may have no name.
 */
data class ChatIdsAndNamesResult(val chats: Map<String, String?>)

data class ChatRenameParams(val chatId: String, val newName: String)

data class ChatRenameResult(val success: Boolean)

data class ChatDuplicateParams(val chatId: String)

/**
 * chatId is nullable, unlike the chatId of the other results.
 */
data class ChatDuplicateResult(val success: Boolean, val chatId: String?)

/** Sent on `chat/changeTitleNotification` once a chat got its generated title. */
data class ChangeTitleNotificationParams(val chatId: String, val title: String)

/** Sent inside `$/progress` while an LLM function runs: its name, the chat stream id and what it found. */
data class LLMFunctionResultNotificationParams(val functionName: String, val contextId: String, val params: List<String>)
