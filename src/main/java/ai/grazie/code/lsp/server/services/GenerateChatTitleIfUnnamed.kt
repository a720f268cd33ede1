/*
 * Generates and sets a chat's title under a logged timer, skipping any chat that already has a
 * name.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.lsp.server.services.storage.LspChat
import java.util.UUID

internal suspend fun CodeEngineChatService.generateChatTitleIfUnnamed(
    chat: LspChat,
    chatId: UUID
) {
    if (chat.chatName != null) {
        return
    }

    CodeEngineChatService.logger.withTimer({ "Generating Chat Title" }) {
        generateAndSetTitle(chatId)
    }
}
