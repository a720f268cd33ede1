/*
 * Serializable leaf of the summary tree holding a file's summary text, path and size.
 */
package ai.grazie.code.features.reposum.model

import kotlinx.serialization.Serializable

@Serializable
data class FileSummary(
    override val summary: String,
    override val path: String,
    val size: Long,
) : Summary
