/*
 * Wraps a TextDocumentServiceV318 whose one overridden request, inline completion, is forwarded
 * through the inherited withErrorHandling helper. This gives the narrower interface the same
 * wrapping as the full text-document decorator, with no state beyond the delegate.
 */
package ai.grazie.code.lsp.server.services.delegate

import ai.grazie.code.lsp.server.features.InlineCompletionItem
import ai.grazie.code.lsp.server.features.InlineCompletionList
import ai.grazie.code.lsp.server.features.InlineCompletionParams
import ai.grazie.code.lsp.server.features.TextDocumentServiceV318
import java.util.concurrent.CompletableFuture
import org.eclipse.lsp4j.jsonrpc.messages.Either

class ErrorHandlingTextDocumentV318Decorator(private val delegate: TextDocumentServiceV318) : BaseErrorHandlingDecorator(), TextDocumentServiceV318 {
    override fun inlineCompletion(params: InlineCompletionParams):
            CompletableFuture<Either<MutableList<InlineCompletionItem>, InlineCompletionList>> =
        withErrorHandling {
            delegate.inlineCompletion(params)
        }
}
