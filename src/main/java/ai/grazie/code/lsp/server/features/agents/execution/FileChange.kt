/*
 * Serializable before-and-after snapshot of one file's path and text content, where any part may
 * be null.
 */
package ai.grazie.code.lsp.server.features.agents.execution

import java.nio.file.Path

import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class FileChange(@Contextual val pathBefore: Path?, @Contextual val pathAfter: Path?, val contentBefore: String?, val contentAfter: String?)
