/*
 * Holds a chat's client requester and id, plus a mutable command whitelist that starts empty.
 */
package ai.grazie.code.lsp.server.features.agents

import ai.grazie.code.lsp.server.features.ClientRequester
import java.util.UUID

data class ClientInteractionContext(
    val clientRequester: ClientRequester,
    val chatId: UUID,
    val whiteListedCommands: MutableSet<String> = HashSet(),
)
