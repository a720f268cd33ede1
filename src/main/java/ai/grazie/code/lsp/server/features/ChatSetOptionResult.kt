/*
 * Carries a single success flag answering a request to set a chat option.
 */
package ai.grazie.code.lsp.server.features

data class ChatSetOptionResult(
    val success: Boolean
)
