package ai.grazie.code.features.code

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Documents
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.TextRange
import ai.grazie.code.files.model.substring
import ai.grazie.model.task.SuspendableTasksService
import ai.grazie.model.task.exec.TaskCall
import ai.grazie.model.task.library.v2.code.CodeConvertSnippetTask
import ai.grazie.model.task.library.v2.code.CodeExplainTask
import ai.grazie.model.task.library.v2.code.CodeFindErrorsTask
import ai.grazie.model.task.library.v2.code.CodeGenerateTask
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.map

/**
 * A code feature over a selection of a document: the task gets the selection, the whole text and
 * the language; the answer streams as text. A path without a document gives an empty flow.
 */
public abstract class CodeSelectionFeature<Path, Document>(
    private val documentProvider: DocumentProvider<Path, Document>,
    private val languageProvider: LanguageProvider<Path>,
    private val executor: SuspendableTasksService,
) {
    protected abstract fun task(selection: String, document: String, language: String): TaskCall

    public suspend fun generate(path: Path, range: TextRange): Flow<String> {
        val text = Documents.textByPath(documentProvider, path) ?: return emptyFlow()
        return executor.execute(task(text.substring(range), text.toString(), languageProvider.language(path).name)).map { it.content }
    }
}

public class CodeExplainFeature<Path, Document>(
    documentProvider: DocumentProvider<Path, Document>,
    languageProvider: LanguageProvider<Path>,
    executor: SuspendableTasksService,
) : CodeSelectionFeature<Path, Document>(documentProvider, languageProvider, executor) {
    override fun task(selection: String, document: String, language: String): TaskCall =
        CodeExplainTask.default(selection, document, language)
}

public class CodeFindErrorsFeature<Path, Document>(
    documentProvider: DocumentProvider<Path, Document>,
    languageProvider: LanguageProvider<Path>,
    executor: SuspendableTasksService,
) : CodeSelectionFeature<Path, Document>(documentProvider, languageProvider, executor) {
    override fun task(selection: String, document: String, language: String): TaskCall =
        CodeFindErrorsTask.default(selection, document, language)
}

/** Generates code for the range of a document from instructions, seeing the text around it. */
public class CodeGenerateFeature<Path, Document>(
    private val documentProvider: DocumentProvider<Path, Document>,
    private val languageProvider: LanguageProvider<Path>,
    private val executor: SuspendableTasksService,
) {
    public suspend fun generate(instructions: String, path: Path, range: TextRange): Flow<String> {
        val text = Documents.textByPath(documentProvider, path) ?: return emptyFlow()
        val prefix = text.substring(TextRange(0, range.start))
        val suffix = text.substring(TextRange(range.endExclusive, text.length))
        return executor.execute(CodeGenerateTask.default(instructions, prefix, suffix, languageProvider.language(path).name)).map { it.content }
    }
}

/** Converts a snippet between programming languages. */
public class CodeConvertSnippetFeature(private val executor: SuspendableTasksService) {
    public fun generate(snippet: String, sourceLanguage: String, targetLanguage: String): Flow<String> =
        executor.execute(CodeConvertSnippetTask.default(snippet, sourceLanguage, targetLanguage)).map { it.content }
}
