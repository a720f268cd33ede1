/*
 * Wraps a ModelsHandler so that its chat call runs through the base decorator's withErrorHandling
 * before the result reaches the caller.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.lsp.server.features.Model
import ai.grazie.code.lsp.server.features.ModelsHandler
import ai.grazie.code.lsp.server.services.delegate.BaseErrorHandlingDecorator

import java.util.concurrent.CompletableFuture

class ErrorHandlingModelsDecorator(
    private val delegate: ModelsHandler
) : BaseErrorHandlingDecorator(), ModelsHandler {

    override fun chat(): CompletableFuture<List<Model>> = withErrorHandling { delegate.chat() }
}
