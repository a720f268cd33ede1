/*
 * Removes one option from a chat by setting it to null.
 */
package ai.grazie.code.lsp.server.services.storage

import java.util.UUID

fun ChatsRepository.clearOption(chatId: UUID, key: String) {
    setOption(chatId, key, null)
}
