/*
 * Holds one customer repository's size in kilobytes and in lines, with an optional size label and
 * an optional last snapshot time.
 */
package ai.grazie.code.indexing.model.repository

import ai.grazie.code.indexing.model.snapshot.SnapshotSizeLabel
import ai.grazie.utils.mpp.time.Timestamp
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName fixes the serialized type name, so renaming or moving the class keeps its encoded
 * form.
 */
@Serializable
@SerialName("CustomerTopRepository")
data class CustomerTopRepository(
    val customerIndex: Int,
    val sizeKb: Long,
    val sizeLoc: Long,
    val sizeLabel: SnapshotSizeLabel?,
    val lastSnapshotAt: Timestamp?,
)
