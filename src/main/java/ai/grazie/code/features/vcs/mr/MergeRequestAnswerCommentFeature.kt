/*
 * Answers a reviewer's merge request comment on a code range by asking AI tasks to classify it,
 * then either posting a written reply or performing a requested refactoring. The document is
 * loaded and the commented fragment extracted first, since every task takes that fragment as
 * input. Questions get an answer task whose text is posted as a reply. Refactoring requests are
 * classified again and passed to a local or a cross-file refactoring feature. Other kinds end
 * without a reply.
 */
package ai.grazie.code.features.vcs.mr

import ai.grazie.code.features.common.completion.AiCodeFeature
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.vcs.hosting.model.VcsMergeRequestHelper
import ai.grazie.code.vcs.model.GitBranch
import ai.grazie.model.task.SuspendableTasksService
import ai.grazie.model.task.library.v2.vcs.mr.VcsAnswerMrQuestionTask
import ai.grazie.model.task.library.v2.vcs.mr.VcsDetermineMrCommentTypeTask
import ai.grazie.model.task.library.v2.vcs.mr.VcsDetermineRequestedRefactoringTypeTask
import ai.grazie.utils.text
import kotlin.random.Random

/**
 * Both refactoring features are built from these same providers, helper and executor, so they edit
 * documents and reach the hosting service through the same objects.
 */
class MergeRequestAnswerCommentFeature<Path, Document>(
    private val documentProvider: DocumentProvider<Path, Document>,
    private val documentEditor: DocumentProvider.Edit<Path, Document>,
    private val filesWriter: FileSystemProvider.Write<Path>,
    private val filesSelector: FileSystemProvider.Select<Path>,
    private val mergeRequestHelper: VcsMergeRequestHelper<Path>,
    private val executor: SuspendableTasksService,
) : AiCodeFeature {

    /**
     * One default random source is passed to both refactoring features.
     */
    private val random = Random.Default

    private val localRefactoringFeature =
        LocalFileRefactoringFeature(documentProvider, documentEditor, executor, mergeRequestHelper, random)

    private val moveFeature = MoveRefactoringFeature(documentProvider, documentEditor,
        filesWriter, filesSelector, executor, mergeRequestHelper, random)

    suspend fun answerCodeComment(
        commentId: String,
        commentMessage: String,
        reviewerName: String,
        branch: GitBranch,
        mergeRequestId: String,
        commentedFilePath: Path,
        codeRange: DocumentProvider.DocumentRange,
    ) {
        // If no document exists at the path, the method returns before running any task, so
        // nothing is posted.
        val commentedFile = documentProvider.document(commentedFilePath) ?: return
        val codeFragment = documentProvider.textFragment(commentedFile, codeRange)
        // Classify the reviewer's comment, then either answer it or perform the requested refactoring
        val messageType = ReviewerMessageType.valueOf(executor.execute(
            VcsDetermineMrCommentTypeTask.default(commentMessage, codeFragment)).text { it.content })
        // Only the QUESTION branch produces a value; every other branch returns, so the reply
        // below is reached only for questions.
        val answer: String = when (messageType) {
            // The whole file text is sent along with the fragment so the answer can draw on
            // surrounding code.
            ReviewerMessageType.QUESTION -> executor.execute(VcsAnswerMrQuestionTask.default(commentMessage, codeFragment,
                documentProvider.text(commentedFile).toString())).text { it.content }
            ReviewerMessageType.REFACTORING -> {
                // valueOf throws IllegalArgumentException unless the task text exactly matches a
                // constant name, so "rename" in lower case fails while "RENAME" selects the local
                // refactoring.
                val refactoringType = RefactoringType.valueOf(
                    executor.execute(VcsDetermineRequestedRefactoringTypeTask.default(commentMessage, codeFragment))
                        .text { it.content })
                when (refactoringType) {
                    RefactoringType.MOVE_LOCALLY,
                    RefactoringType.USE_OTHER_METHOD,
                    RefactoringType.DEDUPLICATE,
                    RefactoringType.RENAME ->
                        localRefactoringFeature.perform(branch, commentedFilePath, codeRange, commentMessage, reviewerName)
                    // Only this branch uses the file writer and selector, which are needed to
                    // create or choose the target file.
                    RefactoringType.MOVE_TO_ANOTHER_FILE ->
                        moveFeature.perform(branch, commentedFilePath, codeRange, commentMessage, reviewerName)
                    RefactoringType.OTHER -> {
                        return
                    }
                }
                return
            }
            ReviewerMessageType.OTHER -> return
        }
        mergeRequestHelper.replyToComment(commentId, branch, mergeRequestId, answer)
    }
}
