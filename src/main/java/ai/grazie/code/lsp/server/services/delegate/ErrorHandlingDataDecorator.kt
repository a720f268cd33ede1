/*
 * Wraps a ConnectableDataService so that dataframe explanation and chart generation each run
 * through the inherited withErrorHandling helper, while connect forwards directly.
 */
package ai.grazie.code.lsp.server.services.delegate

import ai.grazie.code.lsp.server.features.BaseStreamingResponse
import ai.grazie.code.lsp.server.features.ConnectableDataService
import ai.grazie.code.lsp.server.features.DefaultDataframeOnlyParams
import ai.grazie.code.lsp.server.server.LanguageServer
import java.util.concurrent.CompletableFuture
import org.eclipse.lsp4j.services.LanguageClient

/** A decorator that shares uniform error handling in all its methods and delegates all unhandled calls to upstream. */
class ErrorHandlingDataDecorator(private val delegate: ConnectableDataService) : BaseErrorHandlingDecorator(),
    ConnectableDataService {

    override fun explainDataframe(params: DefaultDataframeOnlyParams) = withErrorHandling {
        delegate.explainDataframe(params)
    }

    /**
     * Declares the streaming-response future type explicitly rather than relying on inference.
     */
    override fun generateChart(params: DefaultDataframeOnlyParams)
            : CompletableFuture<BaseStreamingResponse> = withErrorHandling {
        delegate.generateChart(params)
    }

    /**
     * Passes on just the client and drops the server argument. This call is not wrapped.
     */
    override fun connect(client: LanguageClient, server: LanguageServer?) = delegate.connect(client)
}
