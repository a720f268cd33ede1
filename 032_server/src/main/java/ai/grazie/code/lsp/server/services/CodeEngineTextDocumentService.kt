package ai.grazie.code.lsp.server.services

import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.lsp.server.features.CodeActionsHandler
import ai.grazie.code.lsp.server.features.EnrichedTextDocumentService
import ai.grazie.code.lsp.server.features.InlineCompletionItem
import ai.grazie.code.lsp.server.features.InlineCompletionList
import ai.grazie.code.lsp.server.features.InlineCompletionParams
import ai.grazie.code.lsp.server.features.IsAtCompletablePositionParams
import ai.grazie.code.lsp.server.features.LSPDocumentProvider
import ai.grazie.utils.mpp.LoggerFactory
import java.net.URI
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.CompletionItem
import org.eclipse.lsp4j.CompletionList
import org.eclipse.lsp4j.CompletionParams
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.DidSaveTextDocumentParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.jsonrpc.messages.Either

/**
 * Keeps the opened documents in [LSPDocumentProvider] as the client edits them, and answers the
 * text document requests through the language service of each document's language.
 */
class CodeEngineTextDocumentService(private val codeActionsHandler: CodeActionsHandler) : EnrichedTextDocumentService {
    companion object {
        private val logger = LoggerFactory.create(CodeEngineTextDocumentService::class.qualifiedName!!)

        fun resolveAsURItoPath(uri: String): Path = Path.of(URI.create(uri))

        fun toLspPosition(position: DocumentProvider.Position): Position = Position(position.line, position.column)

        fun toDocumentPosition(position: Position): DocumentProvider.Position = DocumentProvider.Position(position.line, position.character)

        fun toDocumentRange(range: Range): DocumentProvider.DocumentRange =
            DocumentProvider.DocumentRange(toDocumentPosition(range.start), toDocumentPosition(range.end))
    }

    private val languageServices = ConcurrentHashMap<Language, LanguageService>()

    override fun addLanguageService(language: Language, service: LanguageService) {
        languageServices[language] = service
    }

    /** The service of the document's language; a language the server does not support throws. */
    private fun languageService(uri: String): LanguageService {
        val language = JVMLanguageProvider.language(resolveAsURItoPath(uri))
        return languageServices[language] ?: throw UnsupportedOperationException("Unsupported language ${language.name} of $uri")
    }

    override fun didOpen(params: DidOpenTextDocumentParams) {
        LSPDocumentProvider.openDocument(resolveAsURItoPath(params.textDocument.uri), params.textDocument.text)
    }

    /** A change with a range replaces that range (incremental sync); one without replaces the whole text. */
    override fun didChange(params: DidChangeTextDocumentParams) {
        val path = resolveAsURItoPath(params.textDocument.uri)
        runBlocking {
            params.contentChanges.forEach { change ->
                LSPDocumentProvider.Edit.setText(path, change.text, change.range?.let(::toDocumentRange))
            }
        }
    }

    override fun didClose(params: DidCloseTextDocumentParams) {
        LSPDocumentProvider.closeDocument(resolveAsURItoPath(params.textDocument.uri))
    }

    /** A save that carries the text makes it the document's text. */
    override fun didSave(params: DidSaveTextDocumentParams) {
        val text = params.text ?: return
        runBlocking { LSPDocumentProvider.Edit.setText(resolveAsURItoPath(params.textDocument.uri), text, null) }
    }

    override fun codeAction(params: CodeActionParams): CompletableFuture<MutableList<Either<Command, CodeAction>>> {
        val service = languageService(params.textDocument.uri)
        val actions = codeActionsHandler.codeActions(params, service).map { Either.forRight<Command, CodeAction>(it) }
        return CompletableFuture.completedFuture(actions.toMutableList())
    }

    override fun completion(position: CompletionParams): CompletableFuture<Either<MutableList<CompletionItem>, CompletionList>> =
        languageService(position.textDocument.uri).completionHandler.completion(position)

    override fun inlineCompletion(params: InlineCompletionParams): CompletableFuture<Either<MutableList<InlineCompletionItem>, InlineCompletionList>> =
        languageService(params.textDocument.uri).completionHandler.inlineCompletion(params)

    override fun isAtCompletablePosition(params: IsAtCompletablePositionParams): CompletableFuture<Boolean> =
        languageService(params.textDocument.uri).completionHandler.isAtCompletablePosition(params)

    override fun buildSymbolIndex(workspaceFolder: WorkspaceFolder) {
        TODO_SYMBOL_INDEX
    }
}
