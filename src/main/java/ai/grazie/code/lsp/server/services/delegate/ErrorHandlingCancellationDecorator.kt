package ai.grazie.code.lsp.server.services.delegate

import ai.grazie.code.lsp.server.features.CancelParams
import ai.grazie.code.lsp.server.features.CancellationHandler

/** A decorator that shares uniform error handling in all its methods. */
class ErrorHandlingCancellationDecorator(private val delegate: CancellationHandler) :
    BaseErrorHandlingDecorator(), CancellationHandler {

    /**
     * Only the delegate's call runs inside withErrorHandling, so whatever it does on failure
     * applies to cancellation too; this class adds no handling of its own.
     */
    override fun cancelRequest(params: CancelParams) = withErrorHandling { delegate.cancelRequest(params) }

}
