/*
 * Serializable record of one directory change, whose paths are nullable and use a contextual Path
 * serializer.
 */
package ai.grazie.code.lsp.server.features.agents.execution

import java.nio.file.Path

import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class DirectoryChange(val changeType: ChangeType, @Contextual val pathBefore: Path?, @Contextual val pathAfter: Path?)
