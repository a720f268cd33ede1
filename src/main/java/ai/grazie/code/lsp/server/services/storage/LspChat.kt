/*
 * Holds one chat's stored state as a serializable value. The UUID id needs a contextual
 * serializer, and options defaults to an empty map when it is missing.
 */
package ai.grazie.code.lsp.server.services.storage

import ai.grazie.code.lsp.server.features.ChatMode
import ai.grazie.model.task.library.v2.chat.TasksChatMessage
import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class LspChat(@Contextual val id: UUID, val chatName: String?, val mode: ChatMode?, val lastUsedProfile: String?, val lastUpdateTime: Long, val history: List<TasksChatMessage>, val options: Map<String, String> = emptyMap())
