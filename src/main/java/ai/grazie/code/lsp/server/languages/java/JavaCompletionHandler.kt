/*
 * Plugs Java into the shared completion handler. The base class gets the Java language set and the
 * ignore paths. This class picks an AI completion task for each request and supplies a
 * completion-case factory backed by a Java parser.
 */
package ai.grazie.code.lsp.server.languages.java

import ai.grazie.code.features.completion.tasks.AiCompletionTask
import ai.grazie.code.features.completion.tasks.java.JavaAiOneLineCompletionTask
import ai.grazie.code.features.completion.tasks.kotlin.KotlinAiMultiLineCompletionTask
import ai.grazie.code.features.java.cli.completion.context.javaPathsToIgnore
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
 * Constructor arguments are positional, so their order must match what BaseCompletionHandler
 * expects.
 */
class JavaCompletionHandler(clients: Clients) : BaseCompletionHandler(
    clients,
    LanguageSet.Completion.Jet.java,
    javaPathsToIgnore,
) {
    /**
     * Each call builds a new task and a new JVMWorkspaceProvider, reading
     * workspaceFoldersAsSetFiles at call time. Both branches pass the same providers and encoder,
     * and only isMultiline picks the task type.
     */
    override fun createCompletionTask(encoder: StarCoderTextEncoder, isMultiline: Boolean): AiCompletionTask<Path> {
        return if (isMultiline)
            KotlinAiMultiLineCompletionTask(
                LSPDocumentProvider,
                JVMWorkspaceProvider(CodeEngineWorkspaceService.workspaceFoldersAsSetFiles),
                JVMFileSystemProvider.Select,
                encoder
            )
        else
            JavaAiOneLineCompletionTask(
                LSPDocumentProvider,
                JVMWorkspaceProvider(CodeEngineWorkspaceService.workspaceFoldersAsSetFiles),
                JVMFileSystemProvider.Select,
                encoder
            )
    }

    /**
     * Delegates to the top-level javaCompletionCaseFactory, whose getter builds a new factory on
     * every read.
     */
    override val completionCaseFactory: CompletionCaseFactory
        get() = javaCompletionCaseFactory
}
