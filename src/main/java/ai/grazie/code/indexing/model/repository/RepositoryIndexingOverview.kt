/*
 * Serializable summary of one repository's indexing state, covering its status, past job
 * executions, last index time, source details and whether indexing is allowed.
 */
package ai.grazie.code.indexing.model.repository

import ai.grazie.utils.mpp.time.Timestamp
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name is fixed, so renaming or moving the class keeps its encoded type name the same.
 */
@Serializable
@SerialName("RepositoryIndexingOverview")
data class RepositoryIndexingOverview(
    val repoName: String,
    val repoStatus: RepositoryIndexStatus,
    val indexingJobExecutions: List<IndexingJobExecution>,
    val lastIndexedAt: Timestamp?,
    val vcsType: RepositorySource?,
    val vcsSlug: String?,
    val hostedOnCorporateVcs: Boolean,
    val indexingAllowed: Boolean
)
