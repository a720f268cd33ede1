/*
 * Collects, for one chat, the file and directory changes of a session in sets that start empty.
 */
package ai.grazie.code.lsp.server.features.agents.execution

import java.util.UUID

data class SessionDiffContext(
    val chatId: UUID,
    val affectedFiles: MutableSet<FileChange> = HashSet(),
    val affectedDirectories: MutableSet<DirectoryChange> = HashSet(),
)
