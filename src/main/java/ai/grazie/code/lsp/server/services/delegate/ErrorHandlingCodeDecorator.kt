/*
 * Wraps a ConnectableCodeService so that its six code actions each run their delegate call through
 * the inherited withErrorHandling helper: documenting, rewriting, finding errors, generating,
 * explaining and converting snippets. Registering language services and connecting are passed
 * straight to the delegate without that wrapping.
 */
package ai.grazie.code.lsp.server.services.delegate

import ai.grazie.code.files.model.Language
import ai.grazie.code.lsp.server.features.CodeConvertSnippetParams
import ai.grazie.code.lsp.server.features.CodeDocumentParams
import ai.grazie.code.lsp.server.features.CodeExplainParams
import ai.grazie.code.lsp.server.features.CodeFindErrorsParams
import ai.grazie.code.lsp.server.features.CodeGenerateParams
import ai.grazie.code.lsp.server.features.CodeRewriteParams
import ai.grazie.code.lsp.server.features.ConnectableCodeService
import ai.grazie.code.lsp.server.server.LanguageServer
import ai.grazie.code.lsp.server.services.LanguageService
import org.eclipse.lsp4j.services.LanguageClient

/** A decorator that shares uniform error handling in all its methods and delegates all unhandled calls to upstream. */
class ErrorHandlingCodeDecorator(
    private val delegate: ConnectableCodeService
) : BaseErrorHandlingDecorator(), ConnectableCodeService {
    override fun document(params: CodeDocumentParams) = withErrorHandling { delegate.document(params) }

    override fun rewrite(params: CodeRewriteParams) = withErrorHandling { delegate.rewrite(params) }

    override fun findErrors(params: CodeFindErrorsParams) = withErrorHandling { delegate.findErrors(params) }

    override fun generate(params: CodeGenerateParams) = withErrorHandling { delegate.generate(params) }

    override fun explain(params: CodeExplainParams) = withErrorHandling { delegate.explain(params) }

    override fun convertSnippet(params: CodeConvertSnippetParams) = withErrorHandling { 
            delegate.convertSnippet(params) 
        }

    /**
     * Registration is forwarded unwrapped, so any exception from the delegate reaches the caller
     * directly.
     */
    override fun addLanguageService(language: Language, service: LanguageService) =
        delegate.addLanguageService(language, service)

    /**
     * Only the client is passed on. The nullable server argument is not forwarded to the delegate.
     */
    override fun connect(client: LanguageClient, server: LanguageServer?) = delegate.connect(client)
}
