/*
 * Holds the chat id, option key and an optional value for setting a chat option.
 */
package ai.grazie.code.lsp.server.features

data class ChatSetOptionParams(
    val chatId: String,
    val key: String,
    val value: String?
)
