package ai.grazie.code.features.vcs

import ai.grazie.code.vcs.GitDiffProvider
import ai.grazie.model.task.SuspendableTasksService
import ai.grazie.model.task.library.v2.vcs.VcsGenerateCommitMessageTask
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.map

/** Writes a commit message for the uncommitted changes of a repository; no changes give an empty flow. */
public class VcsGenerateCommitMessageFeature<Path, Diff : CharSequence>(
    private val diffProvider: GitDiffProvider<Path, Diff>,
    private val executor: SuspendableTasksService,
) {
    /**
     * Each element of the task's flow is reduced to its content text.
     */
    public suspend fun generate(repository: Path): Flow<String> {
        val diff = diffProvider.diff(repository)
        // A whitespace-only diff counts as no changes, so no task is sent.
        if (diff.isBlank()) return emptyFlow()
        return executor.execute(VcsGenerateCommitMessageTask.default(diff.toString())).map { it.content }
    }
}
