/*
 * Serializable branch node pairing a folder's summary with nested child summaries, files or
 * folders.
 */
package ai.grazie.code.features.reposum.model

import kotlinx.serialization.Serializable

@Serializable
data class FolderSummary(
    override val summary: String,
    override val path: String,
    val children: List<Summary>,
) : Summary
