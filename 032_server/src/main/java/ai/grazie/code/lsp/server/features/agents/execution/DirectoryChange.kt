package ai.grazie.code.lsp.server.features.agents.execution

import java.nio.file.Path

import kotlinx.serialization.Serializable

/**
 * Either path may be null, depending on the change type.
 */
@Serializable
data class DirectoryChange(val changeType: ChangeType, val pathBefore: Path?, val pathAfter: Path?)
