package ai.grazie.code.lsp.server.serialization

import ai.grazie.code.lsp.server.features.ChatMode
import ai.grazie.code.lsp.server.features.ChatSendMessageParams
import ai.grazie.code.lsp.server.features.CodeRewriteParams
import ai.grazie.model.task.library.v2.chat.TasksChatRole
import com.google.gson.GsonBuilder
import com.google.gson.InstanceCreator
import org.eclipse.lsp4j.Range

/**
 * Adds custom adapters so ChatMode and TasksChatRole values use their own adapters in JSON. It
 * must run before create(), because only a built Gson uses the adapters.
 * Params are read into an instance their Kotlin constructor made, so left-out fields keep defaults.
 */
fun GsonBuilder.configure() {
    registerTypeAdapter(ChatMode::class.java, ChatModeTypeAdapter())
    registerTypeAdapter(TasksChatRole::class.java, TaskChatRoleAdapter())
    // These arguments only satisfy the constructor; every field present in the JSON overwrites
    // them.
    registerTypeAdapter(ChatSendMessageParams::class.java, InstanceCreator { ChatSendMessageParams("", null) })
    // Range() starts without positions, and a range in the JSON replaces it.
    registerTypeAdapter(CodeRewriteParams::class.java, InstanceCreator { CodeRewriteParams("", Range(), "") })
}
