/*
 * Holds one indexing job as an immutable serializable record: repository, descriptor, status,
 * revision fields, timestamps and an optional reschedule period.
 */
package ai.grazie.code.indexing.model.indexJob

import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.repository.RepositoryExtended
import ai.grazie.utils.mpp.time.Timestamp
import kotlinx.serialization.Serializable

/**
 * Property names become serialized keys, so renaming one breaks decoding of stored data.
 */
@Serializable
data class IndexJob(
    val jobId: String,
    val repository: RepositoryExtended,
    val accessKey: String?,
    val revisionInProgress: String?,
    val revision: String?,
    val descriptor: IndexDescriptor,
    val status: IndexJobStatus,
    val updatedAt: Timestamp,
    val scheduledAt: Timestamp,
    val lastIndexedAt: Timestamp?,
    val reschedulePeriod: Int?,
    val storeFiles: Boolean,
) {
    /**
     * The empty companion lets extension functions be declared as IndexJob.Companion members and
     * called on IndexJob.
     */
    companion object
}
