/*
 * Asks the task service to rewrite a selected range of a document according to free-text
 * instructions. The text before and after the range and the file's language go with it as context.
 * The returned flow emits the content of each result chunk as a string.
 */
package ai.grazie.code.features.code

import ai.grazie.code.features.common.completion.AiCodeFeature
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.TextRange
import ai.grazie.model.task.SuspendableTasksService
import ai.grazie.model.task.library.v2.code.CodeRewriteTask
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.map

public class CodeRewriteFeature<Path, Document>(
    private val documentProvider: DocumentProvider<Path, Document>,
    private val languageProvider: LanguageProvider<Path>,
    private val executor: SuspendableTasksService,
) : AiCodeFeature {
    public suspend fun generate(instructions: String, path: Path, range: TextRange): Flow<String> {
        // When splitDocument returns null, no task is sent and the caller gets a flow that
        // completes with no items. Otherwise its three values become the prefix, selection and
        // suffix, in that order.
        val (prefix, currentSelection, suffix) = splitDocument(documentProvider, path, range) ?: return emptyFlow()
        val language = languageProvider.language(path)

        return executor.execute(
            CodeRewriteTask.default(
                instructions = instructions,
                selection = currentSelection,
                prefix = prefix,
                suffix = suffix,
                programmingLanguage = language.name,
            )
        ).map { it.content }
    }
}
