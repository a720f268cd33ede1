/*
 * Declares storage for chats keyed by UUID, covering lookup, creation, removal, copying, updates
 * to name, history, profile and mode, string options, and reading or loading every chat at once.
 */
package ai.grazie.code.lsp.server.services.storage

import ai.grazie.code.lsp.server.features.ChatMode
import ai.grazie.model.task.library.v2.chat.TasksChatMessage
import java.util.UUID

interface ChatsRepository {
    fun getChat(chatId: UUID): LspChat?
    fun createChat(chatId: UUID): LspChat
    fun removeChat(chatId: UUID): Boolean
    fun copyChat(chatId: UUID): LspChat
    fun renameChat(chatId: UUID, newName: String)
    fun appendMessages(chatId: UUID, vararg messages: TasksChatMessage)
    fun clearChat(chatId: UUID)
    fun setLastUsedProfile(chatId: UUID, profile: String)
    fun setChatMode(chatId: UUID, mode: ChatMode)
    fun getOption(chatId: UUID, key: String): String?
    fun setOption(chatId: UUID, key: String, value: String?)
    fun getAllChats(): List<LspChat>
    fun setChats(chats: List<LspChat>)
}
