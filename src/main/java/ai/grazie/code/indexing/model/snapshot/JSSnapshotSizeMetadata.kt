/*
 * Holds snapshot file, size and line counters as plain Ints, serializable with
 * kotlinx.serialization.
 */
package ai.grazie.code.indexing.model.snapshot

import kotlinx.serialization.Serializable

@Serializable
data class JSSnapshotSizeMetadata(
    val filesCount: Int,
    val filesSizeKB: Int,
    val filesProcessed: Int,
    val kBytesProcessed: Int,
    val locProcessed: Int,
)
