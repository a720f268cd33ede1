/*
 * Asks the task service to write documentation for a selected range of a document. It sends the
 * whole text, the selected slice, an optional object name and the file's language. The returned
 * flow emits the content of each result chunk as a string.
 */
package ai.grazie.code.features.code

import ai.grazie.code.features.common.completion.AiCodeFeature
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Documents
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.TextRange
import ai.grazie.code.files.model.substring
import ai.grazie.model.task.SuspendableTasksService
import ai.grazie.model.task.library.v2.code.fleet.FleetGenerateDocumentationTask
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.map

public class FleetGenerateDocumentationFeature<Path, Document>(
    private val documentProvider: DocumentProvider<Path, Document>,
    private val languageProvider: LanguageProvider<Path>,
    private val executor: SuspendableTasksService,
) : AiCodeFeature {
    public suspend fun generate(path: Path, range: TextRange, objectName: String?): Flow<String> {
        // A path with no text returns an empty flow at once, so no task is sent.
        val text = Documents.textByPath(documentProvider, path) ?: return emptyFlow()
        val currentSelection = text.substring(range)
        val language = languageProvider.language(path)

        // Unlike the rewrite feature, this sends the full document as context rather than a
        // separate prefix and suffix, and objectName may be null.
        return executor.execute(
            FleetGenerateDocumentationTask.default(
                selection = currentSelection,
                document = text,
                objectName = objectName,
                programmingLanguage = language.name,
            )
        ).map { it.content }
    }
}
