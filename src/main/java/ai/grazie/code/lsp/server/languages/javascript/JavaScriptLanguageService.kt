package ai.grazie.code.lsp.server.languages.javascript

import ai.grazie.code.lsp.server.Clients
import ai.grazie.code.lsp.server.features.SyntaxHandler
import ai.grazie.code.lsp.server.services.Capabilities
import ai.grazie.code.lsp.server.services.LanguageService

/** What the server offers for JavaScript files. */
class JavaScriptLanguageService(clients: Clients) : LanguageService {
    /**
     * Rewrite only, so JavaScript appears just under "rewrite" and "allLanguages" in the
     * capability map.
     */
    override val capabilities: Array<Capabilities> = arrayOf(Capabilities.Rewrite)

    /** No syntax handler is written for JavaScript, so it has no documentation or fix-issue actions. */
    override val syntaxHandler: SyntaxHandler? = null
}
