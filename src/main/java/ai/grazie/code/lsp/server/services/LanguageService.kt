/*
 * Defines the per-language service contract and a companion that maps each supported Language to
 * its concrete service. Optional features fail by default: completion throws, and documentation
 * depends on a syntax handler. The companion also builds one cached syntax node provider, which
 * the Kotlin, Python and Java resolve providers and symbol collectors all share.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.common.resolve.CommonLocalResolveProvider
import ai.grazie.code.features.common.resolve.CommonSymbolCollector
import ai.grazie.code.features.java.JavaPsiParser
import ai.grazie.code.features.java.resolve.JavaLocalResolveProvider
import ai.grazie.code.features.java.resolve.JavaSymbolCollector
import ai.grazie.code.features.kotlin.resolve.KotlinLocalResolveProvider
import ai.grazie.code.features.kotlin.resolve.KotlinSymbolCollector
import ai.grazie.code.features.python.resolve.PythonLocalResolveProvider
import ai.grazie.code.features.python.resolve.PythonSymbolCollector
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.code.insight.psi.fleet.CachedSyntaxNodeProvider
import ai.grazie.code.lsp.server.Clients
import ai.grazie.code.lsp.server.features.DocumentCompletionHandler
import ai.grazie.code.lsp.server.features.DocumentationSupportHandler
import ai.grazie.code.lsp.server.features.DocumentationTargetSearchingSupportHandler
import ai.grazie.code.lsp.server.features.LSPDocumentProvider
import ai.grazie.code.lsp.server.features.SyntaxHandler
import ai.grazie.code.lsp.server.languages.cpp.CppLanguageService
import ai.grazie.code.lsp.server.languages.csharp.CsharpLanguageService
import ai.grazie.code.lsp.server.languages.java.JavaLanguageService
import ai.grazie.code.lsp.server.languages.javascript.JavaScriptLanguageService
import ai.grazie.code.lsp.server.languages.kotlin.KotlinLanguageService
import ai.grazie.code.lsp.server.languages.python.PythonLanguageService
import ai.grazie.code.lsp.server.languages.typescript.TypeScriptLanguageService

import fleet.com.jetbrains.python.PythonPsiParser
import fleet.org.jetbrains.kotlin.KotlinPsiParser

import java.nio.file.Path

interface LanguageService {
    val capabilities: Array<Capabilities>

    /**
     * Throws unless an implementation overrides it, so callers should check the capabilities
     * first.
     */
    val completionHandler: DocumentCompletionHandler
        get() = throw UnsupportedOperationException("Completion is not supported for this language")

    /**
     * A null value here also makes documentationSupportHandler throw.
     */
    val syntaxHandler: SyntaxHandler?

    val documentationSupportHandler: DocumentationSupportHandler
        get() = syntaxHandler?.let {
            // The getter has no backing field, so every read wraps the syntax handler in a new
            // DocumentationTargetSearchingSupportHandler.
            DocumentationTargetSearchingSupportHandler(it)
        } ?: throw UnsupportedOperationException("Documentation is not supported for this language")

    companion object {
        // Throws IllegalArgumentException for any language outside the listed branches, and builds
        // a new service on each call.
        fun createService(clients: Clients, language: Language): LanguageService =
            when (language) {
                Language.kotlin -> KotlinLanguageService(clients)
                Language.python -> PythonLanguageService(clients)
                Language.java -> JavaLanguageService(clients)
                Language.cSharp -> CsharpLanguageService(clients)
                // C and C++ share one service implementation.
                Language.c, Language.cpp -> CppLanguageService(clients)
                Language.javaScript -> JavaScriptLanguageService(clients)
                Language.typeScript -> TypeScriptLanguageService(clients)
                else -> throw IllegalArgumentException("Unsupported language: $language")
            }


        // Lists the same eight languages that createService accepts, so adding a branch there
        // requires adding it here too.
        val supportedLanguages: LanguageSet = LanguageSet.of(
            Language.kotlin, Language.python, Language.java, Language.cSharp, Language.c, Language.cpp, Language.javaScript, Language.typeScript
        )

        // Only Kotlin, Java and Python have parsers, so syntax nodes exist only for these three
        // languages. The parsers are given as factory lambdas, not instances.
        private val syntaxNodeProvider: CachedSyntaxNodeProvider<Path> = CachedSyntaxNodeProvider(
            JVMLanguageProvider, JVMDocumentProvider,
            mapOf(
                Language.kotlin to { KotlinPsiParser() },
                Language.java to { JavaPsiParser() },
                Language.python to { PythonPsiParser() },
            )
        )

        // Covers only the three parsed languages, even though more languages are supported for
        // services.
        val supportedLocalResolveProviders: List<CommonLocalResolveProvider<Path, Path>> = listOf(
            KotlinLocalResolveProvider(JVMLanguageProvider, LSPDocumentProvider, syntaxNodeProvider),
            PythonLocalResolveProvider(JVMLanguageProvider, LSPDocumentProvider, syntaxNodeProvider),
            JavaLocalResolveProvider(JVMLanguageProvider, LSPDocumentProvider, syntaxNodeProvider),
        )

        // Uses the same document and syntax node providers as the resolve providers, so both share
        // one syntax node cache.
        val supportSymbolCollectors: List<CommonSymbolCollector<Path>> = listOf(
            KotlinSymbolCollector(JVMLanguageProvider, LSPDocumentProvider, syntaxNodeProvider),
            PythonSymbolCollector(JVMLanguageProvider, LSPDocumentProvider, syntaxNodeProvider),
            JavaSymbolCollector(JVMLanguageProvider, LSPDocumentProvider, syntaxNodeProvider),
        )
    }
}
