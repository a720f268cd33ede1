package ai.grazie.code.features.completion.tasks

import ai.grazie.code.features.common.completion.AiCodeFeature
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.model.jet.ContextItem
import ai.grazie.model.task.SuspendableTasksService
import ai.grazie.utils.text

/** Runs a completion task with the context [contexts] collects and returns the text to insert. */
class TaskAiRawCompletionFeatureBase<Path>(
    private val tasks: SuspendableTasksService,
    private val task: AiCompletionTask<Path>,
    private val languageProvider: LanguageProvider<Path>,
    private val contexts: suspend (Path, Int) -> List<ContextItem>,
) : AiCodeFeature {
    /** An empty string when there is no document at [file]. */
    suspend fun execute(file: Path, offset: Int): String {
        // The language name and the context are computed before task.call checks for a document,
        // so both run even when the result is "".
        val call = task.call(file, offset, languageProvider.language(file).name, contexts(file, offset)) ?: return ""
        // The model's raw text is postprocessed before it is returned.
        return task.postprocess(tasks.execute(call).text { it.content })
    }
}
