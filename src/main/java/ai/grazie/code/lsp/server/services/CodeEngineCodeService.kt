/*
 * Serves the LSP code requests for documentation, rewrite, error finding, generation, explanation
 * and snippet conversion. Each request goes to a feature object built from the current features
 * client, and the streaming work runs in a cancellable coroutine keyed by a fresh random UUID. The
 * feature objects are rebuilt whenever the auth-info or server provider notifies, and are all
 * nulled when no features client is available; every request then fails with an "Unauthorized"
 * future. Each request method returns the UUID string at once, or hands it to the documentation
 * handler, so the client can match it to later streamed output. connect must run before anything
 * reads client, and addLanguageService must register a language before document can handle it.
 */
package ai.grazie.code.lsp.server.services

import ai.grazie.code.features.code.CodeConvertSnippetFeature
import ai.grazie.code.features.code.CodeExplainFeature
import ai.grazie.code.features.code.CodeFindErrorsFeature
import ai.grazie.code.features.code.CodeGenerateFeature
import ai.grazie.code.features.code.CodeRewriteFeature
import ai.grazie.code.features.code.FleetGenerateDocumentationFeature
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.lsp.server.Clients
import ai.grazie.code.lsp.server.features.BaseStreamingResponse
import ai.grazie.code.lsp.server.features.CancellableCoroutineManager
import ai.grazie.code.lsp.server.features.CodeConvertSnippetParams
import ai.grazie.code.lsp.server.features.CodeDocumentParams
import ai.grazie.code.lsp.server.features.CodeDocumentResponse
import ai.grazie.code.lsp.server.features.CodeExplainParams
import ai.grazie.code.lsp.server.features.CodeFindErrorsParams
import ai.grazie.code.lsp.server.features.CodeGenerateParams
import ai.grazie.code.lsp.server.features.CodeRewriteParams
import ai.grazie.code.lsp.server.features.CodeRewriteResponse
import ai.grazie.code.lsp.server.features.ConnectableCodeService
import ai.grazie.code.lsp.server.features.LSPDocumentProvider
import ai.grazie.code.lsp.server.features.findReasonableModificationRange
import ai.grazie.code.lsp.server.features.toCETextRange
import ai.grazie.code.lsp.server.features.toLspRange
import ai.grazie.code.lsp.server.server.LanguageServer
import ai.grazie.utils.mpp.LoggerFactory

import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CompletableFuture

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking

import org.eclipse.lsp4j.services.LanguageClient

/**
 * Implements ConnectableCodeService; clients supplies the features client and the providers it
 * subscribes to, and coroutineManager owns every launched stream so each one can be cancelled by
 * its UUID.
 */
internal class CodeEngineCodeService(private val clients: Clients, private val coroutineManager: CancellableCoroutineManager)
        : ConnectableCodeService {
    companion object {
        /**
         * Named after the fully qualified class name; qualifiedName is non-null for a named class,
         * so the !! does not throw.
         */
        internal val logger = LoggerFactory.create(CodeEngineCodeService::class.qualifiedName!!)
    }

    internal val streamingMethod = "code/messageChunk"
    /**
     * A null in these feature fields means the features client was null at the last rebuild; each
     * request method checks its own field before doing any work.
     */
    private var codeDocumentFeature: FleetGenerateDocumentationFeature<Path, Path>? = null
    private var codeRewriteFeature: CodeRewriteFeature<Path, Path>? = null
    private var codeFindErrorsFeature: CodeFindErrorsFeature<Path, Path>? = null
    private var codeGenerateFeature: CodeGenerateFeature<Path, Path>? = null
    private var codeExplainFeature: CodeExplainFeature<Path, Path>? = null
    private var codeConvertSnippetFeature: CodeConvertSnippetFeature? = null
    /**
     * Set only by connect; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var client: LanguageClient
    /**
     * Keyed by language; registering the same language twice keeps the last service.
     */
    private val languageServices: MutableMap<Language, LanguageService> = mutableMapOf()

    /**
     * Builds the features once, then again on every auth or server change, so requests always use
     * the client that was current at the last notification.
     */
    init {
        tryCreateFeatures()

        this.clients.authInfoProvider.subscribe { tryCreateFeatures() }
        this.clients.grazieServerProvider.subscribe { tryCreateFeatures() }
    }

    /**
     * Each feature gets its own tasksWithStreamData() result from the same features client.
     */
    private fun tryCreateFeatures() {
        val codeClient = clients.featuresClient.get()
        if (codeClient != null) {
            codeDocumentFeature = FleetGenerateDocumentationFeature(LSPDocumentProvider, JVMLanguageProvider, codeClient.tasksWithStreamData())
            codeRewriteFeature = CodeRewriteFeature(LSPDocumentProvider, JVMLanguageProvider, codeClient.tasksWithStreamData())
            codeFindErrorsFeature = CodeFindErrorsFeature(LSPDocumentProvider, JVMLanguageProvider, codeClient.tasksWithStreamData())
            codeGenerateFeature = CodeGenerateFeature(LSPDocumentProvider, JVMLanguageProvider, codeClient.tasksWithStreamData())
            codeExplainFeature = CodeExplainFeature(LSPDocumentProvider, JVMLanguageProvider, codeClient.tasksWithStreamData())
            codeConvertSnippetFeature = CodeConvertSnippetFeature(codeClient.tasksWithStreamData())
        } else {
            codeDocumentFeature = null
            codeRewriteFeature = null
            codeFindErrorsFeature = null
            codeGenerateFeature = null
            codeExplainFeature = null
            codeConvertSnippetFeature = null
        }
    }

    /**
     * The server argument is ignored; only the client is kept.
     */
    override fun connect(client: LanguageClient, server: LanguageServer?) {
        this.client = client
    }

    override fun addLanguageService(language: Language, service: LanguageService) {
        languageServices[language] = service
    }

    override fun document(params: CodeDocumentParams): CompletableFuture<CodeDocumentResponse> {
        if (codeDocumentFeature == null) {
            return CompletableFuture.failedFuture(Exception("Unauthorized"))
        }

        // Copying the mutable field into a local val fixes one feature instance for this request,
        // even if a provider callback swaps the field while the stream runs.
        val codeDocumentFeature = codeDocumentFeature ?: return CompletableFuture.failedFuture(Exception("Unauthorized"))

        // One UUID serves as the cancellation key for coroutineManager and, as a string, as the id
        // returned to the client.
        val uuid = UUID.randomUUID()
        val uuidAsString = uuid.toString()

        // runBlocking holds the calling thread until the language is resolved.
        val language = runBlocking { documentLanguage(params) }
        // An unsupported language throws directly from this method instead of producing a failed
        // future.
        if (!LanguageService.supportedLanguages.contains(language)) {
            throw IllegalArgumentException("Unsupported file type: ${params.uri}")
        }
        // A supported language with no registered service throws IllegalStateException through
        // error().
        val service = languageServices[language] ?: error("No service for language: $language")

        // The language's documentation handler decides where to insert; it calls
        // startCodeGeneration with the target file, range, id and newline flag, and only then is
        // documentStream launched under this request's UUID.
        return service.documentationSupportHandler.document(
            params, uuidAsString,
            startCodeGeneration = { targetFile, range, id, addNewlineAfter ->
                coroutineManager.launchCancellable(uuid) {
                    documentStream(
                        this@CodeEngineCodeService,
                        uuidAsString,
                        codeDocumentFeature,
                        targetFile,
                        range,
                        id,
                        addNewlineAfter,
                    )
                }
            }
        )
    }

    override fun rewrite(params: CodeRewriteParams): CompletableFuture<CodeRewriteResponse> {
        if (codeRewriteFeature == null) {
            return CompletableFuture.failedFuture(Exception("Unauthorized"))
        }

        val codeRewriteFeature = codeRewriteFeature ?: return CompletableFuture.failedFuture(Exception("Unauthorized"))

        val uuid = UUID.randomUUID()
        val uuidAsString = uuid.toString()

        // A missing language service is allowed here; the selection is then used as-is.
        val language = runBlocking { rewriteLanguage(params) }
        val service = languageServices[language]

        // The document text is read from the resolved file path because both range conversions
        // below need it to map between LSP positions and engine offsets.
        val targetFile = CodeEngineTextDocumentService.resolveAsURItoPath(params.uri)
        val documentText = runBlocking { rewriteDocumentText(targetFile) }

        // For a plain edit, or when no syntax handler exists, the client's selection is used
        // unchanged before conversion to an engine range.
        val selectedRange = params.selectedRange
        // For a rewrite, widen the selection to a syntactically reasonable range when the language supports it
        val rangeToModify = if (params.isRewrite) {
            service?.syntaxHandler?.let { it.findReasonableModificationRange(selectedRange, documentText) } ?: selectedRange
        } else {
            selectedRange
        }.toCETextRange(documentText)

        // The stream starts before the response returns, so chunks tagged with this UUID may reach
        // the client right after the reply.
        coroutineManager.launchCancellable(uuid) {
            rewriteStream(
                params,
                this@CodeEngineCodeService,
                uuidAsString,
                codeRewriteFeature,
                rangeToModify,
            )
        }

        // Returns the possibly widened range converted back to LSP positions, so the client learns
        // the exact region the rewrite targets, which may be larger than its selection.
        return CompletableFuture.completedFuture(
            CodeRewriteResponse(uuidAsString, rangeToModify.toLspRange(documentText))
        )
    }

    /**
     * Returns only the stream id; the results come through findErrorsStream.
     */
    override fun findErrors(params: CodeFindErrorsParams): CompletableFuture<BaseStreamingResponse> {
        if (codeFindErrorsFeature == null) {
            return CompletableFuture.failedFuture(Exception("Unauthorized"))
        }

        val codeFindErrorsFeature = codeFindErrorsFeature ?: return CompletableFuture.failedFuture(Exception("Unauthorized"))

        val uuid = UUID.randomUUID()
        val uuidAsString = uuid.toString()

        coroutineManager.launchCancellable(uuid) {
            findErrorsStream(
                params,
                this@CodeEngineCodeService,
                uuidAsString,
                codeFindErrorsFeature,
            )
        }

        return CompletableFuture.completedFuture(BaseStreamingResponse(uuidAsString))
    }

    /**
     * Same pattern as findErrors: after the feature check, a launched generateStream and an
     * immediate reply holding the UUID.
     */
    override fun generate(params: CodeGenerateParams): CompletableFuture<BaseStreamingResponse> {
        if (codeGenerateFeature == null) {
            return CompletableFuture.failedFuture(Exception("Unauthorized"))
        }

        val codeGenerateFeature = codeGenerateFeature ?: return CompletableFuture.failedFuture(Exception("Unauthorized"))

        val uuid = UUID.randomUUID()
        val uuidAsString = uuid.toString()

        coroutineManager.launchCancellable(uuid) {
            generateStream(
                params,
                this@CodeEngineCodeService,
                uuidAsString,
                codeGenerateFeature,
            )
        }

        return CompletableFuture.completedFuture(BaseStreamingResponse(uuidAsString))
    }

    /**
     * Explanation text streams through explainStream; the reply holds only the id.
     */
    override fun explain(params: CodeExplainParams): CompletableFuture<BaseStreamingResponse> {
        if (codeExplainFeature == null) {
            return CompletableFuture.failedFuture(Exception("Unauthorized"))
        }

        val codeExplainFeature = codeExplainFeature ?: return CompletableFuture.failedFuture(Exception("Unauthorized"))

        val uuid = UUID.randomUUID()
        val uuidAsString = uuid.toString()

        coroutineManager.launchCancellable(uuid) {
            explainStream(
                params,
                this@CodeEngineCodeService,
                uuidAsString,
                codeExplainFeature,
            )
        }

        return CompletableFuture.completedFuture(BaseStreamingResponse(uuidAsString))
    }

    /**
     * Needs no document or language provider, since the snippet feature is built from the stream
     * client alone.
     */
    override fun convertSnippet(params: CodeConvertSnippetParams): CompletableFuture<BaseStreamingResponse> {
        if (codeConvertSnippetFeature == null) {
            return CompletableFuture.failedFuture(Exception("Unauthorized"))
        }

        val codeConvertSnippetFeature = codeConvertSnippetFeature ?: return CompletableFuture.failedFuture(Exception("Unauthorized"))

        val uuid = UUID.randomUUID()
        val uuidAsString = uuid.toString()

        coroutineManager.launchCancellable(uuid) {
            // Times the whole conversion under the label "Code Convert Snippet" via the logger's
            // withTimer.
            logger.withTimer({ "Code Convert Snippet" }) {
                convertSnippetBody(
                    this@CodeEngineCodeService,
                    uuidAsString,
                    codeConvertSnippetFeature,
                    params,
                )
            }
        }

        return CompletableFuture.completedFuture(BaseStreamingResponse(uuidAsString))
    }

    /**
     * Returns a cold flow: trimStartingIndentFlow runs against the source flow only when the
     * result is collected, and runs again for each collection.
     */
    internal fun Flow<String>.trimStartingIndent(): Flow<String> {
        return flow { trimStartingIndentFlow(this@trimStartingIndent) }
    }
}
