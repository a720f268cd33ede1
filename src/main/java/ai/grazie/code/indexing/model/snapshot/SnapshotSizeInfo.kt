/*
 * Serializable record of a file count and total file size in kilobytes.
 */
package ai.grazie.code.indexing.model.snapshot

import kotlinx.serialization.Serializable

@Serializable
data class SnapshotSizeInfo(
    val filesCount: Long,
    val filesSizeKB: Long,
)
