/*
 * Completes the caret position of a document the client has opened. Both completion requests run
 * one private pipeline: it checks the file's language and ignore rules, reads the client's text,
 * asks the model through a task the subclass builds, and lets the subclass's completion case fit
 * the answer into the line. The two requests wrap the same result and replaced range differently.
 * A third request only tells whether the caret suits completion.
 */
package ai.grazie.code.lsp.server.features

import ai.grazie.code.features.common.completion.context.strategy.legacyDirectoryStrategy
import ai.grazie.code.features.completion.tasks.AiCompletionTask
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.Documents
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.code.insight.jvm.JVMWorkspaceProvider
import ai.grazie.code.lsp.server.Clients
import ai.grazie.code.lsp.server.features.completion.CompletionCaseFactory
import ai.grazie.code.lsp.server.features.completion.CompletionResult
import ai.grazie.code.lsp.server.services.CodeEngineTextDocumentService
import ai.grazie.code.lsp.server.services.CodeEngineWorkspaceService
import ai.grazie.nlp.encoder.starcoder.StarCoderTextEncoder
import ai.grazie.utils.mpp.LoggerFactory
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import kotlin.time.TimeSource
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.future.future
import org.eclipse.lsp4j.CompletionItem
import org.eclipse.lsp4j.CompletionItemKind
import org.eclipse.lsp4j.CompletionList
import org.eclipse.lsp4j.CompletionParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextEdit
import org.eclipse.lsp4j.jsonrpc.messages.Either

/**
 * Completes opened documents of [languages] through the gateway: the model's answer for the caret
 * (one line, or several where a block has no body yet) is fitted into the line by the language's
 * completion case. Files below a workspace folder whose path matches [pathsToIgnore] get none.
 */
abstract class BaseCompletionHandler(
    private val clients: Clients,
    private val languages: LanguageSet,
    private val pathsToIgnore: Regex,
) : DocumentCompletionHandler {
    companion object {
        internal val logger = LoggerFactory.create(BaseCompletionHandler::class.qualifiedName!!)
        /**
         * One encoder is shared by every handler and passed to each task it creates.
         */
        private val encoder = StarCoderTextEncoder()
    }

    abstract fun createCompletionTask(encoder: StarCoderTextEncoder, isMultiline: Boolean): AiCompletionTask<Path>

    abstract val completionCaseFactory: CompletionCaseFactory

    /**
     * The ignore check is rebuilt on each call from the workspace folders set at that moment.
     */
    private fun isCompletable(file: Path): Boolean =
        JVMLanguageProvider.language(file) in languages &&
            !JVMWorkspaceProvider(CodeEngineWorkspaceService.workspaceFoldersAsSetFiles, pathsToIgnore).isIgnored(file)

    /** The completion at [position] of the opened document [uri] with the range it replaces, or null. */
    private suspend fun complete(uri: String, position: Position): Pair<CompletionResult, Range>? {
        val file = CodeEngineTextDocumentService.resolveAsURItoPath(uri)
        if (!isCompletable(file)) return null
        // Without a client the exception fails the returned future instead of giving an empty
        // answer.
        val client = clients.featuresClient.get() ?: throw Exception("Unauthorized")
        val text = LSPDocumentProvider.textByPath(file)
        val offset = Documents.toOffset(CodeEngineTextDocumentService.toDocumentPosition(position), text)
        // A task is built per request, multiline only where isSuitableForMultiline accepts the
        // caret.
        val task = createCompletionTask(encoder, isSuitableForMultiline(text, offset))
        val answer = runInlineCompletion(client, task, legacyDirectoryStrategy(JVMFileSystemProvider.ReadOnly, JVMLanguageProvider), file, offset)
        // Only the completion case's postprocessing is timed, not the model call.
        val mark = TimeSource.Monotonic.markNow()
        // A null result means the answer could not be fitted, so nothing is offered.
        val result = completionCaseFactory.createCase().complete(text, offset, answer) ?: return null
        logger.logCompletionPostprocessing(result, answer, mark.elapsedNow().inWholeMilliseconds)
        // The replaced range ends replaceLength characters after the caret: caret at offset 10
        // with replaceLength 3 ends at offset 13, turned back into an LSP position.
        val end = CodeEngineTextDocumentService.toLspPosition(Documents.toPosition(offset + result.replaceLength, text))
        return result to Range(position, end)
    }

    override fun inlineCompletion(params: InlineCompletionParams): CompletableFuture<Either<MutableList<InlineCompletionItem>, InlineCompletionList>> =
        GlobalScope.future {
            // At most one item; a null from complete gives an empty list.
            val items = listOfNotNull(complete(params.textDocument.uri, params.position)?.let { (result, range) -> InlineCompletionItem(result.insertText, range) })
            Either.forRight(InlineCompletionList(items))
        }

    override fun completion(params: CompletionParams): CompletableFuture<Either<MutableList<CompletionItem>, CompletionList>> =
        GlobalScope.future {
            // The label is the trimmed first line of the answer, while the edit puts the whole
            // text over the range.
            val items = listOfNotNull(complete(params.textDocument.uri, params.position)?.let { (result, range) ->
                CompletionItem(result.insertText.lineSequence().first().trim()).apply {
                    kind = CompletionItemKind.Snippet
                    textEdit = Either.forLeft(TextEdit(range, result.insertText))
                }
            })
            // The list is marked complete.
            Either.forRight(CompletionList(false, items))
        }

    /** A caret not inside a word, with nothing but closing brackets, quotes or punctuation after it on its line. */
    override fun isAtCompletablePosition(params: IsAtCompletablePositionParams): CompletableFuture<Boolean> = GlobalScope.future {
        val file = CodeEngineTextDocumentService.resolveAsURItoPath(params.textDocument.uri)
        // Documents the client has not opened answer false.
        if (!isCompletable(file) || !LSPDocumentProvider.doExist(file)) return@future false
        val text = LSPDocumentProvider.textByPath(file)
        val offset = Documents.toOffset(CodeEngineTextDocumentService.toDocumentPosition(params.position), text)
        // The text from the caret to the end of its line.
        val rest = text.substring(offset).substringBefore('\n')
        // Identifier characters on both sides, as with the caret between "fo" and "o" in "foo"; at
        // either end of the text the caret is never inside a word.
        val insideWord = offset > 0 && offset < text.length && Character.isJavaIdentifierPart(text[offset - 1]) && Character.isJavaIdentifierPart(text[offset])
        // For "foo(|);" the rest is ");" and passes; for "|bar" it fails.
        !insideWord && rest.all { it.isWhitespace() || it in ")]}\"';,." }
    }
}
