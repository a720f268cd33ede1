/*
 * Serializable data record of repository totals for one customerCodePrefix, with counts keyed by
 * SnapshotSizeLabel and a separate repositoryCountWithoutSizeLabel.
 */
package ai.grazie.code.indexing.model.repository

import ai.grazie.code.indexing.model.snapshot.SnapshotSizeLabel
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName pins the serial name to CustomerRepoStats, so moving or renaming the class does not
 * change that name.
 */
@Serializable
@SerialName("CustomerRepoStats")
data class CustomerRepoStats (
    val customerCodePrefix: String,
    val repositoryCount: Long,
    val totalSizeKb: Long,
    val totalLoc: Long,
    val repositoryCountBySizeLabel: Map<SnapshotSizeLabel, Long>,
    val repositoryCountWithoutSizeLabel: Long,
)
