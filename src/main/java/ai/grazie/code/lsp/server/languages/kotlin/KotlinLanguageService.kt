package ai.grazie.code.lsp.server.languages.kotlin

import ai.grazie.code.lsp.server.Clients
import ai.grazie.code.lsp.server.features.DocumentCompletionHandler
import ai.grazie.code.lsp.server.features.SyntaxHandler
import ai.grazie.code.lsp.server.services.Capabilities
import ai.grazie.code.lsp.server.services.LanguageService

/** What the server offers for Kotlin files. */
class KotlinLanguageService(private val clients: Clients) : LanguageService {
    /**
     * The same list as Java, so Kotlin and Java share the completion, rewrite, definition and
     * documentSymbols keys.
     */
    override val capabilities: Array<Capabilities> = arrayOf(Capabilities.Completion, Capabilities.Rewrite, Capabilities.Definition, Capabilities.DocumentSymbols)

    /**
     * Built once per service instance, on the clients this service was given.
     */
    override val completionHandler: DocumentCompletionHandler = KotlinCompletionHandler(clients)

    /** No syntax handler is written for Kotlin, so it has no documentation or fix-issue actions. */
    override val syntaxHandler: SyntaxHandler? = null
}
