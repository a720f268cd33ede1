/*
 * Plugs Kotlin into the shared completion handler. The base class gets the Kotlin language set and
 * the ignore paths. This class chooses between one-line and multi-line AI tasks and supplies a
 * factory backed by a Kotlin parser.
 */
package ai.grazie.code.lsp.server.languages.kotlin

import ai.grazie.code.features.completion.tasks.AiCompletionTask
import ai.grazie.code.features.completion.tasks.kotlin.KotlinAiMultiLineCompletionTask
import ai.grazie.code.features.completion.tasks.kotlin.KotlinAiOneLineCompletionTask
import ai.grazie.code.features.kotlin.cli.completion.context.kotlinPathsToIgnore
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.code.insight.jvm.JVMWorkspaceProvider
import ai.grazie.code.lsp.server.Clients
import ai.grazie.code.lsp.server.features.BaseCompletionHandler
import ai.grazie.code.lsp.server.features.LSPDocumentProvider
import ai.grazie.code.lsp.server.features.completion.CompletionCaseFactory
import ai.grazie.code.lsp.server.services.CodeEngineWorkspaceService
import ai.grazie.nlp.encoder.starcoder.StarCoderTextEncoder
import java.nio.file.Path

/**
 * Constructor arguments are positional and must keep the order BaseCompletionHandler expects.
 */
class KotlinCompletionHandler(clients: Clients) : BaseCompletionHandler(
    clients,
    LanguageSet.Completion.Jet.kotlin,
    kotlinPathsToIgnore
) {
    /**
     * Builds a new JVMWorkspaceProvider on each call, reading workspaceFoldersAsSetFiles at that
     * moment rather than once for the handler.
     */
    override fun createCompletionTask(encoder: StarCoderTextEncoder, isMultiline: Boolean): AiCompletionTask<Path> =
        if (isMultiline)
            /**
             * Multi-line requests take this branch. The one-line task below gets the same four
             * arguments in the same order.
             */
            KotlinAiMultiLineCompletionTask(
                LSPDocumentProvider,
                JVMWorkspaceProvider(CodeEngineWorkspaceService.workspaceFoldersAsSetFiles),
                JVMFileSystemProvider.Select,
                encoder
            )
        else
            KotlinAiOneLineCompletionTask(
                LSPDocumentProvider,
                JVMWorkspaceProvider(CodeEngineWorkspaceService.workspaceFoldersAsSetFiles),
                JVMFileSystemProvider.Select,
                encoder
            )

    /**
     * Delegates to kotlinCompletionCaseFactory, whose getter creates a new factory on every read.
     */
    override val completionCaseFactory: CompletionCaseFactory
        get() = kotlinCompletionCaseFactory
}
