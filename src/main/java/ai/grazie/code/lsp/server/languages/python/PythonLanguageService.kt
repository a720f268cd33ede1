package ai.grazie.code.lsp.server.languages.python

import ai.grazie.code.lsp.server.Clients
import ai.grazie.code.lsp.server.features.SyntaxHandler
import ai.grazie.code.lsp.server.services.Capabilities
import ai.grazie.code.lsp.server.services.LanguageService

/** What the server offers for Python files. */
class PythonLanguageService(clients: Clients) : LanguageService {
    /**
     * No Completion entry, so Python is missing from the "completion" key but listed under
     * rewrite, definition and documentSymbols.
     */
    override val capabilities: Array<Capabilities> = arrayOf(Capabilities.Rewrite, Capabilities.Definition, Capabilities.DocumentSymbols)

    /** No syntax handler is written for Python, so it has no documentation or fix-issue actions. */
    override val syntaxHandler: SyntaxHandler? = null
}
