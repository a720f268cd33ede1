/*
 * Wires three small request handlers: an error-handling wrapper for the models handler,
 * cancellation of running requests by their UUID, and inline completion passed straight to the
 * text document service.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.lsp.server.features.CancelParams
import ai.grazie.code.lsp.server.features.CancellableCoroutineManager
import ai.grazie.code.lsp.server.features.CancellationHandler
import ai.grazie.code.lsp.server.features.InlineCompletionItem
import ai.grazie.code.lsp.server.features.InlineCompletionList
import ai.grazie.code.lsp.server.features.InlineCompletionParams
import ai.grazie.code.lsp.server.features.ModelsHandler
import ai.grazie.code.lsp.server.features.EnrichedTextDocumentService
import ai.grazie.code.lsp.server.features.TextDocumentServiceV318
import java.util.UUID
import java.util.concurrent.CompletableFuture
import org.eclipse.lsp4j.jsonrpc.messages.Either

fun withErrorHandling(service: ModelsHandler): ModelsHandler = ErrorHandlingModelsDecorator(service)

class CodeEngineCancellationService(private val coroutineManager: CancellableCoroutineManager) : CancellationHandler {
    // The request id must be a UUID string; UUID.fromString throws IllegalArgumentException on any
    // other id, before anything is looked up or cancelled.
    override fun cancelRequest(params: CancelParams): CompletableFuture<Boolean> {
        val uuid = UUID.fromString(params.id)
        // Read before cancelling, so the answer tells whether the request was still running; an
        // unknown or finished id gives false.
        val running = coroutineManager.activeCoroutines[uuid]?.isActive == true
        // Called whatever the lookup found.
        coroutineManager.cancel(uuid)
        return CompletableFuture.completedFuture(running)
    }
}

/** Serves `textDocument/inlineCompletion` through the text document service. */
class CodeEngineTextDocumentServiceV318(private val textDocumentService: EnrichedTextDocumentService) : TextDocumentServiceV318 {
    /**
     * Returns the delegate's future unchanged.
     */
    override fun inlineCompletion(params: InlineCompletionParams): CompletableFuture<Either<MutableList<InlineCompletionItem>, InlineCompletionList>> =
        textDocumentService.inlineCompletion(params)
}
