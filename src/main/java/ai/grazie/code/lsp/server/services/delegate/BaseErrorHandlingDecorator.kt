/*
 * Gives the error-handling decorators one rule for failures, plus a factory for each service
 * interface. withErrorHandling runs a request, turns a synchronous throw into a failed future, and
 * maps every failure to a ResponseErrorException, which lsp4j reports to the client as an error
 * answer. Errors that are already LSP errors pass through unchanged; all others are logged and get
 * a code chosen by their type. The overloads at the end wrap a service in the decorator class that
 * matches its interface.
 */
package ai.grazie.code.lsp.server.services.delegate

import ai.grazie.code.lsp.server.features.AiBackendHTTPException
import ai.grazie.code.lsp.server.features.CancellationHandler
import ai.grazie.code.lsp.server.features.ConnectableChatService
import ai.grazie.code.lsp.server.features.ConnectableCodeService
import ai.grazie.code.lsp.server.features.ConnectableDataService
import ai.grazie.code.lsp.server.features.ConnectableVcsService
import ai.grazie.code.lsp.server.features.EnrichedTextDocumentService
import ai.grazie.code.lsp.server.features.TextDocumentServiceV318
import ai.grazie.utils.mpp.LoggerFactory
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.jsonrpc.messages.ResponseError
import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode

/**
 * Turns every failure of a request, thrown at once or completing its future, into an LSP error
 * answer with the failure's message, and logs it.
 */
abstract class BaseErrorHandlingDecorator {
    /**
     * A null future from block is answered with a completed null result and nothing is mapped.
     */
    protected fun <T> withErrorHandling(block: () -> CompletableFuture<T>?): CompletableFuture<T> {
        val future = try {
            block() ?: return CompletableFuture.completedFuture(null)
        } catch (e: Throwable) {
            // A synchronous throw becomes a failed future, so both kinds of failure go through the
            // same handle step.
            CompletableFuture.failedFuture(e)
        }
        // handle sees every outcome; the throw inside it fails the returned future, with the
        // ResponseErrorException wrapped in a CompletionException.
        return future.handle { value, error -> if (error == null) value else throw toResponseError(error) }
    }

    private fun toResponseError(error: Throwable): ResponseErrorException {
        // Failures of a dependent stage arrive wrapped in a CompletionException, so one level is
        // unwrapped: CompletionException(IOException("x")) is mapped as the IOException with
        // message "x".
        val cause = if (error is CompletionException && error.cause != null) error.cause!! else error
        // An existing LSP error keeps its own code and message and is not logged again.
        if (cause is ResponseErrorException) return cause
        logger.error(cause) { "Request failed: ${cause.message}" }
        // Backend HTTP failures become RequestFailed; any other failure, such as an
        // IllegalStateException, becomes InternalError.
        val code = if (cause is AiBackendHTTPException) ResponseErrorCode.RequestFailed else ResponseErrorCode.InternalError
        // A null message falls back to toString(), so the answer carries the exception's class
        // name at least.
        return ResponseErrorException(ResponseError(code, cause.message ?: cause.toString(), null))
    }

    private companion object {
        /**
         * One logger named after the base class, shared by all decorators.
         */
        val logger = LoggerFactory.create(BaseErrorHandlingDecorator::class.qualifiedName!!)
    }
}

/**
 * The overload is picked by the static type of the argument, so a service is wrapped as the
 * interface it is passed as.
 */
fun withErrorHandling(service: EnrichedTextDocumentService): EnrichedTextDocumentService = ErrorHandlingTextDocumentDecorator(service)

fun withErrorHandling(service: TextDocumentServiceV318): TextDocumentServiceV318 = ErrorHandlingTextDocumentV318Decorator(service)

fun withErrorHandling(service: ConnectableVcsService): ConnectableVcsService = ErrorHandlingVcsDecorator(service)

fun withErrorHandling(service: ConnectableChatService): ConnectableChatService = ErrorHandlingChatDecorator(service)

fun withErrorHandling(service: ConnectableCodeService): ConnectableCodeService = ErrorHandlingCodeDecorator(service)

fun withErrorHandling(service: ConnectableDataService): ConnectableDataService = ErrorHandlingDataDecorator(service)

fun withErrorHandling(service: CancellationHandler): CancellationHandler = ErrorHandlingCancellationDecorator(service)
