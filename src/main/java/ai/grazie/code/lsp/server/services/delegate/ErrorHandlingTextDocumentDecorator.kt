/*
 * Wraps an EnrichedTextDocumentService and splits its methods into two groups. Requests that
 * return a CompletableFuture run their delegate call inside the inherited withErrorHandling
 * helper: symbols, completion, inline completion, definition, completable-position checks and code
 * actions. Document lifecycle notifications (open, change, close, save), symbol-index building and
 * language-service registration go straight to the delegate. Exceptions they raise therefore do
 * not pass through that helper. No state is kept here besides the delegate.
 */
package ai.grazie.code.lsp.server.services.delegate

import ai.grazie.code.files.model.Language
import ai.grazie.code.lsp.server.features.EnrichedTextDocumentService
import ai.grazie.code.lsp.server.features.InlineCompletionItem
import ai.grazie.code.lsp.server.features.InlineCompletionList
import ai.grazie.code.lsp.server.features.InlineCompletionParams
import ai.grazie.code.lsp.server.features.IsAtCompletablePositionParams
import ai.grazie.code.lsp.server.services.LanguageService
import java.util.concurrent.CompletableFuture
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.CompletionItem
import org.eclipse.lsp4j.CompletionList
import org.eclipse.lsp4j.CompletionParams
import org.eclipse.lsp4j.DefinitionParams
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.DidSaveTextDocumentParams
import org.eclipse.lsp4j.DocumentSymbol
import org.eclipse.lsp4j.DocumentSymbolParams
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.LocationLink
import org.eclipse.lsp4j.SymbolInformation
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.jsonrpc.messages.Either

/** A decorator that shares uniform error handling in all its methods and delegates all unhandled calls to upstream. */
class ErrorHandlingTextDocumentDecorator(private val delegate: EnrichedTextDocumentService) :
        BaseErrorHandlingDecorator(), EnrichedTextDocumentService {
    override fun documentSymbol(params: DocumentSymbolParams): CompletableFuture<MutableList<Either<SymbolInformation, DocumentSymbol>>> =
        withErrorHandling {
            delegate.documentSymbol(params)
        }

    /**
     * The nullable CompletionParams is handed on as received, leaving any null check to the
     * delegate.
     */
    override fun completion(position: CompletionParams?): CompletableFuture<Either<MutableList<CompletionItem>, CompletionList>> =
        withErrorHandling {
            delegate.completion(position)
        }

    override fun inlineCompletion(params: InlineCompletionParams):
            CompletableFuture<Either<MutableList<InlineCompletionItem>, InlineCompletionList>> =
        withErrorHandling {
            delegate.inlineCompletion(params)
        }

    override fun definition(params: DefinitionParams): CompletableFuture<Either<MutableList<out Location>, MutableList<out LocationLink>>> =
        withErrorHandling {
            delegate.definition(params)
        }

    /**
     * The four did* notifications are forwarded directly, with their possibly null params, outside
     * withErrorHandling.
     */
    override fun didOpen(params: DidOpenTextDocumentParams?) = delegate.didOpen(params)

    override fun didChange(params: DidChangeTextDocumentParams?) = delegate.didChange(params)

    override fun didClose(params: DidCloseTextDocumentParams?) = delegate.didClose(params)

    override fun didSave(params: DidSaveTextDocumentParams?) = delegate.didSave(params)

    override fun isAtCompletablePosition(params: IsAtCompletablePositionParams): CompletableFuture<Boolean> =
        withErrorHandling {
            delegate.isAtCompletablePosition(params)
        }

    /**
     * Index building runs unwrapped, so whatever the delegate does or throws for this folder
     * reaches the caller unchanged.
     */
    override fun buildSymbolIndex(workspaceFolder: WorkspaceFolder) = delegate.buildSymbolIndex(workspaceFolder)

    override fun addLanguageService(language: Language, service: LanguageService) =
        delegate.addLanguageService(language, service)

    /**
     * Unlike the other requests, the params may be null and the result type is a nullable future.
     * Both pass through exactly as withErrorHandling returns them.
     */
    override fun codeAction(params: CodeActionParams?): CompletableFuture<MutableList<Either<Command, CodeAction>>>? =
        withErrorHandling {
            delegate.codeAction(params)
        }
}
