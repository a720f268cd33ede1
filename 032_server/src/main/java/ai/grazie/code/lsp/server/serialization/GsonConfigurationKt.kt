@file:JvmName("GsonConfigurationKt")

package ai.grazie.code.lsp.server.serialization

import ai.grazie.code.lsp.server.features.ChatMode
import ai.grazie.model.task.library.v2.chat.TasksChatRole
import com.google.gson.GsonBuilder

/**
 * Adds custom adapters so ChatMode and TasksChatRole values use their own adapters in JSON. It
 * must run before create(), because only a built Gson uses the adapters.
 */
fun GsonBuilder.configure() {
    registerTypeAdapter(ChatMode::class.java, ChatModeTypeAdapter())
    registerTypeAdapter(TasksChatRole::class.java, TaskChatRoleAdapter())
}
