/*
 * A serializable record of one repository's usage for a customer: its id, size in kilobytes and
 * lines, optional size label and user count.
 */
package ai.grazie.code.indexing.model.repository

import ai.grazie.code.indexing.model.snapshot.SnapshotSizeLabel
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The fixed serial name keeps the encoded type name stable even if the class is renamed or moved;
 * sizeLabel may be null.
 */
@Serializable
@SerialName("RepositoryUsage")
data class RepositoryUsage(
    val customerCode: String,
    val repoUid: UInt,
    val repoName: String,
    val sizeInKb: Long,
    val sizeInLOC: Long,
    val sizeLabel: SnapshotSizeLabel?,
    val users: Long,
)
