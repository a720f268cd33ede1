/*
 * Turns code actions into streamed task calls. The three document features split the file into
 * parts around the range, then build a task from those parts and the file's language name. They
 * map each streamed item to its text content. Snippet conversion skips the document and builds its
 * task from the given strings alone. Every feature streams through the SuspendableTasksService it
 * was given.
 */
package ai.grazie.code.features.code

import ai.grazie.code.features.common.completion.AiCodeFeature
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.TextRange
import ai.grazie.model.task.SuspendableTasksService
import ai.grazie.model.task.exec.TaskCall
import ai.grazie.model.task.library.v2.code.CodeConvertSnippetTask
import ai.grazie.model.task.library.v2.code.CodeExplainTask
import ai.grazie.model.task.library.v2.code.CodeFindErrorsTask
import ai.grazie.model.task.library.v2.code.CodeGenerateTask
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.map

/** Runs the task [call] builds from the split document at [path], streaming its text. */
private suspend fun <Path, Document> streamSplit(
    documentProvider: DocumentProvider<Path, Document>,
    languageProvider: LanguageProvider<Path>,
    executor: SuspendableTasksService,
    path: Path,
    range: TextRange,
    call: (DocumentParts, String) -> TaskCall,
): Flow<String> {
    // When splitDocument returns null, the result is an empty flow and no task is run.
    val parts = splitDocument(documentProvider, path, range) ?: return emptyFlow()
    // Only each stream item's content is passed on, so the caller sees plain text chunks.
    return executor.execute(call(parts, languageProvider.language(path).name)).map { it.content }
}

/** Explains the code in a range of a document. */
public class CodeExplainFeature<Path, Document>(
    private val documentProvider: DocumentProvider<Path, Document>,
    private val languageProvider: LanguageProvider<Path>,
    private val executor: SuspendableTasksService,
) : AiCodeFeature {
    /**
     * Sends the selection and the whole text rebuilt from its parts: prefix "ab", selection "cd",
     * suffix "ef" give "abcdef".
     */
    public suspend fun explain(path: Path, range: TextRange): Flow<String> =
        streamSplit(documentProvider, languageProvider, executor, path, range) { parts, language ->
            CodeExplainTask.default(parts.selection, parts.prefix + parts.selection + parts.suffix, language)
        }
}

/** Looks for errors in the code in a range of a document. */
public class CodeFindErrorsFeature<Path, Document>(
    private val documentProvider: DocumentProvider<Path, Document>,
    private val languageProvider: LanguageProvider<Path>,
    private val executor: SuspendableTasksService,
) : AiCodeFeature {
    /**
     * Built like explain: the selection plus the rebuilt whole text and the language.
     */
    public suspend fun findErrors(path: Path, range: TextRange): Flow<String> =
        streamSplit(documentProvider, languageProvider, executor, path, range) { parts, language ->
            CodeFindErrorsTask.default(parts.selection, parts.prefix + parts.selection + parts.suffix, language)
        }
}

/** Generates code as instructed, to replace a range of a document. */
public class CodeGenerateFeature<Path, Document>(
    private val documentProvider: DocumentProvider<Path, Document>,
    private val languageProvider: LanguageProvider<Path>,
    private val executor: SuspendableTasksService,
) : AiCodeFeature {
    /**
     * The selection is left out; only the text before and after it goes with the instructions,
     * since the generated code is meant to replace the range.
     */
    public suspend fun generate(instructions: String, path: Path, range: TextRange): Flow<String> =
        streamSplit(documentProvider, languageProvider, executor, path, range) { parts, language ->
            CodeGenerateTask.default(instructions, parts.prefix, parts.suffix, language)
        }
}

/** Converts a code snippet from one programming language into another. */
public class CodeConvertSnippetFeature(private val executor: SuspendableTasksService) : AiCodeFeature {
    /**
     * Not suspending: it returns the executor's flow directly and touches no document.
     */
    public fun convert(snippet: String, sourceLanguage: String, targetLanguage: String): Flow<String> =
        executor.execute(CodeConvertSnippetTask.default(snippet, sourceLanguage, targetLanguage)).map { it.content }
}
