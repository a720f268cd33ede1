/*
 * Keeps chats only in a mutable map keyed by id. LspChat values are replaced, not changed in
 * place. Each update reads the current chat, writes a changed copy back under the same key, and
 * stamps lastUpdateTime with the current UTC epoch second. The update methods other than clearChat
 * use !!, so they throw NullPointerException for an unknown id. getChat and getOption return null
 * instead.
 */
package ai.grazie.code.lsp.server.services.storage

import ai.grazie.code.lsp.server.features.ChatMode
import ai.grazie.model.task.library.v2.chat.TasksChatMessage
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.UUID

class InMemoryChatsRepository : ChatsRepository {
    private val chats = mutableMapOf<UUID, LspChat>()

    override fun getChat(chatId: UUID): LspChat? {
        return chats[chatId]
    }

    override fun createChat(chatId: UUID): LspChat {
        // A new chat has no name, mode, profile, history or options, and it overwrites any chat
        // already stored under chatId.
        val chat = LspChat(chatId, null, null, null, OffsetDateTime.now(ZoneOffset.UTC).toEpochSecond(), emptyList())
        chats[chatId] = chat
        return chat
    }

    override fun removeChat(chatId: UUID): Boolean {
        return chats.remove(chatId) != null;
    }

    override fun copyChat(chatId: UUID): LspChat {
        val chat = chats[chatId]!!
        // The copy gets a fresh random id and keeps name, mode, profile and options, but its
        // history is a separate list.
        val newChat = chat.copy(id = UUID.randomUUID(), lastUpdateTime = OffsetDateTime.now(ZoneOffset.UTC).toEpochSecond(),
            history = chat.history.toMutableList())
        chats[newChat.id] = newChat
        return newChat
    }

    override fun renameChat(chatId: UUID, newName: String) {
        val chat = chats[chatId]!!
        chats[chatId] = chat.copy(chatName = newName,
            lastUpdateTime = OffsetDateTime.now(ZoneOffset.UTC).toEpochSecond())
    }

    override fun appendMessages(chatId: UUID, vararg messages: TasksChatMessage) {
        val currentChat = chats[chatId]!!
        // history + messages builds a new list with the messages appended in argument order.
        chats[chatId] = currentChat.copy(
            lastUpdateTime = OffsetDateTime.now(ZoneOffset.UTC).toEpochSecond(),
            history = currentChat.history + messages
        )
    }

    override fun clearChat(chatId: UUID) {
        // Resetting replaces the whole chat, so name, mode, profile and options are dropped as
        // well.
        chats[chatId] = LspChat(chatId, null, null, null, OffsetDateTime.now(ZoneOffset.UTC).toEpochSecond(), ArrayList())
    }

    override fun setLastUsedProfile(chatId: UUID, profile: String) {
        val chat = chats[chatId]!!
        chats[chatId] = chat.copy(
            lastUsedProfile = profile,
            lastUpdateTime = OffsetDateTime.now(ZoneOffset.UTC).toEpochSecond()
        );
    }

    override fun setChatMode(chatId: UUID, mode: ChatMode) {
        val chat = chats[chatId]!!
        chats[chatId] = chat.copy(
            mode = mode,
            lastUpdateTime = OffsetDateTime.now(ZoneOffset.UTC).toEpochSecond()
        );
    }

    override fun getOption(chatId: UUID, key: String): String? {
        val chat = chats[chatId] ?: return null
        return chat.options[key]
    }

    override fun setOption(chatId: UUID, key: String, value: String?) {
        val currentChat = chats[chatId]!!
        // Example: options {a=1} with key a and a null value gives {}, and with value 2 gives
        // {a=2}.
        chats[chatId] = currentChat.copy(
            lastUpdateTime = OffsetDateTime.now(ZoneOffset.UTC).toEpochSecond(),
            options = if (value == null) currentChat.options - key else currentChat.options + (key to value)
        )
    }

    override fun getAllChats(): List<LspChat> {
        return chats.values.toList();
    }

    override fun setChats(chats: List<LspChat>) {
        // Loaded chats are merged in: matching ids are overwritten and other stored chats stay. If
        // the list has duplicate ids, the last one wins.
        this.chats.putAll(chats.associateBy { it.id })
    }
}
