package ai.grazie.code.vcs.hosting.model

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.vcs.model.GitBranch

/**
 * A helper to perform branch/merge request operations for VCS Hosting Services
 *
 * [RemotePath] path representation differs between VCS Hosting Services.
 * For example, GitHub or GitLab helpers require [RemotePath] to be
 * relative to the repository root (without leading slash), while BitBucket
 * requires [RemotePath] to only contain filename.
 */
interface VcsMergeRequestHelper<RemotePath> {
    /**
     * The reply is addressed by commentId within the merge request on the given branch.
     */
    suspend fun replyToComment(commentId: String, branch: GitBranch, mergeRequestId: String, body: String)

    /**
     * Positions are taken against the file at commitId, so the commit must belong to the merge
     * request; path follows this helper's RemotePath convention.
     */
    suspend fun writeFileComment(
        branch: GitBranch,
        mergeRequestId: String,
        commitId: String,
        path: RemotePath,
        startFrom: DocumentProvider.Position,
        until: DocumentProvider.Position,
        body: String
    )

    /**
     * Returns the created branch, so later calls use the returned GitBranch rather than
     * newBranchName.
     */
    suspend fun createBranch(baseBranch: GitBranch, newBranchName: String): GitBranch

    /**
     * A null description is allowed.
     */
    suspend fun makeMergeRequest(sourceBranch: GitBranch, destinationBranch: GitBranch, title: String, description: String?)

    /**
     * Api clients differ in semantic of [path] parameter:
     * GitHub and GitLab clients require [path] which is relative to repository root,
     * while Bitbucket client only requires file name.
     *
     * Sometimes file name is enough - for example when providing a brand new file name
     * or when writing a file comment in Bitbucket api
     */
    fun calculatePathRelativeToNewBranch(branch: GitBranch, path: RemotePath): RemotePath
}
