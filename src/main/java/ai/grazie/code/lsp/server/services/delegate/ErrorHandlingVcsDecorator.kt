/*
 * Wraps a ConnectableVcsService so that commit-message generation runs inside the inherited
 * withErrorHandling helper. Connect bypasses the helper and forwards only the client, not the
 * server.
 */
package ai.grazie.code.lsp.server.services.delegate

import ai.grazie.code.lsp.server.features.ConnectableVcsService
import ai.grazie.code.lsp.server.features.GenerateCommitMessageParams
import ai.grazie.code.lsp.server.server.LanguageServer
import org.eclipse.lsp4j.services.LanguageClient

class ErrorHandlingVcsDecorator(private val delegate: ConnectableVcsService) : BaseErrorHandlingDecorator(),
    ConnectableVcsService {

    override fun generateCommitMessage(params: GenerateCommitMessageParams) = withErrorHandling {
        delegate.generateCommitMessage(params)
    }

    override fun connect(client: LanguageClient, server: LanguageServer?) = delegate.connect(client)
}
