/*
 * Declares the C# language service: the capabilities it reports and the syntax handler its
 * documentation and fix-issue actions run on.
 */
package ai.grazie.code.lsp.server.languages.csharp

import ai.grazie.code.lsp.server.Clients
import ai.grazie.code.lsp.server.features.SyntaxHandler
import ai.grazie.code.lsp.server.services.Capabilities
import ai.grazie.code.lsp.server.services.LanguageService

/** What the server offers for C# files. */
class CsharpLanguageService(clients: Clients) : LanguageService {
    /**
     * The list has no Completion, Definition or DocumentSymbols entry.
     */
    override val capabilities: Array<Capabilities> = arrayOf(Capabilities.Rewrite, Capabilities.Documentation, Capabilities.FixIssues)

    /**
     * The handler is a shared object, not one built per instance.
     */
    override val syntaxHandler: SyntaxHandler = CSharpSyntaxHandler
}
