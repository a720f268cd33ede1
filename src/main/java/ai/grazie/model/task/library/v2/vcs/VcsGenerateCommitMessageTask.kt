package ai.grazie.model.task.library.v2.vcs

import ai.grazie.model.task.exec.TaskCall

/** Writes a commit message for [diff], a unified diff. */
object VcsGenerateCommitMessageTask {
    /**
     * The diff is sent unchanged as text under the key "diff".
     */
    fun default(diff: String) = TaskCall.of("vcs-generate-commit-message:default", "diff" to diff)
}
