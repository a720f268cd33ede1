/*
 * Serializable result of removing a repository index: the number of snapshots removed and a flag
 * for whether snapshots remain.
 */
package ai.grazie.code.indexing.model.snapshot

import ai.grazie.utils.multiplatform.SafeJsExport
import kotlinx.serialization.Serializable

@Serializable
@SafeJsExport
data class RemoveRepositoryIndexResult(
    val removedSnapshots: Int,
    val snapshotsRemain: Boolean
)
