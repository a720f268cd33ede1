/*
 * An LSP server is assembled here from services built in its constructor defaults; most are
 * wrapped with withErrorHandling, and several share one Clients instance and the
 * CancellableCoroutineManager object. connect hands the client to those services. initialize then
 * creates one service per supported language and registers it with the text-document and code
 * services. It also collects the capability names each language reports into the experimental
 * capabilities and starts symbol indexing per workspace folder. shutdown and exit only record
 * state and complete the exited future.
 */
package ai.grazie.code.lsp.server.server

import ai.grazie.code.lsp.server.Clients
import ai.grazie.code.lsp.server.features.CachesConfig
import ai.grazie.code.lsp.server.features.CancellableCoroutineManager
import ai.grazie.code.lsp.server.features.CancellationHandler
import ai.grazie.code.lsp.server.features.ClientRequester
import ai.grazie.code.lsp.server.features.CodeActionsHandler
import ai.grazie.code.lsp.server.features.CodeEngineCodeActionsHandler
import ai.grazie.code.lsp.server.features.ConnectableChatService
import ai.grazie.code.lsp.server.features.ConnectableCodeService
import ai.grazie.code.lsp.server.features.ConnectableDataService
import ai.grazie.code.lsp.server.features.ConnectableVcsService
import ai.grazie.code.lsp.server.features.EnrichedTextDocumentService
import ai.grazie.code.lsp.server.features.ModelsHandler
import ai.grazie.code.lsp.server.features.TextDocumentServiceV318
import ai.grazie.code.lsp.server.services.CodeEngineCancellationService
import ai.grazie.code.lsp.server.services.CodeEngineChatService
import ai.grazie.code.lsp.server.services.CodeEngineClientService
import ai.grazie.code.lsp.server.services.CodeEngineCodeService
import ai.grazie.code.lsp.server.services.CodeEngineDataService
import ai.grazie.code.lsp.server.services.CodeEngineModelsService
import ai.grazie.code.lsp.server.services.CodeEngineTextDocumentService
import ai.grazie.code.lsp.server.services.CodeEngineTextDocumentServiceV318
import ai.grazie.code.lsp.server.services.CodeEngineVcsService
import ai.grazie.code.lsp.server.services.CodeEngineWorkspaceService
import ai.grazie.code.lsp.server.services.LanguageService
import ai.grazie.code.lsp.server.services.delegate.withErrorHandling
import ai.grazie.code.lsp.server.services.withErrorHandling
import ai.grazie.model.task.SuspendableTasksService
import java.util.concurrent.CompletableFuture
import org.eclipse.lsp4j.CodeActionOptions
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.TextDocumentSyncKind
import org.eclipse.lsp4j.jsonrpc.Endpoint
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.jsonrpc.services.JsonDelegate
import org.eclipse.lsp4j.services.LanguageClient

/**
 * Initializes all available [language services][LanguageService] and aggregates their
 * capabilities, as well as
 * [clients], and
 * custom features (e.g. [vcsService] & [chatService]).
 */
open class LanguageServer(
  authInfoProvider: AuthInfoProvider = EnvironmentAuthInfoProvider,
  grazieServerProvider: GrazieServerProvider = StagingGrazieServerProvider,
  appName: String = "code-engine-lsp",
  appVersion: String = "1.0",
  featuresAgentName: String = "features",
  agentsAgentName: String = "agents",
  tasksService: SuspendableTasksService? = null,
  cachesConfig: CachesConfig? = null,
  private val clients: Clients = Clients(
    authInfoProvider,
    grazieServerProvider,
    appVersion,
    appName,
    featuresAgentName,
    agentsAgentName,
    tasksService
  ),
  private val codeActionsHandler: CodeActionsHandler = CodeEngineCodeActionsHandler(),
  private val textDocumentService: EnrichedTextDocumentService = withErrorHandling(CodeEngineTextDocumentService(codeActionsHandler)),
  @get:JsonDelegate val textDocumentServiceV318: TextDocumentServiceV318 = withErrorHandling(CodeEngineTextDocumentServiceV318(textDocumentService)),
  private val workspaceService: CodeEngineWorkspaceService = CodeEngineWorkspaceService,
  @get:JsonDelegate val vcsService: ConnectableVcsService = withErrorHandling(CodeEngineVcsService(clients, CancellableCoroutineManager)),
  @get:JsonDelegate val chatService: ConnectableChatService = withErrorHandling(
    CodeEngineChatService(clients, CancellableCoroutineManager, cachesConfig)
  ),
  @get:JsonDelegate val codeService: ConnectableCodeService = withErrorHandling(CodeEngineCodeService(clients, CancellableCoroutineManager)),
  @get:JsonDelegate val dataService: ConnectableDataService = withErrorHandling(CodeEngineDataService(clients, CancellableCoroutineManager)),
  @get:JsonDelegate val modelsService: ModelsHandler = withErrorHandling(CodeEngineModelsService(clients)),
  internal val clientService: CodeEngineClientService = CodeEngineClientService(),
  @get:JsonDelegate val cancellationService: CancellationHandler = withErrorHandling(CodeEngineCancellationService(CancellableCoroutineManager))
) : org.eclipse.lsp4j.services.LanguageServer {
  // Set by connect and null until then.
  protected var client: LanguageClient? = null

  // Filled in by setDefaultServerCapabilities during initialize and returned inside the
  // InitializeResult; open so a subclass can supply its own instance.
  protected open val capabilities = ServerCapabilities()

  fun connect(client: LanguageClient) {
    this.client = client
    // Only a client that is also a JSON-RPC Endpoint is passed to clientService; any other client
    // leaves clientService unconnected.
    if (client is Endpoint) {
      clientService.connect(client)
    }
    // The chat service is the only one that also receives this server instance.
    chatService.connect(client, this)
    vcsService.connect(client)
    codeService.connect(client)
    dataService.connect(client)
  }

  override fun initialize(params: InitializeParams): CompletableFuture<InitializeResult> {
    // Language services are built first because their capability map is placed into the
    // experimental capabilities, and they are registered with textDocumentService before
    // buildSymbolIndex runs.
    val languageSpecificCapabilities = initializeLanguageServices()
    setDefaultServerCapabilities(languageSpecificCapabilities)

    // With no workspace folders (null), nothing is indexed and the workspace service receives an
    // empty list.
    params.workspaceFolders?.forEach { folder ->
      textDocumentService.buildSymbolIndex(folder)
    }
    workspaceService.setWorkspaceFolders(params.workspaceFolders ?: emptyList())

    // The returned future is already completed.
    return CompletableFuture.completedFuture(InitializeResult(capabilities))
  }

  // languageSpecificCapabilities maps a capability name to the names of the languages that report
  // it.
  protected open fun setDefaultServerCapabilities(languageSpecificCapabilities: Map<String, Array<String>>) {
    capabilities.experimental = mutableMapOf(  // custom capabilities for clients that can support them
      "vcsService" to true,
      "chatService" to true,
      "jb-language-specific" to languageSpecificCapabilities,
    )

    // Definition support is declared as a plain true, unlike code actions, which carry options.
    capabilities.definitionProvider = Either.forLeft(true)

    // enable incremental sync support
    capabilities.textDocumentSync = Either.forLeft(TextDocumentSyncKind.Incremental)

    // The code action kinds come from the same codeActionsHandler the text document service was
    // built with.
    capabilities.codeActionProvider = Either.forRight(CodeActionOptions(codeActionsHandler.capabilities()))
  }

  // Example: if language L1 reports capability x and L2 reports none, the result is {x: [L1],
  // allLanguages: [L1, L2]}.
  protected fun initializeLanguageServices(): Map<String, Array<String>> {
    val languageSpecificCapabilities = mutableMapOf<String, MutableList<String>>()
    // A fresh service is created per language from the shared clients, and that same instance is
    // registered with both textDocumentService and codeService.
    LanguageService.supportedLanguages.forEach { lang ->
      val service = LanguageService.createService(clients, lang)

      // update capabilities
      val jbCapabilities = capabilities(service)
      // Adding "allLanguages" puts every supported language under that key, even one that reports
      // no capabilities.
      for (jbCap in jbCapabilities + "allLanguages") {
        languageSpecificCapabilities.getOrPut(jbCap) { mutableListOf() }.add(lang.name)
      }

      textDocumentService.addLanguageService(lang, service)
      codeService.addLanguageService(lang, service)
    }
    // mutableMapOf keeps insertion order, so keys appear in the order in which a capability was
    // first seen.
    return languageSpecificCapabilities.mapValues { it.value.toTypedArray() }
  }

  // Completed by exit, with whether shutdown came first; Main ends the process then.
  val exited = CompletableFuture<Boolean>()
  // Volatile so a write made by shutdown is seen by exit on another thread.
  @Volatile private var isShutdown = false

  override fun shutdown(): CompletableFuture<Any?> {
    // Only the flag is set; no service is stopped or disconnected here.
    isShutdown = true
    return CompletableFuture.completedFuture(null)
  }

  override fun exit() {
    // An exit without a prior shutdown completes the future with false; a second exit leaves the
    // first value in place, since a completed CompletableFuture ignores later complete calls.
    exited.complete(isShutdown)
  }

  // The text document service is exposed as EnrichedTextDocumentService.
  @JsonDelegate // with its own type, so the server reads the params of the requests only it has
  override fun getTextDocumentService(): EnrichedTextDocumentService = this.textDocumentService

  // No JsonDelegate here, so the workspace service is reached through the standard LanguageServer
  // interface method.
  override fun getWorkspaceService(): CodeEngineWorkspaceService = this.workspaceService

  // clientService is exposed under the ClientRequester type.
  @JsonDelegate
  @Suppress("UNUSED") // accessed via reflection
  fun getClientService(): ClientRequester = this.clientService
}
